import javax.microedition.lcdui.Graphics;

import game.action.Action;
import game.action.Animation;
import game.util.GameUtil;

/*
 * Types follow loadEnemySprite: 0 soldier, 1 footman, 2 officer, 3 rocket soldier, 4 bomb soldier,
 * 5 machine gun, 6 tank, 7 fighter, 8 plane, 9 fuel can. Placed on tiles; the planes on pixels.
 * An enemy waits (mode 0) until it sees the player or is activated, then fights (mode 1); hit to
 * 0 health it dies (state 5) and leaves the map, but for a machine gun, which stays as a post.
 * Sprite actions: 0-3 facing down, up, left, right, 4 dying.
 */
public final class Enemy extends Actor {
	public static String names[];
	// the damage that kills each type at once: its full health
	public static int killDamage[];
	public int type;
	public int state;
	public boolean alive = true;
	public boolean inView;
	public int mode;
	public Action frame;
	public int health;
	private int dir;
	private int timer;
	private int homeX;
	private int homeY;
	private Animation sprite;

	public static void init() {
		names = new String[] { "士兵", "步兵", "军官", "火箭兵", "炸弹兵", "机枪", "坦克", "战斗机", "飞机", "汽油桶" };
		killDamage = new int[] { 50, 60, 80, 60, 50, 150, 400, 200, 200, 10 };
	}

