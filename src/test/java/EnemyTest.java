/*
 * Enemy and projectile tests on games continued from a save, mostly at stage 5, with Phone placing
 * the player and spawning enemies by name. Each test adds actors or Projectile objects directly to
 * GameCanvas.actors or c.projectiles, then polls for the effect while the game loop's thread
 * updates them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
	@Test
	public void enemiesWaitUntilTheySeeThePlayerOrAreActivated() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Phone.put(12, 45);
		Enemy far = Phone.enemy("士兵", 12, 10, false);
		Enemy officer = Phone.enemy("军官", 3, 10, false);
		GameCanvas.spawnEnemyActive("坦克", 20, 10);
		Enemy tank = (Enemy) GameCanvas.actors.lastElement();
		// After 300 ms, the far soldier added inactive is still in mode 0, while spawnEnemyActive
		// gave the tank mode 1 at once.
		Thread.sleep(300);
		assertEquals(0, far.mode);
		assertEquals(1, tank.mode);
		// triggerEnemyType activates only enemies of that name. The officer waits until the player
		// is at tile 3,14, four tiles from it.
		GameCanvas.triggerEnemyType("士兵");
		assertEquals(1, far.mode);
		assertEquals(0, officer.mode);
		Phone.put(3, 14);
		Phone.waitFor(() -> officer.mode == 1);
	}

	@Test
	public void eachTypeFightsWithItsOwnFire() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 40);
		// a thrown bomb lands on the player's body, 10 px over the feet
		Enemy bomber = Phone.enemy("炸弹兵", 12, 36, true);
		Projectile[] blast = new Projectile[1];
		// The projectile is kept in an array because the lambda can't assign a local variable.
		Phone.waitFor(() -> {
			for (Object o : c.projectiles.toArray())
				if (((Projectile) o).type == 3)
					blast[0] = (Projectile) o;
			return blast[0] != null;
		});
		bomber.hurt(9999);
		// The blast must land within 3 px of p.y - 10.
		assertTrue(Math.abs(blast[0].y - (p.y - 10)) <= 3);
		String[] names = { "士兵", "火箭兵", "炸弹兵", "机枪", "坦克" };
		// fire[i] is the bullet type expected from names[i]. Each enemy is killed once its bullet
		// appears, so the next one fires alone.
		int[] fire = { 7, 4, 2, 8, 16 };
		for (int i = 0; i < names.length; i++) {
			Enemy e = Phone.enemy(names[i], 12, 36, true);
			int type = fire[i];
			Phone.waitFor(() -> c.countBullets(type) > 0);
			e.hurt(9999);
		}
		// Health starts at 90 from the save record, so any hit shows.
		Phone.waitFor(() -> p.health < 90);
		Phone.enemy("战斗机", p.x, p.y - 120, true);
		Phone.waitFor(() -> c.countBullets(9) > 0);
		Phone.enemy("飞机", p.x, p.y - 150, true);
		Phone.waitFor(() -> c.countBullets(11) > 0);
	}

	@Test
	public void hurtEnemiesDieAndLeaveTheStageRules() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Phone.put(12, 45);
		Enemy e = Phone.enemy("军官", 12, 10, false);
		e.hurt(30);
		// The officer starts at 80 health, so 30 damage leaves 50. resetEnemies restores both the
		// 80 health and the spawn x, the centre of tile 12.
		assertEquals(50, e.health);
		assertTrue(e.alive);
		e.x += 16;
		GameCanvas.resetEnemies();
		assertEquals(80, e.health);
		assertEquals(12 * 16 + 8, e.x);
		// killDamage[2] kills type 2 outright: state becomes 5 at once, and removal from the
		// actors follows later.
		e.hurt(Enemy.killDamage[2]);
		assertEquals(5, e.state);
		Phone.waitFor(() -> GameCanvas.countEnemies(2) == 0);
		assertFalse(e.alive);
		// typeOf inverts names, and a name not in the list gives -1.
		for (int i = 0; i < Enemy.names.length; i++)
			assertEquals(i, Enemy.typeOf(Enemy.names[i]));
		assertEquals(-1, Enemy.typeOf("平民"));
	}

	@Test
	public void aFuelCanBlowsUpWhenShotAndHurtsWhatIsNear() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Enemy can = Phone.enemy("汽油桶", 13, 30, false);
		Enemy soldier = Phone.enemy("士兵", 14, 30, false);
		c.projectiles.addElement(new Projectile(1, can.x, can.y + 30, 0, -8, 25, 10));
		// The shot puts the can into state 5, and the blast then hurts both the player and the
		// soldier one tile further on.
		Phone.waitFor(() -> can.state == 5);
		Phone.waitFor(() -> p.health < 90 && soldier.health < 50);
	}

	@Test
	public void projectilesHitMissAndStopAtBoxes() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Phone.put(12, 45);
		Enemy e = Phone.enemy("坦克", 12, 20, false);
		Projectile miss = new Projectile(1, e.x + 40, e.y + 60, 0, -8, 30, 12);
		c.projectiles.addElement(miss);
		Phone.waitFor(() -> !c.projectiles.contains(miss));
		// A shot 40 px to the side leaves the list without changing the tank's 400 health.
		assertEquals(400, e.health);
		// The box between the shot and the tank stops the shot, so health is still 400 a second
		// later.
		GameCanvas.actors.addElement(new BoxActor("/other/angle", e.x - 4, e.y + 40));
		c.projectiles.addElement(new Projectile(1, e.x, e.y + 60, 0, -4, 30, 30));
		Thread.sleep(1000);
		assertEquals(400, e.health);
		c.projectiles.addElement(new Projectile(1, e.x, e.y + 24, 0, -8, 30, 10));
		// A shot from 24 px below hits, lowering health by exactly 30.
		Phone.waitFor(() -> e.health == 370);
	}

	@Test
	public void aShellOrRocketThatHitsHurtsOnce() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		c.projectiles.addElement(new Projectile(16, p.x, p.y - 60, 0, 5, 25, 20));
		Enemy tank = Phone.enemy("坦克", 12, 20, false);
		c.projectiles.addElement(new Projectile(12, tank.x, tank.y + 40, 0, -5, 50, 20));
		Phone.waitFor(() -> p.health < 90 && tank.health < 400);
		Thread.sleep(300);
		// Each was hit once: 90 - 25 = 65 and 400 - 50 = 350, with no change 300 ms later.
		assertEquals(65, p.health);
		assertEquals(350, tank.health);
	}

	@Test
	public void targetsAreCountedArmedAndBlown() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Civilian target = new Civilian(1, p.x + 16, p.y, 1);
		Civilian other = new Civilian(3, p.x + 200, p.y, 1);
		GameCanvas.actors.addElement(target);
		GameCanvas.actors.addElement(other);
		// targetsLeft counts both civilians as soon as they are added.
		assertEquals(2, c.targetsLeft);
		Phone.waitFor(() -> Phone.alert(c).equals("按#键放置炸弹"));
		Phone.press('#');
		// '#' arms the target: state becomes 2 with a timer above 100.
		assertEquals(2, target.state);
		assertTrue(target.timer > 100);
		Phone.put(12, 20);
		// Cutting the timer to 5 makes the target go off soon; it then leaves actors. trigger on
		// the other target ends the count.
		target.timer = 5;
		Phone.waitFor(() -> c.targetsLeft == 1);
		assertFalse(GameCanvas.actors.contains(target));
		other.trigger();
		assertEquals(0, c.targetsLeft);
	}

	@Test
	public void aSentryThatSeesThePlayerFailsTheStealthMission() throws Exception {
		GameCanvas c = Phone.continueAt(7);
		assertTrue(c.stealthMission);
		Phone.put(12, 30);
		// A waiting soldier four tiles up is enough to spot the player on this stealth stage.
		Phone.enemy("士兵", 12, 26, false);
		Phone.waitFor(() -> c.alarmFlash);
		Phone.waitFor(() -> Phone.alert(c).equals("你被哨兵发现，任务失败！整装重来！"));
		Phone.press(Phone.FIRE);
		// After the failure alert, FIRE replays the same stage with the flash cleared.
		Phone.waitFor(() -> c.state == 8);
		Phone.playing();
		assertEquals(7, c.stage);
		assertFalse(c.alarmFlash);
	}

	@Test
	public void wavesOfSoldiersAndFightersArrive() throws Exception {
		GameCanvas c = Phone.continueAt(3);
		// Up to 30 FIRE presses, until stage 3 turns timed; type 0 enemies then arrive.
		for (int i = 0; i < 30 && !c.timedMission; i++)
			Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.countEnemies(0) > 0);
		GameCanvas c11 = Phone.continueAt(11);
		c11.missionTimer = 125;
		// Once at least two type 7 enemies exist, every enemy then in actors must turn active.
		Phone.waitFor(() -> GameCanvas.countEnemies(7) >= 2);
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Object o = GameCanvas.actors.elementAt(i);
			if (o instanceof Enemy)
				Phone.waitFor(() -> ((Enemy) o).mode == 1);
		}
	}

	@Test
	public void onScreenActorsAreDrawnInDepthOrder() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Phone.put(12, 45);
		Enemy low = Phone.enemy("士兵", 10, 44, false);
		Enemy high = Phone.enemy("士兵", 14, 40, false);
		BoxActor away = new BoxActor("/eff/red", 16, 40);
		GameCanvas.actors.insertElementAt(away, 0);
		Thread.sleep(300);
		// After a few frames, the soldier at tile y 40 comes before the one at 44, and the box
		// inserted first ends last.
		assertTrue(GameCanvas.actors.indexOf(high) < GameCanvas.actors.indexOf(low));
		assertEquals(GameCanvas.actors.size() - 1, GameCanvas.actors.indexOf(away));
	}
}
