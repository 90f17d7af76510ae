/*
 * Puts a marker at a tile's centre and starts the tutorial while the player is less than 16 pixels
 * from it on both axes.
 */
import javax.microedition.lcdui.Graphics;

// the tutorial's marker: reaching it starts the tutorial
public final class Marker extends Actor {
	public Marker(int tileX, int tileY) {
		// Shifting by 4 multiplies by 16, so tile 3 gives 3 * 16 + 8 = 56.
		this.x = (tileX << 4) + 8;
		this.y = (tileY << 4) + 8;
	}

	public void update() {
		PlayerState p = GameCanvas.player;
		if (Math.abs(p.x - this.x) < 16 && Math.abs(p.y - this.y) < 16)
			GameCanvas.inst.startTutorial();
	}

	public void draw(Graphics g) {
		GameCanvas.inst.callAimSprite.draw(0, g, screenX(), screenY());
	}
}
