/*
 * Static helpers for the drawing and game code: PNG loading with the suffix added, text wrapped by
 * pixel width, outlined text, an inclusive random range, rectangle overlap and a region draw that
 * tolerates a null image. The only shared state is rand, which every random call uses.
 */
package game.util;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	private static final Random rand = new Random();

	// "/other/menu3" and "/other/menu3.png" name one file
	public static Image loadImage(String path) {
		if (!path.endsWith(".png"))
			path = path + ".png";
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// A missing or unreadable image gives null after the trace is printed. drawRegion
			// skips null images, so a missing image draws nothing instead of throwing.
			e.printStackTrace();
			return null;
		}
	}

	// breaks the text into lines no wider than width; '|' breaks a line too
	public static String[] wrapText(Font font, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A character opens a new line only when the current line already holds text, so a
			// single character wider than width still gets its own line. The width is measured on
			// the whole line each time, not summed.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// A trailing '|' leaves no empty last line, but "a||b" gives "a", "" and "b". Empty text
		// gives an empty array.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
		// The four one-pixel outline copies are drawn first so the main text covers their middle.
		// The graphics colour stays at color afterwards.
		g.setColor(outline);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// both ends included
	public static int random(int min, int max) {
		// For random(3, 5), the remainder is taken mod 3, which gives 0 to 2, and adding 3 gives 3
		// to 5.
		return min + Math.abs(rand.nextInt()) % (max - min + 1);
	}

	public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		// Edges are exclusive, so rectangles that only touch (x 0, w 10 and x2 10) don't
		// intersect.
		return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
	}

	// transform takes the values of Sprite.TRANS_*
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
		if (img != null)
			g.drawRegion(img, sx, sy, w, h, transform, x, y, 0);
	}
}
