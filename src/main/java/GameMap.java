import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.util.GameUtil;

/*
 * A map, "/map/<id>.bin": short cols, short rows, then three layers of rows x cols bytes (ground
 * tile, front tile, blocked), tiles numbered from 1 in the strip "/map/tile.png" (0 = none); then a
 * short actor count and for each a byte kind (0 enemy, 1 prop, 2 box), UTF name (enemy name, prop
 * type or box image), short tile x, y (planes: map pixels) and a byte tag (props: > 0 a target).
 */
public final class GameMap {
	public int cameraX;
	public int cameraY;
	public int width;
	public int height;
	public int bottomMargin = 320;
	public int cols;
	public int rows;
	// 4-pixel cells, > 0 = blocked
	public byte blocks[][];
	private byte ground[][];
	private byte front[][];
	private Image tiles;

	public void load(int id) {
		GameCanvas c = GameCanvas.inst;
		// Reset before the props below are built, since each target prop counts itself.
		c.targetsLeft = 0;
		if (this.tiles == null)
			this.tiles = GameUtil.loadImage("/map/tile");
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + id + ".bin"));
			this.cols = in.readShort();
			this.rows = in.readShort();
			// Tiles are 16 pixels, so the size is in pixels.
			this.width = this.cols << 4;
			this.height = this.rows << 4;
			this.ground = readLayer(in);
			this.front = readLayer(in);
			byte[][] blocked = readLayer(in);
			// Blocking uses 4-pixel cells, so each tile's flag fills 4x4 cells; e.g. 20 cols give
			// 80 cells a row.
			this.blocks = new byte[this.rows * 4][this.cols * 4];
			for (int y = 0; y < this.rows * 4; y++)
				for (int x = 0; x < this.cols * 4; x++)
					this.blocks[y][x] = blocked[y >> 2][x >> 2];
			this.cameraX = 0;
			this.cameraY = 0;
			for (int n = in.readShort(); n > 0; n--) {
				int kind = in.readByte();
				String name = in.readUTF();
				int tx = in.readShort();
				int ty = in.readShort();
				int tag = in.readByte();
				if (kind == 0) {
					GameCanvas.spawnEnemy(name, tx, ty);
				} else if (kind == 1) {
					// Props sit at the tile centre. Only targets go into the actors, where they
					// update and can be armed; the rest are effects.
					Civilian prop = new Civilian(Integer.parseInt(name), (tx << 4) + 8, (ty << 4) + 8, tag);
					(tag > 0 ? GameCanvas.actors : c.effects).addElement(prop);
				} else {
					// A box stands with its left edge on tile x and its bottom on the top of the
					// tile below ty.
					GameCanvas.actors.addElement(new BoxActor(name, tx << 4, (ty + 1) << 4));
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[][] readLayer(DataInputStream in) throws java.io.IOException {
		byte[][] layer = new byte[this.rows][this.cols];
		for (int y = 0; y < this.rows; y++)
			in.readFully(layer[y]);
		return layer;
	}

	// outside the map counts as blocked
	public boolean blocked(int px, int py) {
		if (px < 0 || py < 0 || px >= this.width || py >= this.height)
			return true;
		// The bounds check above keeps these indices inside the array.
		return this.blocks[py >> 2][px >> 2] > 0;
	}

	public void drawBackground(Graphics g) {
		drawLayer(g, this.ground);
	}

	public void drawForeground(Graphics g) {
		drawLayer(g, this.front);
	}

	private void drawLayer(Graphics g, byte[][] layer) {
		g.setClip(0, 0, 240, 320);
		// Screen y of map row 0: the letterbox offset minus the camera.
		int top = GameCanvas.letterboxHeight - this.cameraY;
		for (int y = Math.max(0, this.cameraY >> 4); y < this.rows && (y << 4) + top < 320; y++) {
			for (int x = Math.max(0, this.cameraX >> 4); x < this.cols && (x << 4) - this.cameraX < 240; x++) {
				if (layer[y][x] > 0)
					GameUtil.drawRegion(g, this.tiles, (x << 4) - this.cameraX, (y << 4) + top, (layer[y][x] - 1) << 4, 0,
							16, 16, Sprite.TRANS_NONE);
			}
		}
	}
}
