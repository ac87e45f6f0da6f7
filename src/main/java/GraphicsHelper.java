/*
 * Wraps MIDP drawing, resource loading, record storage and a bitmap-font renderer in static
 * methods that share one set of static fields. setCanvas must run first, because centring and
 * resource lookup both go through the stored canvas. A resource is opened from the jar by name or,
 * failing that, from an offset inside a packed file listed in packedIndex, and openResource leaves
 * that entry's length in packedLength for readResource to use. loadBitmapFont fills the glyph
 * table and metrics that the text and width methods use once setBitmapFont(true) has taken effect.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for drawing, resources, record stores and bitmap fonts.
 */
public final class GraphicsHelper {

	private static Canvas canvas = null;
	/**
	 * Colour of the offset copy drawn behind system-font text when the anchor has bit 128 set.
	 */
	private static int shadowColor = 0x606060;
	private static String packedPath;
	/**
	 * Keys are slash-prefixed names; values are "offset,length" strings into the packed file.
	 */
	private static Hashtable packedIndex;
	/**
	 * Set by every openResource call: -1 for a direct resource, or the entry length for a packed
	 * one.
	 */
	private static int packedLength;
	private static boolean useBitmapFont;
	private static Image fontImage;
	private static byte glyphHeight, glyphSpacingLeft, glyphSpacingRight;
	private static byte ascent, descent, missingGlyphWidth;
	private static boolean shadowEnabled;
	private static Hashtable imageCache;
	/**
	 * Maps each Character to an Integer holding width (top 8 bits), atlas x (bits 12-23) and atlas
	 * y (low 12 bits).
	 */
	private static Hashtable glyphs;

	public static void setCanvas(Canvas target) {
		canvas = target;
	}
	
	public static void setColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void setRgbColor(Graphics g, int r, int gr, int b) {
		g.setColor(r & 0xFF, gr & 0xFF, b & 0xFF);
	}

	public static Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	public static void setFont(Graphics g, Font f) {
		g.setFont(f);
	}

	public static Font getFont(Graphics g) {
		return g.getFont();
	}

	public static int getFontHeight(Font f) {
		int height;
		if (useBitmapFont) {
			// Bitmap height is glyph height plus the ascent and descent padding, matching the
			// drawText centring below.
			height = glyphHeight + ascent + descent;
		} else {
			height = f.getHeight();
		}
		return height;
	}
	
	public static void drawText(Graphics g, String text, int x, int y,
								int anchor) {
		// Bit 1 centres horizontally and bit 2 vertically; without bit 4 the centre is the canvas
		// centre, so with anchor 1, a 176-wide canvas and 40-pixel text, x becomes 88 - 20 = 68,
		// while anchor 5 centres on the caller's x.
		if (anchor != 0 && anchor != 128) {
			if ((anchor & 1) != 0) {
				if ((anchor & 5) == 1) {
					x = canvas.getWidth() / 2;
				}
				int width;
				if (useBitmapFont) {
					width = drawBitmapString(null, text, 0, 0);
				} else {
					width = g.getFont().stringWidth(text);
				}
				x -= width / 2;
			}
			if ((anchor & 2) != 0) {
				if ((anchor & 6) == 2) {
					y = canvas.getHeight() / 2;
				}
				int height;
				if (useBitmapFont) {
					height = glyphHeight + ascent + descent;
				} else {
					height = g.getFont().getHeight();
				}
				y -= height / 2;
			}
		}
		// The shadow is only drawn for system fonts, one pixel up and left, and the text colour is
		// restored after it.
		if (!useBitmapFont && (anchor & 128) != 0) {
			int oldcolor = g.getColor();
			g.setColor(shadowColor);
			g.drawString(text, x - 1, y - 1, 0);
			g.setColor(oldcolor);
		}

		if (useBitmapFont) {
			drawBitmapString(g, text, x, y);
		} else {
			g.drawString(text, x, y, 0);
		}
	}

	public static void drawSubstring(Graphics g, String text, int offset, int length,
									 int x, int y, int anchor) {
		drawText(g, text.substring(offset, offset + length), x, y, anchor);
	}