	public static int typeOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name))
				return i;
		}
		return -1;
	}

	public static Enemy create(String name, int x, int y) {
		return new Enemy(typeOf(name), x, y);
	}

	private Enemy(int type, int x, int y) {
		GameCanvas c = GameCanvas.inst;
		c.loadEnemySprite(type);
		Animation[] sprites = { c.soldierSprite, c.footmanSprite, c.officerSprite, c.rocketEnemySprite, c.bombEnemySprite,
				c.machineGunSprite, c.tankSprite, c.planeEnemySprite, c.planeSprite, c.canSprite };
		this.sprite = sprites[type];
		this.type = type;
		// Planes are placed in map pixels. The others are placed on tiles and centred on them,
		// e.g. tile 3 gives 3*16+8 = 56.
		this.homeX = type == 7 || type == 8 ? x : (x << 4) + 8;
		this.homeY = type == 7 || type == 8 ? y : (y << 4) + 8;
		reset();
	}

	public void reset() {
		this.x = this.homeX;
		this.y = this.homeY;
		this.health = killDamage[this.type];
		this.state = 0;
		this.mode = 0;
		this.alive = true;
		this.frame = this.sprite.getAction(0);
	}

	public void activate() {
		this.mode = 1;
	}

	public void hurt(int damage) {
		// A dying or dead enemy takes no more damage. Any hit wakes it to fight (mode 1), even in
		// a stealth mission.
		if (!this.alive || this.state == 5)
			return;
		this.mode = 1;
		this.health -= damage;
		if (this.health <= 0) {
			this.state = 5;
			// The dying animation runs for 10 frames before alive turns false.
			this.timer = 10;
			this.frame = this.sprite.getAction(4);
			if (this.type == 9)
				GameCanvas.inst.projectiles.addElement(new Projectile(3, this.x, this.y, 0, 0, 30, 3));
		}
	}

	public void update() {
		GameCanvas c = GameCanvas.inst;
		PlayerState p = GameCanvas.player;
		int sx = screenX();
		int sy = screenY();
		// In view means on the 240x320 screen, with a 16-pixel margin for the sprite.
		this.inView = sx > -16 && sx < 256 && sy > -16 && sy < 336;
		if (this.state == 5) {
			if (this.alive && --this.timer <= 0) {
				this.alive = false;
				// A dead machine gun stays in the actors, so the player can find it as an empty
				// post.
				if (this.type != 5)
					remove();
				if (this.type == 9 && c.tutorialStep == 6 && GameCanvas.countEnemies(9) == 0) {
					c.tutorialStep = 7;
					c.showAlert("很好！继续向上前进", 4);
				}
			}
			return;
		}
		int dx = p.x - this.x;
		int dy = p.y - this.y;
		if (this.mode == 0) {
			// planes come at once; the others wait until they see the player near and on screen
			if (this.type == 7 || this.type == 8) {
				this.mode = 1;
			} else if (this.type != 9 && this.inView && Math.abs(dx) + Math.abs(dy) < 100 && p.state != 11) {
				if (c.stealthMission)
					c.alarmFlash = true;
				else
					this.mode = 1;
			}
			return;
		}
		// Counts the fighting frames; all shot and bomb pacing below is taken from it.
		this.timer++;
		if (Math.abs(dx) > Math.abs(dy))
			this.dir = dx < 0 ? 2 : 3;
		else
			this.dir = dy < 0 ? 1 : 0;
		this.frame = this.sprite.getAction(this.dir);
		int dist = Math.abs(dx) + Math.abs(dy);
		switch (this.type) {
		case 9:
			return;
		case 7:
		case 8:
			// planes fly down over the player and come round again from above
			this.y += 3;
			if (this.y > p.y + 200) {
				// A plane comes round again 300 px above the player, at a random x within 80 px.
				this.y = p.y - 300;
				this.x = p.x + GameUtil.random(-80, 80);
			}
			// The fighter strafes only while nearly above the player (within 40 px sideways) and
			// with the player below it. At most 4 strafe bullets are out at once.
			if (this.type == 7 && Math.abs(dx) < 40 && dy > 0 && this.timer % 8 == 0 && c.countBullets(9) < 4)
				shoot(9, p.x, p.y, 8, 5);
			if (this.type == 8 && this.timer % 30 == 0)
				c.projectiles.addElement(new Projectile(11, this.x, this.y + 60, 20, 0, 0, 0));
			return;
		case 5:
			// the machine gun sweeps across the player
			if (dist < 160 && this.timer % 4 == 0 && c.countBullets(8) < 8)
				shoot(8, p.x + ((this.timer >> 2) % 9 - 4) * 8, p.y, 6, 4);
			return;
		case 6:
			if (dist > 100)
				walk(dx, dy);
			if (this.timer % 40 == 0 && c.countBullets(16) < 2)
				shoot(16, p.x, p.y, 5, 25);
			return;
		default:
			if (dist > 80 && this.timer % 2 == 0)
				walk(dx, dy);
			if (this.timer % 30 != 0)
				return;
			if (this.type == 3)
				shoot(4, p.x, p.y, 4, 20);
			else if (this.type == 4)
				shoot(2, p.x, p.y, 3, 15);
			else if (c.countBullets(7) < 6)
				shoot(7, p.x, p.y, 6, 5);
			return;
		}
	}

	private void walk(int dx, int dy) {
		// Moves one pixel on each axis. A blocked step is dropped whole, with no sliding along a
		// wall.
		int nx = this.x + (dx > 0 ? 1 : dx < 0 ? -1 : 0);
		int ny = this.y + (dy > 0 ? 1 : dy < 0 ? -1 : 0);
		if (!GameCanvas.gameMap.blocked(nx, ny)) {
			this.x = nx;
			this.y = ny;
		}
	}

	// fires from 10 px up at 10 px over the point, where a body is hit; thrown ones land there
	private void shoot(int type, int tx, int ty, int speed, int damage) {
		int dx = tx - this.x;
		// The two 10-pixel offsets cancel: the shot leaves 10 px up and aims 10 px up.
		int dy = ty - 10 - (this.y - 10);
		// The speed applies along the longer axis, e.g. d = 60 at speed 6 gives 11 frames of life.
		// The minimum of 1 avoids dividing by zero when the target is at the muzzle.
		int d = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
		GameCanvas.inst.projectiles.addElement(new Projectile(type, this.x, this.y - 10, dx * speed / d, dy * speed / d,
				damage, d / speed + 1));
	}

	public void draw(Graphics g) {
		if (!this.alive && this.type != 5)
			return;
		// A dead machine gun stays drawn in its dying pose.
		this.sprite.draw(this.state == 5 || !this.alive ? 4 : this.dir, g, screenX(), screenY());
		if (this.type == 7 && this.mode == 1 && this.timer % 8 < 2)
			GameCanvas.inst.planeFireSprite.draw(0, g, screenX(), screenY());
	}
}
