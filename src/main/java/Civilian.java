import javax.microedition.lcdui.Graphics;

import game.action.Animation;

/*
 * A map prop of loadPropSprite's types (0 clew, 1 antenna, 2 door, 3 dec, 4 fplane, 5 flak,
 * 6 submarine, 7 clew). A tag > 0 makes it a target: in reach (state 1) the player arms it with #,
 * the fuse (state 2) burns down and it blows up (state 3).
 */
public final class Civilian extends Actor {
	public int tag;
	public int state;
	public int timer;
	private Animation sprite;

	public Civilian(int type, int x, int y, int tag) {
		GameCanvas c = GameCanvas.inst;
		c.loadPropSprite(type);
		Animation[] sprites = { c.clewSprite, c.antennaSprite, c.doorSprite, c.decSprite, c.fplaneSprite, c.flakSprite,
				c.submarineSprite, c.clewSprite };
		this.sprite = sprites[type];
		this.x = x;
		this.y = y;
		this.tag = tag;
		// Each target counts once toward targetsLeft, and trigger takes it back once, because
		// state 3 returns early.
		if (tag > 0)
			c.targetsLeft++;
	}

	public void update() {
		this.sprite.update(0, this.sprite.getAction(0).mode);
		if (this.tag <= 0)
			return;
		if (this.state < 2) {
			PlayerState p = GameCanvas.player;
			// Reach is a 24-pixel box around the prop. Stepping out drops it back to 0, so the
			// hint shows only while the player is close.
			this.state = Math.abs(p.x - this.x) < 24 && Math.abs(p.y - this.y) < 24 ? 1 : 0;
			if (this.state == 1)
				GameCanvas.inst.hintType = 1;
		} else if (this.state == 2 && --this.timer <= 0) {
			trigger();
		}
	}

	// blows up at once: the blast hurts what is near
	public void trigger() {
		if (this.state == 3)
			return;
		this.state = 3;
		GameCanvas c = GameCanvas.inst;
		// The blast deals 60 damage to both sides (3).
		c.projectiles.addElement(new Projectile(3, this.x, this.y, 0, 0, 60, 3));
		if (this.tag > 0)
			c.targetsLeft--;
		remove();
	}

	public void draw(Graphics g) {
		// While the fuse burns, the prop blinks: it is drawn on two frames of every four.
		if (this.state != 2 || this.timer % 4 < 2)
			this.sprite.draw(0, g, screenX(), screenY());
	}
}
