/*
 * The player actor: each frame update reads keys through GameCanvas's static key queries and, by
 * state, walks and aims, fires, charges a throw, steers an aim cursor for a scope shot or air
 * strike, or works a machine-gun post. Shots and throws become Projectile objects added to the
 * canvas's projectiles list. Ammunition counts down unless the canvas reports the matching
 * purchase, and an emptied weapon goes to dry. reset takes health and ammo from the canvas's saved
 * values, spawn places the player on a tile centre, and walk moves the camera after the player.
 */
import javax.microedition.lcdui.Graphics;

import game.action.Animation;

/*
 * The player. States: 0 on foot, 7 charging a throw, 9 at a machine-gun post, 11 down,
 * 12 choosing an air-strike spot, 13 sniper scope, 14 air strike under way. Mode 1 locks the keys
 * (set by the scripts). Guns: rifle, SMG, LMG; items: grenades, rockets, sniper rifle.
 * Sprite actions: 0-3 facing down, up, left, right, 4 down.
 */
public final class PlayerState extends Actor {
	/**
	 * Each direction is the OR of two key bits, so either key moves the player; these masks are
	 * passed to isKeyHeld and isKeyPressed.
	 */
	private static final int UP = 2048 | 8, DOWN = 4096 | 512, LEFT = 8192 | 32, RIGHT = 16384 | 128, FIRE = 32768;
	/**
	 * Bullet damage for gun index 0, 1 and 2, passed to shoot by fire.
	 */
	private static final int GUN_DAMAGE[] = { 25, 20, 30 };
	// the purchases that make each item unlimited: grenades, rockets, sniper rifle
	private static final int ITEM_PURCHASE[] = { 7, 8, 6 };
	public int health;
	public int gunAmmo[] = new int[3];
	public int itemAmmo[] = new int[3];
	public int airSupport;
	public int gunIndex;
	public int itemIndex;
	public int state;
	public int mode;
	public int chargeTime;
	public int aimX;
	public int aimY;
	public int targetX;
	public int targetY;
	public int dir;
	private boolean itemInHand;
	private int timer;
	private final Animation sprite = new Animation("/eff/player.bin");

	public int tileX() {
		return this.x >> 4;
	}

	public int tileY() {
		return this.y >> 4;
	}

	public void reset() {
		GameCanvas c = GameCanvas.inst;
		// A saved health of 0 or less counts as none, giving 100.
		this.health = c.savedHealth > 0 ? c.savedHealth : 100;
		System.arraycopy(c.savedGunAmmo, 0, this.gunAmmo, 0, 3);
		System.arraycopy(c.savedItemAmmo, 0, this.itemAmmo, 0, 3);
		this.airSupport = c.savedAirSupport;
		this.gunIndex = 0;
		this.itemIndex = 0;
		this.itemInHand = false;
		this.state = 0;
		this.mode = 0;
	}

	public void spawn(int tileX, int tileY, int dir) {
		// Tile to pixel centre: tile 3 gives 3 * 16 + 8 = 56.
		this.x = (tileX << 4) + 8;
		this.y = (tileY << 4) + 8;
		this.dir = dir;
		this.targetX = this.x;
		this.targetY = this.y;
	}

	public void selectGun(int i) {
		this.gunIndex = i;
		// the HUD shows the sniper rifle in the gun's slot: with a gun in hand the grenades come back
		if (this.itemIndex == 2)
			this.itemIndex = 0;
		this.itemInHand = false;
		this.state = 0;
	}

	public void selectItem(int i) {
		this.itemIndex = i;
		this.itemInHand = true;
		this.state = 0;
	}

	public void callAirSupport() {
		// Not while down or while a strike runs; the cursor starts 64 px above the player.
		if (this.airSupport > 0 && this.state != 11 && this.state != 14) {
			setState(12);
			this.aimX = this.x;
			this.aimY = this.y - 64;
		}
	}

	public void setState(int s) {
		// Entering state 11 arms the 40-frame countdown to respawn; entering 7 starts the charge
		// at 60, counting down.
		this.state = s;
		if (s == 11)
			this.timer = 40;
		else if (s == 7)
			this.chargeTime = 60;
	}