	/**
	 * Unlike drawText, the anchor only selects the shadow here; x and y are used as given.
	 */
	public static void drawChar(Graphics g, char ch, int x, int y, int anchor) {
		if (!useBitmapFont && (anchor & 128) != 0) {
			int oldcolor = g.getColor();
			g.setColor(shadowColor);
			g.drawChar(ch, x - 1, y - 1, 0);
			g.setColor(oldcolor);
		}

		if (useBitmapFont && g != null) {
			drawBitmapChar(g, ch, x, y);
		} else {
			g.drawChar(ch, x, y, 0);
		}
	}

	/**
	 * For the bitmap font the width includes left and right glyph spacing.
	 */
	public static int charWidth(Font font, char ch) {
		if (useBitmapFont) {
			return drawBitmapChar(null, ch, 0, 0);
		}
		return font.charWidth(ch);
	}

	public static int stringWidth(Font font, String text) {
		if (useBitmapFont) {
			return drawBitmapString(null, text, 0, 0);
		}
		return font.stringWidth(text);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null || g == null) {
			return;
		}
		// Same centring rules as drawText, using the image size instead of the text size.
		if (anchor != 0 && anchor != 128) {
			if ((anchor & 1) != 0) {
				if ((anchor & 5) == 1) {
					x = canvas.getWidth() / 2;
				}
				x -= img.getWidth() / 2;
			}
			if ((anchor & 2) != 0) {
				if ((anchor & 6) == 2) {
					y = canvas.getHeight() / 2;
				}
				y -= img.getHeight() / 2;
			}
		}
		g.drawImage(img, x, y, 0);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	// Replaces the store's content with a single record; errors are ignored.
	public static void writeRecord(String name, byte[] data) {
		RecordStore rs = null;

		if (name == null || data == null) {
			return;
		}
		// A failed delete, such as for a store that does not exist yet, is ignored so the write
		// still goes ahead.
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}

