/*
 * Drives the running game through the Phone helper and checks the player's movement, aiming,
 * weapons, support calls, death and tutorial. Each test continues a saved game or starts a new one
 * at a stage, places the player on a tile, spawns enemies, and then presses or holds keys. Results
 * are read from the shared statics GameCanvas.player, GameCanvas.gameMap and GameCanvas.actors, so
 * a test reads the player only after its continueAt call. The game changes between key presses, so
 * the tests wait with Thread.sleep or Phone.waitFor instead of asserting at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest {
	@Test
	public void walkingStopsAtBlocksAndTheCameraFollows() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Phone.hold(Phone.RIGHT, 500);
		// Tiles are 16 pixels wide here, so the player must pass x 200, the middle of tile 12.
		assertTrue(p.x > 12 * 16 + 8);
		// The camera keeps the player 120 pixels right of its left edge.
		assertEquals(p.x - 120, GameCanvas.gameMap.cameraX);
		Phone.hold('2', 500);
		assertTrue(p.tileY() < 30);
		Phone.put(1, 30);
		Phone.hold('4', 500);
		// Holding '4' from tile 1 stops at x 16, the left edge of tile 1, so the player never
		// enters tile 0.
		assertEquals(16, p.x);
		assertEquals(1, p.tileX());
	}

	@Test
	public void fireAimsAtTheNearestEnemyFacedAndCountsDown() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Phone.press(Phone.UP);
		// The enemy on tile 3 sits off the line the player faces, so it must not take the aim.
		Phone.enemy("士兵", 3, 30, false);
		Enemy ahead = Phone.enemy("军官", 12, 26, false);
		// Gives the game time to lock the aim before it is checked.
		Thread.sleep(200);
		assertTrue(c.aimLocked);
		assertEquals(ahead.x, p.targetX);
		Phone.press(Phone.FIRE);
		// One press spends one round, leaving 79.
		assertEquals(79, p.gunAmmo[0]);
		Phone.waitFor(() -> ahead.health < Enemy.killDamage[2]);
		Phone.press(Phone.DOWN);
		assertFalse(c.aimLocked);
		// With one round left, the first FIRE empties the gun and the second finds it empty, yet
		// the canvas stays in state 3 because no activation is set.
		p.gunAmmo[0] = 1;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(0, p.gunAmmo[0]);
		assertEquals(3, c.state);
	}

	@Test
	public void weaponMenuSelectsGunsAndItems() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = GameCanvas.player;
		Phone.press('0');
		assertEquals(Boolean.TRUE, Phone.field(c, "weaponMenuVisible"));
		// One step down in the menu picks gun 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, p.gunIndex);
		Phone.waitFor(() -> !Boolean.TRUE.equals(Phone.field(c, "alertVisible")));
		Phone.press('0');
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(Boolean.TRUE, Phone.field(c, "alertVisible"));
		// Item 2 has no ammo (-1), so choosing it raises an alert instead.
		assertEquals(-1, p.itemAmmo[2]);
		Phone.press(Phone.FIRE);
		Phone.press('0');
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !Boolean.TRUE.equals(Phone.field(c, "alertVisible")));
		// Key press and release are sent separately so the charge can be watched while FIRE is
		// held: state 7 during the hold, then 0 after release, with one item used and one bullet
		// of kind 5.
		c.keyPressed(Phone.FIRE);
		Thread.sleep(400);
		assertEquals(7, p.state);
		assertTrue(p.chargeTime < 60);
		c.keyReleased(Phone.FIRE);
		Thread.sleep(200);
		assertEquals(0, p.state);
		assertEquals(4, p.itemAmmo[0]);
		assertEquals(1, c.countBullets(5));
	}

	@Test
	public void sniperScopeKillsWithOneShot() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Phone.press(Phone.UP);
		Enemy tank = Phone.enemy("坦克", 12, 25, false);
		p.itemAmmo[2] = 2;
		p.selectItem(2);
		Phone.press(Phone.FIRE);
		assertEquals(13, p.state);
		p.aimX = tank.x;
		// Aims 10 pixels above the tank's position, and one shot puts it in state 5 at the cost of
		// one round.
		p.aimY = tank.y - 10;
		Phone.press(Phone.FIRE);
		assertEquals(5, tank.state);
		assertEquals(1, p.itemAmmo[2]);
		Phone.press('0');
		assertEquals(0, p.state);
		// the last round leaves 5 without a scope; a gun takes the sniper rifle off the HUD's gun slot
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(0, p.itemAmmo[2]);
		Phone.press(Phone.FIRE);
		assertEquals(0, p.state);
		Phone.press('0');
		Phone.press(Phone.FIRE);
		assertNotEquals(2, p.itemIndex);
	}

	@Test
	public void airSupportStrikesTheChosenSpotWhileAnyIsLeft() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = Phone.put(12, 30);
		Enemy target = Phone.enemy("士兵", 12, 24, false);
		// '*' opens spot selection (state 12), FIRE confirms it (state 14) and uses one air
		// support, leaving 2.
		Phone.press('*');
		assertEquals(12, p.state);
		p.aimX = target.x;
		p.aimY = target.y;
		Phone.press(Phone.FIRE);
		assertEquals(14, p.state);
		assertEquals(2, p.airSupport);
		Phone.waitFor(() -> p.state == 0);
		assertFalse(target.alive && target.state != 5);
		// With no support left, LEFT_SOFT leaves the player in state 0.
		p.airSupport = 0;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, p.state);
	}

	@Test
	public void machineGunPostIsTakenSweptAndLeft() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		Enemy gun = Phone.enemy("机枪", 12, 20, false);
		// The gun post becomes usable only once its enemy is dead, and the alert appears when the
		// player stands one tile below it.
		gun.hurt(9999);
		Phone.waitFor(() -> !gun.alive);
		PlayerState p = Phone.put(12, 21);
		Phone.waitFor(() -> Phone.alert(c).equals("按0使用或放弃，4、6或左右键扫射"));
		Phone.press(Phone.FIRE);
		Phone.press('0');
		// FIRE dismisses the alert and '0' takes the post.
		assertEquals(9, p.state);
		int x = p.targetX;
		Phone.hold('6', 300);
		assertTrue(p.targetX > x);
		Phone.hold(Phone.FIRE, 400);
		assertTrue(c.countBullets(1) > 0);
		Phone.press('0');
		assertEquals(0, p.state);
	}

	@Test
	public void pauseMenuReturnsToTheGame() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		// RIGHT_SOFT opens the pause menu (state 4), and the second entry returns to play.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> c.state == 4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, c.state);
		Phone.waitFor(() -> Boolean.TRUE.equals(Phone.field(c, "fadeComplete")));
	}

	@Test
	public void damageKillsAndTheStageRestartsWhileLivesLast() throws Exception {
		GameCanvas c = Phone.continueAt(5);
		PlayerState p = GameCanvas.player;
		// Health starts at 90, so 10 damage leaves 80.
		p.hurt(10);
		assertEquals(80, p.health);
		// While purchase 2 is held, damage is ignored.
		c.purchaseCounts[2] = 1;
		p.hurt(10);
		assertEquals(80, p.health);
		c.purchaseCounts[2] = 0;
		p.hurt(80);
		assertEquals(11, p.state);
		// The death needs a life, which drops it to 1, and the stage restarts with 90 health.
		Phone.waitFor(() -> c.state == 8);
		assertEquals(1, c.lives);
		Phone.playing();
		assertEquals(5, c.stage);
		assertEquals(90, GameCanvas.player.health);
	}

	@Test
	public void tutorialStepsFollowThePlayer() throws Exception {
		GameCanvas c = Phone.newGame();
		// Capped at 50 tries, so a step that never comes fails in waitFor and does not loop
		// forever.
		for (int i = 0; i < 50 && c.tutorialStep != 1; i++) {
			Phone.press(Phone.FIRE);
			Phone.put(12, 42);
		}
		Phone.waitFor(() -> c.tutorialStep == 1);
		Phone.press(Phone.FIRE);
		int[][] moves = { { 12, 38 }, { 9, 38 }, { 9, 41 }, { 12, 41 } };
		for (int i = 0; i < moves.length; i++) {
			Phone.put(moves[i][0], moves[i][1]);
			// A final copy of the step is made because the lambda can only capture effectively
			// final locals.
			int step = i + 2;
			Phone.waitFor(() -> c.tutorialStep == step);
			Phone.press(Phone.FIRE);
		}
		for (int i = 0; i < 40 && (c.tutorialStep != 6 || Phone.alert(c).length() > 0); i++)
			Phone.press(Phone.FIRE);
		// Hurting every enemy by 50 is what moves the tutorial to step 7.
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			if (GameCanvas.actors.elementAt(i) instanceof Enemy)
				((Enemy) GameCanvas.actors.elementAt(i)).hurt(50);
		}
		Phone.waitFor(() -> c.tutorialStep == 7);
		Phone.put(12, 27);
		Phone.waitFor(() -> c.tutorialStep == 8);
		// The second gun holds negative ammo until the tutorial hands it over with 150 rounds.
		for (int i = 0; i < 20 && GameCanvas.player.gunAmmo[1] < 0; i++)
			Phone.press(Phone.FIRE);
		assertEquals(150, GameCanvas.player.gunAmmo[1]);
	}

	@Test
	public void antiAircraftAndSniperStagesFireTheirWay() throws Exception {
		GameCanvas c = Phone.continueAt(11);
		PlayerState p = GameCanvas.player;
		// The plane is spawned 100 pixels above the player, and one FIRE damages it and leaves one
		// bullet of kind 10.
		Enemy plane = Phone.enemy("飞机", p.x, p.y - 100, true);
		Phone.press(Phone.FIRE);
		assertTrue(plane.health < Enemy.killDamage[8]);
		assertEquals(1, c.countBullets(10));
		c = Phone.continueAt(12);
		// On stage 12 the first FIRE goes straight to state 13.
		Phone.press(Phone.FIRE);
		assertEquals(13, GameCanvas.player.state);
	}
}