	public void hurt(int damage) {
		GameCanvas c = GameCanvas.inst;
		// Purchase 2 makes the player take no damage.
		if (this.state == 11 || c.isPurchased(2))
			return;
		this.health -= damage;
		if (this.health <= 0) {
			this.health = 0;
			setState(11);
		}
	}

	public void update() {
		GameCanvas c = GameCanvas.inst;
		if (this.state == 11) {
			// The respawn fires once, on the frame the countdown reaches exactly 0.
			if (--this.timer == 0)
				c.respawnAt(c.stage);
			return;
		}
		if (GameCanvas.isKeyPressed(524288)) {
			c.startFadeOut(1);
			return;
		}
		// The exit key above still works while the scripts lock the keys or a strike is under way.
		if (this.mode != 0 || this.state == 14)
			return;
		boolean fire = GameCanvas.isKeyPressed(FIRE);
		switch (this.state) {
		case 12:
			moveAim();
			if (fire) {
				c.airStrikeTimer = 60;
				setState(14);
				if (!c.isPurchased(9))
					this.airSupport--;
			}
			return;
		case 13:
			moveAim();
			if (GameCanvas.isKeyPressed(2)) {
				setState(0);
			} else if (fire) {
				c.snipeHit();
				// Scope shots cost nothing in stage group 5 or with purchase 6; otherwise the last
				// round leaves the scope and offers refill 3.
				if (c.stageGroup != 5 && !c.isPurchased(6) && --this.itemAmmo[2] <= 0) {
					setState(0);
					dry(3);
				}
			}
			return;
		case 7:
			if (this.chargeTime > 0)
				this.chargeTime--;
			if (GameCanvas.isKeyReleased(FIRE) || !GameCanvas.isKeyHeld(FIRE)) {
				// Reach grows with the time held: the first frame sees chargeTime 59, so reach 18
				// and 4 frames at 6 px; held to 0 it gives 136 px over 23 frames.
				int reach = 16 + (60 - this.chargeTime) * 2;
				int frames = reach / 6 + 1;
				// Item 0 throws a grenade (type 5), the others a rocket (type 12); both explode
				// when their frames run out.
				c.projectiles.addElement(new Projectile(this.itemIndex == 0 ? 5 : 12, this.x, this.y - 10, DX[this.dir] * 6,
						DY[this.dir] * 6, 50, frames));
				setState(0);
				if (!c.isPurchased(ITEM_PURCHASE[this.itemIndex]) && --this.itemAmmo[this.itemIndex] <= 0)
					dry(this.itemIndex + 4);
			}
			return;
		case 9:
			// The post's aim sweeps up to 96 px either side at 4 px a frame, 120 px ahead, and
			// held fire shoots every third frame.
			if (GameCanvas.isKeyHeld(LEFT) && this.targetX > this.x - 96)
				this.targetX -= 4;
			if (GameCanvas.isKeyHeld(RIGHT) && this.targetX < this.x + 96)
				this.targetX += 4;
			this.targetY = this.y - 120;
			if (GameCanvas.isKeyHeld(FIRE) && GameCanvas.frameCount % 3 == 0)
				shoot(20);
			if (GameCanvas.isKeyPressed(2))
				setState(0);
			return;
		}
		walk();
		aim();
		Enemy gun = findPost();
		if (gun != null)
			c.hintType = 0;
		if (fire)
			fire();
		if (GameCanvas.isKeyPressed(65536 | 262144))
			callAirSupport();
		if (GameCanvas.isKeyPressed(131072))
			c.triggerCivilian();
		if (GameCanvas.isKeyPressed(2)) {
			if (gun != null) {
				// Stands 12 px below the gun, with the aim starting straight ahead.
				this.x = gun.x;
				this.y = gun.y + 12;
				this.targetX = this.x;
				setState(9);
			} else {
				c.openWeaponMenu();
			}
		}
	}

	private void walk() {
		int dx = 0;
		int dy = 0;
		if (GameCanvas.isKeyHeld(UP)) {
			dy = -2;
			this.dir = 1;
		} else if (GameCanvas.isKeyHeld(DOWN)) {
			dy = 2;
			this.dir = 0;
		} else if (GameCanvas.isKeyHeld(LEFT)) {
			dx = -2;
			this.dir = 2;
		} else if (GameCanvas.isKeyHeld(RIGHT)) {
			dx = 2;
			this.dir = 3;
		}
		GameMap map = GameCanvas.gameMap;
		if ((dx != 0 || dy != 0) && !map.blocked(this.x + dx, this.y + dy)) {
			this.x += dx;
			this.y += dy;
		}
		// Keeps the player near screen point 120, 180 inside a 4 px border: a 480-px-wide map
		// allows cameraX 4 to 236.
		map.cameraX = Math.max(4, Math.min(this.x - 120, map.width - 244));
		map.cameraY = Math.max(4, Math.min(this.y - 180, map.height - map.bottomMargin - 4));
	}

