import javax.microedition.lcdui.Graphics;

// anything placed on the map: the player, enemies, props, boxes, markers, projectiles
public abstract class Actor {
	// facing: down, up, left, right
	public static final int DX[] = { 0, 0, -1, 1 };
	public static final int DY[] = { 1, -1, 0, 0 };
	public int x;
	public int y;

	public abstract void draw(Graphics g);

	public abstract void update();

	public void postUpdate() {
	}

	public final int screenX() {
		return this.x - GameCanvas.gameMap.cameraX;
	}

	public final int screenY() {
		return this.y - GameCanvas.gameMap.cameraY + GameCanvas.letterboxHeight;
	}

	// takes the actor off the map, keeping the canvas's update loop on the next actor
	public final void remove() {
		int i = GameCanvas.actors.indexOf(this);
		if (i >= 0) {
			GameCanvas.actors.removeElementAt(i);
			if (i <= GameCanvas.actorIndex)
				GameCanvas.actorIndex--;
		}
		GameCanvas.inst.effects.removeElement(this);
		GameCanvas.inst.projectiles.removeElement(this);
	}
}
