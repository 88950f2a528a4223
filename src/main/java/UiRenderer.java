/*
 * Static helpers for drawing the HUD on a 240x320 screen: digit strips and icons cut from
 * ResourceLoader.tileImages, image regions with transforms, outlined text, and glyphs from a
 * bitmap font. Digit and icon drawing share the frameSizes table, which is indexed by the same
 * type that picks the strip image. drawGlyphs needs loadFont to have filled fontData first, and
 * drawValues lays out rows of glyphs through it. Several helpers replace the clip, so a caller's
 * clip may not survive them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

	/**
	 * One row per type, and the same index picks ResourceLoader.tileImages. Column 0 is the cell
	 * width in the strip image, column 1 the cell height, and column 2 the horizontal step used
	 * for positioning.
	 */
	private static final byte[][] frameSizes = new byte[][] { { 18, 22, 18 }, { 7, 8, 7 }, { 6, 7, 5 }, { 12, 17, 12 }, { 9, 12, 9 }, { 5, 7, 4 }, { 19, 27, 19 } };

	/**
	 * Scratch used only by drawNumber to count digits; its value means nothing between calls.
	 */
	private static int numberValue;

	/**
	 * The whole font file after its length prefix, loaded once by loadFont and read by drawGlyphs.
	 */
	private static byte[] fontData;

	/**
	 * This field and pixelX and pixelY are scratch for drawGlyphs: the byte position inside the
	 * glyph and the current pixel.
	 */
	private static int fontOffset;

	private static int pixelX;

	private static int pixelY;

	/**
	 * One row per colorMode of drawGlyphs, with one color for each of the 11 glyph rows.
	 */
	private static final int[][] palettes = new int[][] { { 16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873 }, { 11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474 }, { 16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760 } };

	public static void drawYesNo(Graphics g) {
		// Both labels sit with their top at 314 minus the font height. Anchor 20 (TOP|LEFT) pins
		// one to the left edge, and anchor 24 (TOP|RIGHT) pins the other to the right edge at 240.
		drawText(g, "\u662f", 0, 314 - GameFont.fontHeight, 20, 65280);
		drawText(g, "\u5426", 240, 314 - GameFont.fontHeight, 24, 65280);
	}

	private static void drawImageTransformed(Graphics g, Image img, int t, int x, int y, int anchor) {
		// A t of 0 draws untransformed; other values go through toTransform to a drawRegion over
		// the whole image.
		if (t == 0) {
			g.drawImage(img, x, y, anchor);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(t), x, y, anchor);
		}
	}

	public static void drawImageClipped(Graphics g, Image img, int t, int x, int y, int anchor) {
		// Widening the clip to the full screen first keeps a clip left by earlier drawing from
		// cutting the image.
		g.setClip(0, 0, 240, 320);
		drawImageTransformed(g, img, t, x, y, anchor);
	}

	/**
	 * Maps this code's transform numbering to the MIDP Sprite constants that drawRegion takes,
	 * e.g. 1 becomes 2 (TRANS_MIRROR) and 4 becomes 5 (TRANS_ROT90). Values 4 to 7 all map to
	 * quarter turns, and anything outside 1 to 7 maps to 0.
	 */
	private static final int toTransform(int t) {
		switch (t) {
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 3;
		case 4:
			return 5;
		case 5:
			return 7;
		case 6:
			return 4;
		case 7:
			return 6;
		default:
			return 0;
		}
	}

	public static void drawRegionClipped(Graphics g, Image img, int sx, int sy, int w, int h, int t, int x, int y) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (t == 0) {
			// Clips to the destination and draws the whole image shifted by (sx, sy) so only the
			// wanted region shows; for example, sx 24 at x 100 puts the image at 76.
			g.setClip(x, y, w, h);
			g.drawImage(img, x - sx, y - sy, 0);
			// The clip is reopened to 1000x1000 here, not to the screen size.
			g.setClip(0, 0, 1000, 1000);
		} else {
			g.drawRegion(img, sx, sy, w, h, toTransform(t), x, y, 0);
		}
	}

	public static void drawRegionFit(Graphics g, Image img, int sx, int sy, int w, int h, int t, int x, int y) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Starts and ends from the full-screen clip and narrows it to the destination; unlike
		// drawRegionClipped, transformed draws are clipped too.
		g.setClip(0, 0, 240, 320);
		if (t == 0) {
			g.clipRect(x, y, w, h);
			g.drawImage(img, x - sx, y - sy, 0);
		} else {
			// Values 4 to 7 become quarter turns, which swap width and height on screen, so the
			// clip is h wide and w tall.
			if (t < 4) {
				g.clipRect(x, y, w, h);
			} else {
				g.clipRect(x, y, h, w);
			}
			g.drawRegion(img, sx, sy, w, h, toTransform(t), x, y, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	public static void drawIcon(Graphics g, int frame, int x, int y, int type, int anchor) {
		// Anchors are MIDP Graphics values (3 is centered, 6 is VCENTER|LEFT, 40 is BOTTOM|RIGHT).
		// Each case moves x and y to the top-left corner, using column 2 for horizontal shifts and
		// column 1 for vertical ones. Unlisted anchors such as 20 leave the point as given.
		switch (anchor) {
		case 3:
			x -= frameSizes[type][2] >> 1;
			y -= frameSizes[type][1] >> 1;
			break;
		case 6:
			y -= frameSizes[type][1] >> 1;
			break;
		case 10:
			x -= frameSizes[type][2];
			y -= frameSizes[type][1] >> 1;
			break;
		case 17:
			x -= frameSizes[type][2] >> 1;
			break;
		case 24:
			x -= frameSizes[type][2];
			break;
		case 33:
			x -= frameSizes[type][2] >> 1;
			y -= frameSizes[type][1];
			break;
		case 36:
			y -= frameSizes[type][1];
			break;
		case 40:
			x -= frameSizes[type][2];
			y -= frameSizes[type][1];
		}
		// Clips to one cell and shifts the strip so that cell frame + 10 lands there; cells 0 to 9
		// hold the digits used by drawNumber.
		g.setClip(x, y, frameSizes[type][0], frameSizes[type][1]);
		g.drawImage(ResourceLoader.tileImages[type], x - (frame + 10) * frameSizes[type][0], y, 20);
		g.setClip(0, 0, 240, 320);
	}

	private static void drawMarker(Graphics g, int x, int y) {
		// Draws the 40x22 region at (180, 0) of strip 0 with its top-left corner 20 px left of and
		// above (x, y).
		drawRegionFit(g, ResourceLoader.tileImages[0], 180, 0, 40, 22, 0, x - 20, y - 20);
	}

	public static void drawNumber(Graphics g, int num, int x, int y, int type, int anchor) {
		UiRenderer.numberValue = num;
		// Counts digits while moving x to the number's right edge: a full step per digit for left
		// anchors and a half step for centered ones. Right anchors 10 and 40 keep x as given. For
		// example, 345 with type 2 (step 5) and anchor 36 moves x right by 15.
		switch (anchor) {
		case 0:
		case 20:
			do {
				x += frameSizes[type][2];
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			break;
		case 3:
			do {
				x += frameSizes[type][2] >> 1;
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			y -= frameSizes[type][1] >> 1;
			break;
		case 6:
			do {
				x += frameSizes[type][2];
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			y -= frameSizes[type][1] >> 1;
			break;
		case 10:
			y -= frameSizes[type][1] >> 1;
			break;
		case 17:
			do {
				x += frameSizes[type][2] >> 1;
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			break;
		case 33:
			do {
				x += frameSizes[type][2] >> 1;
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			y -= frameSizes[type][1];
			break;
		case 36:
			do {
				x += frameSizes[type][2];
				UiRenderer.numberValue /= 10;
			} while (UiRenderer.numberValue != 0);
			y -= frameSizes[type][1];
			break;
		case 40:
			y -= frameSizes[type][1];
		}
		// Draws right to left, last digit first, each in a clipped cell at strip offset num % 10;
		// the do-while still draws one digit for 0. In the example, 5 lands at x+10, 4 at x+5 and
		// 3 at x.
		do {
			x -= frameSizes[type][2];
			g.setClip(x, y, frameSizes[type][0], frameSizes[type][1]);
			g.drawImage(ResourceLoader.tileImages[type], x - num % 10 * frameSizes[type][0], y, 20);
		} while ((num /= 10) != 0);
		g.setClip(0, 0, 240, 320);
	}

	public static void drawStatus(Graphics g, int front, int back, int x, int y) {
		// The icon sits bottom-centered at (x, y). front is right-aligned ending 3 px left of it,
		// and back is left-aligned starting 3 px right, all on the same bottom line.
		drawIcon(g, 0, x, y, 2, 33);
		drawNumber(g, front, x - 3, y, 2, 40);
		drawNumber(g, back, x + 3, y, 2, 36);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void drawStatusLabel(Graphics g, int type, int val, int x, int y) {
		// Types 0, 1 and 2 draw val bottom-centered with digit strips 3, 0 and 4. Type 3 draws the
		// marker for val 0 and otherwise a fixed label at anchor 65 (BASELINE|HCENTER). Other
		// types draw nothing.
		switch (type) {
		case 0:
			drawNumber(g, val, x, y, 3, 33);
			return;
		case 1:
			drawNumber(g, val, x, y, 0, 33);
			return;
		case 2:
			drawNumber(g, val, x, y, 4, 33);
			return;
		case 3:
			switch (val) {
			case 0:
				drawMarker(g, x, y);
				return;
			default:
				g.setColor(255);
				g.drawString("\u5176\u4ed6\u72b6\u6001", x, y, 65);
				return;
			}
		default:
			return;
		}
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
		g.setFont(GameFont.font);
		// The string is drawn in the outline color at all eight one-pixel neighbors before the
		// main color goes on top.
		g.setColor(outlineColor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static void loadFont() {
		// Returns at once once loaded, so repeated calls read the resource only once.
		if (fontData != null) {
			return;
		}
		DataInputStream dis = new DataInputStream(SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
		try {
			// The resource starts with a big-endian int giving the number of bytes that follow.
			fontData = new byte[dis.readInt()];
			dis.readFully(fontData);
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void drawGlyphs(Graphics g, int glyphIndex, int colorMode, int x, int y) {
		// Each glyph starts at glyphIndex * 18 (glyph 2 at byte 36) and covers 11 rows of 11
		// pixels, reading bits from the most significant end. An even row uses a full byte plus
		// the top 3 bits of the next byte; the following odd row uses the low 4 bits of that same
		// byte and the top 7 bits of a third. A colorMode of -1 keeps the current color; otherwise
		// each row takes its palette entry.
		fontOffset = glyphIndex * 18;
		for (int i = 0; i < 11; i++) {
			if (colorMode != -1) {
				g.setColor(palettes[colorMode][i]);
			}
			if ((i & 1) == 0) {
				for (int j = 0; j < 8; j++) {
					if ((fontData[fontOffset] & 1 << 7 - j) != 0) {
						pixelX = x + j;
						pixelY = y + i;
						g.drawLine(pixelX, pixelY, pixelX, pixelY);
					}
				}
				// Advances only once here, because the second byte is shared with the next odd
				// row, which reads its low bits.
				UiRenderer.fontOffset++;
				for (int j = 0; j < 3; j++) {
					if ((fontData[fontOffset] & 1 << 7 - j) != 0) {
						pixelX = x + j + 8;
						pixelY = y + i;
						g.drawLine(pixelX, pixelY, pixelX, pixelY);
					}
				}
			} else {
				for (int j = 0; j < 4; j++) {
					if ((fontData[fontOffset] & 1 << 3 - j) != 0) {
						pixelX = x + j;
						pixelY = y + i;
						g.drawLine(pixelX, pixelY, pixelX, pixelY);
					}
				}
				UiRenderer.fontOffset++;
				for (int j = 0; j < 7; j++) {
					if ((fontData[fontOffset] & 1 << 7 - j) != 0) {
						pixelX = x + j + 4;
						pixelY = y + i;
						g.drawLine(pixelX, pixelY, pixelX, pixelY);
					}
				}
				UiRenderer.fontOffset++;
			}
		}
	}

	public static void fillRectColor(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawValues(Graphics g, short[] vals, int colorMode, int x, int baseX, int baseY) {
		// Values are glyph indexes drawn 12 px apart; baseX is the y given to drawGlyphs, and
		// baseY picks the alignment. A baseY of 2 centers on x and falls through to case 1's 6-px
		// raise, while 3 centers and raises by 12. For example, 3 values with baseY 2 start at x -
		// 18 and baseX - 6.
		switch (baseY) {
		case 2:
			x -= vals.length * 6;
		case 1:
			baseX -= 6;
			break;
		case 3:
			x -= vals.length * 6;
			baseX -= 12;
		}
		for (int i = 0; i < vals.length; i++) {
			drawGlyphs(g, vals[i], colorMode, x, baseX);
			x += 12;
		}
	}
}