		try {
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
		} catch (Exception ex) {
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex2) {
		}
	}

	public static byte[] readRecord(String name) {
		byte[] data = null;
		RecordStore r = null;

		// Any record store failure yields null.
		try {
			// Opening with create set means a missing store is created empty and null is returned;
			// only record id 1 is read.
			r = RecordStore.openRecordStore(name, true);
			if (r.getNumRecords() != 0) {
				data = r.getRecord(1);
			}
		} catch (Exception ex) {
		}

		try {
			if (r != null) {
				r.closeRecordStore();
			}
		} catch (Exception ex2) {
		}
		return data;
	}

	public static void layoutText(ScrollingText text, int width, int height) {
		// Both sides must clear each threshold: 240x320 gets the large font, 176x208 medium,
		// 110x110 small with 8-pixel margins, and 100x100 or less small with no top or left
		// margin.
		if (height > 100 && width > 100) {
			if (height > 120 && width > 120) {
				if (height > 230 && width > 230) {
					text.layout(8, 8, width - 8, height - 8, Font.SIZE_LARGE);
				} else {
					text.layout(8, 8, width - 8, height - 8, Font.SIZE_MEDIUM);
				}
			} else {
				text.layout(8, 8, width - 8, height - 8, Font.SIZE_SMALL);
			}
		} else {
			text.layout(0, 0, width - 8, height - 1, Font.SIZE_SMALL);
		}
	}

	public static byte[] readResource(String fileName) {
		InputStream fs = null;
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		int read = -1;

		if ((fs = openResource(fileName)) == null) {
			return null;
		}

		try {
			// Relies on openResource having just set packedLength; a packed entry reads exactly
			// that many bytes, since the pack stream runs on past the entry.
			if (packedLength > 0) {
				int remaining = packedLength;
				data = new byte[remaining];
				int offset = 0;

				while (remaining > 0) {
					data[offset] = toSignedByte(fs.read());
					remaining--;
					offset++;
				}
			} else {
				try {
					bos = new ByteArrayOutputStream();

					while ((read = fs.read()) >= 0) {
						bos.write(read);
					}
					data = bos.toByteArray();
				} catch (Exception ex) {
				}

				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception ex2) {
				}
			}
		} catch (Exception ex3) {
		}

		try {
			if (fs != null) {
				fs.close();
			}
		} catch (Exception ex4) {
		}

		System.gc();
		return data;
	}

	public static boolean resourceExists(String fileName) {
		InputStream in = null;

		if ((in = openResource(fileName)) != null) {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
			}
			return true;
		}
		return false;
	}

	public static InputStream openResource(String fileName) {
		InputStream fs = null;
		// Class.getResourceAsStream treats a leading slash as the jar root, so "img.png" becomes
		// "/img.png"; an empty name is left as is.
		if (fileName.length() > 0 && fileName.charAt(0) != '/') {
			fileName = "/" + fileName;
		}
		try {
			if ((fs = canvas.getClass().getResourceAsStream(fileName)) != null) {
				packedLength = -1;
				return fs;
			}
		} catch (Exception ex) {
		}

		if (packedPath == null) {
			return null;
		}
		String entry = (String) packedIndex.get(fileName);
		if (entry == null) {
			return null;
		}
		int comma = entry.indexOf(',');
		if (comma < 0) {
			return null;
		}
		// A non-numeric offset or length throws NumberFormatException out of this method.
		int offset = Integer.parseInt(entry.substring(0, comma));
		packedLength = Integer.parseInt(entry.substring(comma + 1));
		try {
			if ((fs = canvas.getClass().getResourceAsStream(packedPath)) != null) {
				// The returned stream is positioned at the entry's first byte.
				fs.skip(offset);
			}
		} catch (Exception ex2) {
		}
		return fs;
	}

	private static void cachePut(String k, Object v) {
		if (k == null || v == null) {
			return;
		}
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		imageCache.put(k, v);
	}

	private static Object cacheGet(String k) {
		if (imageCache == null) {
			return null;
		}
		return imageCache.get(k);
	}

	public static Image loadImage(String fileName) {
		Image img = null;
		byte[] data = null;

		// Only successful loads are cached, so a missing image is searched for again on each call.
		if ((img = (Image) cacheGet(fileName)) != null) {
			return img;
		}

		try {
			img = Image.createImage(fileName);
		} catch (Exception ex) {
		}

		try {
			if (img == null) {
				img = Image.createImage(fileName + ".png");
			}
		} catch (Exception ex2) {
		}

		try {
			if (img == null) {
				img = Image.createImage(fileName + ".jpg");
			}
		} catch (Exception ex3) {
		}

		// Falls back to reading raw bytes: the name itself when it already ends in .png or .jpg,
		// then the name plus each extension.
		try {
			if (img == null && ((fileName.endsWith(".png") || fileName
					.endsWith(".jpg")) && (data = readResource(fileName)) != null
					|| (data = readResource(fileName + ".png")) != null
					|| (data = readResource(fileName + ".jpg")) != null)) {
				img = Image.createImage(data, 0, data.length);
				System.gc();
			}
		} catch (Exception ex4) {
		}

		if (img != null) {
			cachePut(fileName, img);
		}
		return img;
	}

	private static byte toSignedByte(int v) {
		// Maps 0..255 to a byte, e.g. 200 becomes -(256 - 200) = -56.
		if (v < 128) {
			return (byte) v;
		}
		return (byte) -(256 - v);
	}

	private static void pauseForGc() {
		System.gc();
		try {
			Thread.sleep(50L);
		} catch (Exception ex) {
		}
	}

	// Reads the next non-empty line into sb and returns the position after it
	private static int readLine(StringBuffer sb, String s, int pos) {
		// Skips empty lines and drops '\r': on "\n\r\nab\r\ncd" from 0 it fills "ab" and returns
		// 7, the index just past the second newline.
		sb.setLength(0);
		while (true) {
			if (pos < s.length() && s.charAt(pos) != '\n') {
				if (s.charAt(pos) != '\r') {
					sb.append(s.charAt(pos));
				}
				pos++;
				continue;
			}
			if (sb.length() != 0) {
				pos++;
				return pos;
			}
			if (pos >= s.length()) {
				return pos;
			}
			pos++;
		}
	}

	public static String decodeUtf(byte[] raw) {
		if (raw == null) {
			return null;
		}
		// Overwrites the first three bytes in place with a big-endian length of raw.length - 2 and
		// a space, so readUTF decodes from index 2 and the text starts with a space; raw needs at
		// least three bytes.
		raw[0] = (byte) (((raw.length - 2) >> 8) & 0xFF);
		raw[1] = (byte) ((raw.length - 2) & 0xFF);
		raw[2] = 32;
		ByteArrayInputStream bais = new ByteArrayInputStream(raw);
		DataInputStream dis = new DataInputStream(bais);
		String s = null;
		try {
			s = dis.readUTF();
			dis.close();
			bais.close();
		} catch (Exception ex) {
		}
		return s;
	}

	public static void setBitmapFont(boolean on) {
		if (fontImage == null || glyphs == null) {
			on = false;
		}
		useBitmapFont = on;
	}

	private static int drawBitmapChar(Graphics g, char ch, int x, int y) {
		// With a null Graphics this only measures; a character missing from the table returns
		// missingGlyphWidth and draws nothing.
		Integer val = (Integer) glyphs.get(new Character(ch));
		if (val == null) {
			return missingGlyphWidth;
		}
		int packed = val.intValue();
		int glyphWidth = (packed >> 24) & 0xFF;
		int atlasX = (packed >> 12) & 0xFFF;
		int atlasY = packed & 0xFFF;
		if (g != null) {
			if (shadowEnabled) {
				// The shadow is a filled box in the current colour behind the glyph cell.
				fillRect(g, x + glyphSpacingLeft, y + ascent, glyphWidth,
						glyphHeight);
			}
			g.drawRegion(fontImage, atlasX, atlasY, glyphWidth, glyphHeight, Sprite.TRANS_NONE,
					x + glyphSpacingLeft, y + ascent, 0);
		}
		return glyphWidth + glyphSpacingLeft + glyphSpacingRight;
	}

	private static int drawBitmapString(Graphics g, String text, int x, int y) {
		int startX = x;
		for (int i = 0; i < text.length(); i++) {
			x += drawBitmapChar(g, text.charAt(i), x, y);
		}
		return (x - startX);
	}

	/**
	 * Returns 0 on success and -1 if the atlas, its metadata or its decoding fails, clearing
	 * fontImage so setBitmapFont(true) stays off; the caller must still call setBitmapFont.
	 */
	public static int loadBitmapFont(String atlasPath) {
		fontImage = loadImage(atlasPath);
		if (fontImage == null) {
			return -1;
		}
		// The metadata file shares the atlas base name with a ".dat" extension, so atlasPath must
		// contain a dot.
		int dot = atlasPath.lastIndexOf('.');
		byte[] metaRaw = readResource(atlasPath.substring(0, dot) + ".dat");
		if (metaRaw == null) {
			fontImage = null;
			return -1;
		}
		String meta = decodeUtf(metaRaw);
		if (meta == null) {
			fontImage = null;
			return -1;
		}
		if (glyphs == null) {
			glyphs = new Hashtable();
		} else {
			glyphs.clear();
		}
		StringBuffer line = new StringBuffer();
		int p = 0;
		// Six header lines come first: glyph height, left spacing, right spacing, ascent, descent
		// and missing-glyph width.
		p = readLine(line, meta, p);
		glyphHeight = Byte.parseByte(line.toString().trim());
		p = readLine(line, meta, p);
		glyphSpacingLeft = Byte.parseByte(line.toString().trim());
		p = readLine(line, meta, p);
		glyphSpacingRight = Byte.parseByte(line.toString().trim());
		p = readLine(line, meta, p);
		ascent = Byte.parseByte(line.toString().trim());
		p = readLine(line, meta, p);
		descent = Byte.parseByte(line.toString().trim());
		p = readLine(line, meta, p);
		missingGlyphWidth = Byte.parseByte(line.toString().trim());
		int atlasX = 0;
		int atlasY = 0;
		while (p < meta.length()) {
			p = readLine(line, meta, p);
			String entry = line.toString().trim();
			int colon = entry.indexOf(':');
			// Each later line is "width:chars"; every character after the colon shares one atlas
			// cell, and lines with no colon are skipped.
			if (colon < 0) {
				continue;
			}
			int glyphWidth = Integer.parseInt(entry.substring(0, colon));
			// Cells run left to right and wrap to the next row of glyphHeight when the next one
			// would pass the atlas width.
			if (atlasX + glyphWidth > fontImage.getWidth()) {
				atlasX = 0;
				atlasY += glyphHeight;
			}
			// For example, width 6 at x 100, y 12 packs to (6 << 24) | (100 << 12) | 12.
			int packed = ((glyphWidth & 0xFF) << 24) | ((atlasX & 0xFFF) << 12)
					| (atlasY & 0xFFF);
			for (int i = colon + 1; i < entry.length(); i++) {
				glyphs.put(new Character(entry.charAt(i)), new Integer(packed));
			}
			atlasX += glyphWidth;
			if (atlasX > fontImage.getWidth()) {
				atlasX = 0;
				atlasY += glyphHeight;
			}
		}
		line.setLength(0);
		pauseForGc();
		return 0;
	}

}