	private void moveAim() {
		if (GameCanvas.isKeyHeld(UP))
			this.aimY -= 4;
		if (GameCanvas.isKeyHeld(DOWN))
			this.aimY += 4;
		if (GameCanvas.isKeyHeld(LEFT))
			this.aimX -= 4;
		if (GameCanvas.isKeyHeld(RIGHT))
			this.aimX += 4;
	}

	// locks on the nearest living enemy in view on the side the player faces
	private void aim() {
		Enemy best = null;
		int bestDist = 160;
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Object o = GameCanvas.actors.elementAt(i);
			if (!(o instanceof Enemy))
				continue;
			Enemy e = (Enemy) o;
			int dx = e.x - this.x;
			int dy = e.y - this.y;
			int dist = Math.abs(dx) + Math.abs(dy);
			// A positive dot product with the facing means the enemy lies ahead; distance is
			// Manhattan, under 160.
			if (e.alive && e.state != 5 && e.inView && dist < bestDist && dx * DX[this.dir] + dy * DY[this.dir] > 0) {
				best = e;
				bestDist = dist;
			}
		}
		GameCanvas.inst.aimLocked = best != null;
		this.targetX = best != null ? best.x : this.x + DX[this.dir] * 48;
		// Without a lock the aim is 48 px ahead at the 10-px-up shot height.
		this.targetY = best != null ? best.y - 10 : this.y - 10 + DY[this.dir] * 48;
	}

	private void fire() {
		GameCanvas c = GameCanvas.inst;
		// Stage groups 4 and 6 hit every visible enemy through the canvas instead of shooting.
		if (c.stageGroup == 4 || c.stageGroup == 6) {
			c.strikeVisibleEnemies(40);
		} else if (c.stageGroup == 5 || this.itemInHand && this.itemIndex == 2 && this.itemAmmo[2] > 0) {
			setState(13);
			this.aimX = this.targetX;
			this.aimY = this.targetY;
		} else if (this.itemInHand) {
			if (this.itemAmmo[this.itemIndex] > 0)
				setState(7);
		} else if (this.gunAmmo[this.gunIndex] > 0) {
			shoot(GUN_DAMAGE[this.gunIndex]);
			// Purchases 3 to 5 make guns 0 to 2 unlimited.
			if (!c.isPurchased(3 + this.gunIndex) && --this.gunAmmo[this.gunIndex] == 0)
				dry(this.gunIndex);
		}
	}

	// the weapon in hand ran dry: after activation its refill is offered
	private void dry(int refill) {
		// Refills are offered only once activationState is above 1.
		if (GameCanvas.inst.activationState > 1)
			GameCanvas.inst.showDialog(7, refill);
	}

	private void shoot(int damage) {
		int dx = this.targetX - this.x;
		int dy = this.targetY - (this.y - 10);
		// Scales the velocity so the longer axis moves 8 px a frame: dx 40, dy -20 gives 8, -4,
		// reaching 200 px in 25 frames.
		int d = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
		GameCanvas.inst.projectiles.addElement(new Projectile(1, this.x, this.y - 10, dx * 8 / d, dy * 8 / d, damage, 25));
	}

	// an empty machine gun within reach: its gunner is dead
	private Enemy findPost() {
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Object o = GameCanvas.actors.elementAt(i);
			if (!(o instanceof Enemy))
				continue;
			Enemy e = (Enemy) o;
			// A dead machine gun within 20 px across and 24 px up or down.
			if (e.type == 5 && !e.alive && Math.abs(e.x - this.x) < 20 && Math.abs(e.y - this.y) < 24)
				return e;
		}
		return null;
	}

	public void draw(Graphics g) {
		// Action 4 shows the player down.
		this.sprite.draw(this.state == 11 ? 4 : this.dir, g, screenX(), screenY());
	}
}
