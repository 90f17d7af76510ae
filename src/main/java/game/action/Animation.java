package game.action;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.util.GameUtil;

/*
 * A sprite file (".bin"): UTF image path, byte action count, then for each action a byte frame
 * count and for each frame six shorts: sx, sy, w, h in the image and dx, dy from the anchor.
 */
public final class Animation {
	// loaded data by key: {Image, short[][][]}
	public static Hashtable cache = new Hashtable();
	public String key;
	private Image image;
	private Action[] actions;

	public Animation(String path) {
		// "/eff/load" and "/eff/load.bin" share one key and one cache entry.
		this.key = path.endsWith(".bin") ? path : path + ".bin";
		Object[] data = (Object[]) cache.get(this.key);
		if (data == null) {
			data = load(this.key);
			cache.put(this.key, data);
		}
		this.image = (Image) data[0];
		short[][][] frames = (short[][][]) data[1];
		// Each instance builds its own Action per entry, so two Animations of one file keep
		// separate frame positions and finished flags.
		this.actions = new Action[frames.length];
		for (int i = 0; i < frames.length; i++)
			this.actions[i] = new Action(frames[i]);
	}

	private static Object[] load(String path) {
		try {
			// A missing resource or a file that ends early fails here, and the catch rethrows it
			// with the path in the message.
			DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(path));
			Image img = GameUtil.loadImage(in.readUTF());
			short[][][] frames = new short[in.readByte()][][];
			for (int i = 0; i < frames.length; i++) {
				// Every frame is six shorts; indices 0-3 are the source region and 4-5 the offset
				// from the anchor.
				frames[i] = new short[in.readByte()][6];
				for (int j = 0; j < frames[i].length; j++)
					for (int k = 0; k < 6; k++)
						frames[i][j][k] = in.readShort();
			}
			in.close();
			return new Object[] { img, frames };
		} catch (Exception e) {
			throw new RuntimeException(path + " " + e);
		}
	}

	public Action getAction(int i) {
		return this.actions[i];
	}

	public void draw(int action, Graphics g, int x, int y) {
		Action a = this.actions[action];
		short[] f = a.frames[a.frame];
		// A frame with dx -8 drawn at x 100 lands at 92.
		GameUtil.drawRegion(g, this.image, x + f[4], y + f[5], f[0], f[1], f[2], f[3], Sprite.TRANS_NONE);
	}

	public void update(int action, int mode) {
		this.actions[action].step(mode);
	}

	public boolean isFinished(int action) {
		return this.actions[action].finished;
	}
}
