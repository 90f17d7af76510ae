import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

// a map object with an on-screen box (crates, walls, huts); its y is its base, for the depth sort
public class BoxActor extends Actor {
	// images by name, shared by the boxes of a stage
	public static Hashtable cache = new Hashtable();
	public int screenX;
	public int screenY;
	public int width;
	public int height;
	private Image image;

	public BoxActor(String name, int x, int y) {
		this.image = (Image) cache.get(name);
		if (this.image == null) {
			this.image = GameUtil.loadImage(name);
			cache.put(name, this.image);
		}
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.x = x;
		this.y = y;
		update();
	}

	public boolean contains(int px, int py) {
		return px >= this.x && px < this.x + this.width && py > this.y - this.height && py <= this.y;
	}

	public void update() {
		this.screenX = screenX();
		this.screenY = screenY() - this.height;
	}

	public void draw(Graphics g) {
		g.drawImage(this.image, this.screenX, this.screenY, 0);
	}
}
