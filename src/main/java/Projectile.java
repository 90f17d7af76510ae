import javax.microedition.lcdui.Graphics;

import game.action.Animation;

/*
 * Types follow loadEffectSprite: 1 player's bullet, 2 thrown bomb, 3 blast, 4 enemy rocket,
 * 5 grenade, 6 air-strike bomb, 7 enemy bullet, 8 machine-gun bullet, 9 plane's strafe, 10 hit flash,
 * 11 plane's bomb, 12 player's rocket, 13 fighter's bomb, 14 bombardment shell, 15 rocket trail,
 * 16 tank shell. Flying ones take (vx, vy, damage, frames); falling bombs take the frames until they
 * land; a blast takes (0, 0, damage, side): 1 hurts enemies, 2 the player, 3 both.
 */
public final class Projectile extends Actor {
	public int type;
	private int vx;
	private int vy;
	private int damage;
	private int life;
	private int side;
	private int age;
	private boolean hit;
	private Animation sprite;

	/**
	 * The meaning of a, b, c, d depends on the type, as listed above.
	 */
	public Projectile(int type, int x, int y, int a, int b, int c, int d) {
		GameCanvas canvas = GameCanvas.inst;
		canvas.loadEffectSprite(type);
		Animation[] sprites = { null, canvas.bulletSprite, canvas.bombSprite, canvas.boomSprite, canvas.rocketSprite,
				canvas.grenadeSprite, canvas.airBombSprite, canvas.bulletSprite, canvas.bulletSprite, canvas.bulletSprite,
				canvas.hitSprite, canvas.planeBombSprite, canvas.rocketSprite, canvas.airBombSprite, canvas.boomSprite,
				canvas.rocketTrailSprite, canvas.bulletSprite };
		this.sprite = sprites[type];
		this.type = type;
		this.x = x;
		this.y = y;
		// Side 1 hurts enemies, side 2 the player. A blast reads its side from d below.
		this.side = type == 1 || type == 5 || type == 6 || type == 12 || type == 14 ? 1 : 2;
		switch (type) {
		case 3:
			this.damage = c;
			this.side = d;
			this.life = 8;
			break;
		case 6:
		case 11:
		case 13:
		case 14:
			// For a falling bomb, a is the frames until landing. The damage is always 60.
			this.life = a;
			this.damage = 60;
			break;
		case 10:
		case 15:
			this.life = 6;
			break;
		default:
			this.vx = a;
			this.vy = b;
			this.damage = c;
			this.life = d;
			break;
		}
	}

	public void update() {
		this.age++;
		switch (this.type) {
		case 3:
			// A blast hurts only on its first frame. The other 7 frames only show it.
			if (this.age == 1)
				blast();
			break;
		case 6:
		case 11:
		case 13:
		case 14:
			if (this.age >= this.life)
				explode();
			return;
		case 10:
		case 15:
			break;
		default:
			if (this.hit)
				break;
			this.x += this.vx;
			this.y += this.vy;
			if ((this.type == 4 || this.type == 12) && this.age % 3 == 0)
				GameCanvas.inst.projectiles.addElement(new Projectile(15, this.x, this.y, 0, 0, 0, 0));
			boolean thrown = this.type == 2 || this.type == 5;
			// Thrown bombs and grenades pass walls and bodies and land at the end of their life.
			if (!thrown && (GameCanvas.gameMap.blocked(this.x, this.y) || strike())) {
				if (this.type == 1 || this.type == 7 || this.type == 8 || this.type == 9) {
					this.hit = true;
					// A bullet stops and shows its hit sprite for 4 more frames.
					this.life = this.age + 4;
					return;
				}
				explode();
				return;
			}
			if (this.age >= this.life) {
				// A rocket or shell that runs out of range still explodes.
				if (thrown || this.type == 4 || this.type == 12 || this.type == 16)
					explode();
				else
					remove();
			}
			return;
		}
		if (this.age >= this.life)
			remove();
	}

	// hurts the first target at the projectile's point; boxes stop it too. Rockets and shells hurt
	// by their blast alone, which takes in the target
	private boolean strike() {
		boolean blasts = this.type == 4 || this.type == 12 || this.type == 16;
		if (this.side == 2) {
			PlayerState p = GameCanvas.player;
			// The player is tested first. Boxes are still tested below for every side.
			if (near(p, 10)) {
				if (!blasts)
					p.hurt(this.damage);
				return true;
			}
		}
		for (int i = 0; i < GameCanvas.actors.size(); i++) {
			Object o = GameCanvas.actors.elementAt(i);
			if (this.side == 1 && o instanceof Enemy) {
				Enemy e = (Enemy) o;
				if (e.alive && e.state != 5 && near(e, 10)) {
					if (!blasts)
						e.hurt(this.damage);
					return true;
				}
			} else if (o instanceof BoxActor && ((BoxActor) o).contains(this.x, this.y)) {
				return true;
			}
		}
		return false;
	}

	private boolean near(Actor a, int r) {
		// Measured against the body, 10 px above the actor's point, with 4 extra pixels
		// vertically.
		return Math.abs(a.x - this.x) <= r && Math.abs(a.y - 10 - this.y) <= r + 4;
	}

	private void explode() {
		GameCanvas.inst.projectiles.addElement(new Projectile(3, this.x, this.y, 0, 0, this.damage, this.side));
		remove();
	}

	// a blast hurts everything of its side within 32 pixels, the player included for side 2 and 3
	private void blast() {
		// Bit 2 of the side hurts the player, bit 1 the enemies.
		if ((this.side & 2) != 0 && near(GameCanvas.player, 32))
			GameCanvas.player.hurt(this.damage);
		if ((this.side & 1) == 0)
			return;
		for (int i = GameCanvas.actors.size() - 1; i >= 0; i--) {
			Object o = GameCanvas.actors.elementAt(i);
			if (!(o instanceof Enemy))
				continue;
			Enemy e = (Enemy) o;
			if (e.alive && near(e, 32))
				e.hurt(this.damage);
		}
	}

	public void draw(Graphics g) {
		int sy = screenY();
		if (this.type == 6 || this.type == 11 || this.type == 13 || this.type == 14)
			sy -= (this.life - this.age) * 4;
		if (this.hit)
			GameCanvas.inst.bulletHitSprite.draw(0, g, screenX(), sy);
		else
			this.sprite.draw(0, g, screenX(), sy);
	}
}
