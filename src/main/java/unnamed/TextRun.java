package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Represents a portion of text of the
 * same type.
 *
 */
final class TextRun  {

	public String text;
	private int styleFlags = 0;

	public Font font;
	public int color = 0;
	public String link;

	// size of the text segment (small, medium, big)
	private int size = 0;
	private int[] dimensions;

	/**
	 * The first widget laid out for this segment.
	 */
	public Widget firstItem = null;


	// static 'class' definitions
	/**
	 * Entity strings.
	 */
	private static final String[] entityNames = new String[] {
			"&lt;", "&gt;", "&nbsp;", "&amp;", "&quot;", "&copy;", "&reg;"};

	/**
	 * Entity characters.
	 */
	private static final String[] entityChars = new String[] {
			"<", ">", " ", "&", "\"", "\u00A9", "\u00AE"};

	/**
	 * Entities as character arrays.
	 */
	private static char[][] entityPatterns = new char[][] { entityNames[0].toCharArray(),
			  entityNames[1].toCharArray(), entityNames[2].toCharArray(), entityNames[3].toCharArray(),
			  entityNames[4].toCharArray(), entityNames[5].toCharArray(), entityNames[6].toCharArray()};


	/**
	 * This creates a new text segment.
	 * @param text the text of the segment.
	 * @param link the hyperlink.
	 * @param x the x coordinate
	 * @param y the y coordinate.
	 * @param w the desired width.
	 * @param h the desired height.
	 * @param actualWidth the rendered image width.
	 * @param actualHeight the rendered image height.
	 * @param border the desired border width.
	 */
	TextRun(String text, String link, int x, int y, int w, int h, int actualWidth, int actualHeight, int border) {
		// Layout: 0 x, 1 y, 2 desired width, 3 desired height, 4 rendered width, 5 rendered
		// height, 6 border. Negative x and y become 0. Only this constructor fills dimensions, so
		// getWidth and create apply only to these segments.
		this.dimensions = new int[7];
		this.dimensions[0] = x > 0 ? x : 0;
		this.dimensions[1] = y > 0 ? y : 0;
		this.dimensions[2] = w;
		this.dimensions[3] = h;
		this.dimensions[4] = actualWidth;
		this.dimensions[5] = actualHeight;
		this.dimensions[6] = border;
		this.text = text;
		this.link = nullIfEmpty(link);
	}


	/**
	 * This creates a new text segment.
	 * @param text the text of the segment.
	 * @param link the hyperlink.
	 * @param color the text color.
	 * @param fontSize the font size.
	 */
	TextRun(String text, String link, int color, int fontSize) {
		// Entities are decoded only for plain text segments.
		this.text = decodeEntities(text);
		this.link = nullIfEmpty(link);
		this.color = color;
		this.size = fontSize;
		this.dimensions = null;
	}


	final int getWidth() {
		// The rendered width is used only when both rendered sizes are positive. Otherwise the
		// desired width is used.
		if (dimensions[4] > 0 && dimensions[5] > 0) {
			return dimensions[4];
		}
		else {
			return dimensions[2];
		}
	}


	final Widget create(Theme style, ItemText parent) {
		return new TextStyle(text, link, null,
				dimensions[0], dimensions[1], dimensions[2], dimensions[3],	dimensions[4], dimensions[5],
				dimensions[6], 0).createItem(style, parent);
	}


	final void addStyle(int style) {
		// This adds rather than ORs, so adding a flag twice carries into the next bit: 2 + 2 gives
		// 4. withFlag adds a flag only when it is absent.
		styleFlags += style;
	}


	final boolean hasStyle(int style) {
		if ((styleFlags & style) != 0) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * withFlag and withoutFlag assume style is a single bit.
	 */
	public static int withFlag(int styleFlags, int style) {
		if ((styleFlags & style) != 0) {
			return styleFlags;
		}
		else {
			return styleFlags + style;
		}
	}


	public static int withoutFlag(int styleFlags, int style) {
		if ((styleFlags & style) != 0) {
			return styleFlags - style;
		}
		else {
			return styleFlags;
		}
	}

	public static boolean hasFlag(int styleFlags, int style) {
		if ((styleFlags & style) != 0) {
			return true;
		}
		else {
			return false;
		}
	}


	/**
	 * Sets the font from the style flags and the font size.
	 */
	final void applyFont() {
		int faceStyle = 0;
		// Flags 2, 4 and 8 map to bold, italic and underlined. The font styles are distinct bits,
		// so summing them combines them.
		if (hasStyle(2)) faceStyle += Font.STYLE_BOLD;
		if (hasStyle(4)) faceStyle += Font.STYLE_ITALIC;
		if (hasStyle(8)) faceStyle += Font.STYLE_UNDERLINED;
		font = Font.getFont(Font.FACE_SYSTEM, faceStyle, size);
	}


	/**
	 * @return <code>null</code> if str is <code>null</code>
	 * or str.length() == 0, otherwise return str.
	 */
	private static String nullIfEmpty(String str) {
		if (str == null || str.length() <= 0) {
			return null;
		}
		else {
			return str;
		}
	}


	/**
	 * This returns true if this text segment
	 * has a hyperlink specified.
	 * @return true if there is a link.
	 */
	final boolean hasLink() {
		if (link != null) {
			return true;
		}
		return false;
	}


	final boolean hasDimensions() {
		if (dimensions != null) {
			return true;
		}
		return false;
	}


	final String getText() {
		return text;
	}


	/**
	 * Decodes all the entities in the given string.
	 * @param str the string.
	 * @return the result.
	 */
	private static String decodeEntities(String str) {
		// match[i] counts how many characters of entity i have matched so far. A full match resets
		// every counter, copies the pending text and appends the replacement. If nothing matched,
		// the original string is returned.
		int[] match = new int[] { 0, 0, 0, 0, 0, 0, 0 };
		StringBuffer output = new StringBuffer();

		int offset = 0;
		int inputLength = str.length();
		char[] input = str.toCharArray();

		for (int idx = 0; idx < inputLength; idx++) {
			char currentChar = input[idx];
			for (int entityIndex = 0; entityIndex < match.length; entityIndex++) {
				if (currentChar == entityPatterns[entityIndex][match[entityIndex]]) {
					match[entityIndex]++;

					if (match[entityIndex] == entityPatterns[entityIndex].length) {
						match[0] = 0;
						match[1] = 0;
						match[2] = 0;
						match[3] = 0;
						match[4] = 0;
						match[5] = 0;
						match[6] = 0;

						// idx - length + 1 is where the entity starts. In "a&lt;b", idx 4 and
						// length 4 copy "a".
						output.append(str.substring(offset, idx - entityPatterns[entityIndex].length + 1));
						output.append(entityChars[entityIndex]);
						offset = idx + 1;
						break;
					}
				}
				else {
					match[entityIndex] = 0;
				}
			}
		}

		if (offset == 0) {
			return str;
		}
		output.append( str.substring(offset) );
		return output.toString();
	}
}
