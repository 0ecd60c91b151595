package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A bitmap font the server sends (41 kind 4), read from the record Display.storeFont writes: UTF
 * characters, byte height, per character short x, short y and byte width of its glyph in the
 * image, then int length and the image bytes. ChatView draws its icon from it.
 */
public final class BitmapFont {

	private final String characters;
	private final int height;
	private final short[] glyphX;
	private final short[] glyphY;
	private final byte[] glyphWidth;
	private final Image image;

	BitmapFont(final DataInputStream in) throws IOException {
		characters = in.readUTF();
		height = in.readByte() & 0xFF;
		final int count = characters.length();
		glyphX = new short[count];
		glyphY = new short[count];
		glyphWidth = new byte[count];
		for (int i = 0; i < count; ++i) {
			glyphX[i] = in.readShort();
			glyphY[i] = in.readShort();
			glyphWidth[i] = in.readByte();
		}
		final byte[] data = new byte[in.readInt()];
		in.readFully(data);
		image = Image.createImage(data, 0, data.length);
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * 0 for a character the font lacks.
	 */
	public final int charWidth(final char ch) {
		final int i = characters.indexOf(ch);
		return i < 0 ? 0 : glyphWidth[i] & 0xFF;
	}

	/**
	 * Copies the glyph's ARGB pixels into argb, its top left at (x, y) of rows scanLength long
	 * starting at offset, each pixel drawn as a scale x scale square.
	 */
	public final void renderChar(final char ch, final int offset, final int[] argb, final int scanLength,
			final int x, final int y, final int scale)
	{
		final int i = characters.indexOf(ch);
		final int w = charWidth(ch);
		if (w == 0) {
			return;
		}
		final int[] row = new int[w];
		for (int r = 0; r < height; ++r) {
			image.getRGB(row, 0, w, glyphX[i], glyphY[i] + r, w, 1);
			for (int c = 0; c < w * scale; ++c) {
				for (int s = 0; s < scale; ++s) {
					argb[offset + (y + r * scale + s) * scanLength + x + c] = row[c / scale];
				}
			}
		}
	}
}
