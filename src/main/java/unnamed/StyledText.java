/*
 * Draws either a string in a chosen font, color and anchor, or a rectangular slice of a cached
 * image, at its position offset by the caller's origin. The first constructor leaves font null,
 * which paint and matches use to select image mode; in that mode the anchor and color fields carry
 * the slice's source point, and srcX and srcY carry its size. The second constructor maps small
 * numeric codes to font size, style and anchor. matches repeats that mapping, so a caller can tell
 * whether an existing text item already shows the same content.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class StyledText
    implements MessageHandler
{
    private final Font font;
    private String text;
    protected int posX;
    protected int posY;
    private final int anchor;
    private final int color;    
    private final int srcX;
    private final int srcY;
    private boolean flipped;

    public StyledText(final String s, 
		      final int x, final int y,
		      final int anchor, final int color,
		      final int srcX, final int srcY,
                      final boolean flipped)
    {
	this.font = null;
        this.text = s;
        this.posX = x;
        this.posY = y;
	this.anchor = anchor;
	this.color = color;
	this.srcX = srcX;
	this.srcY = srcY;
        this.flipped = flipped;
    }

    public StyledText(final String s, final int x, final int y,
		      final int color, final byte size,
		      final byte style, final byte align,
		      final byte anchor)
    {
	// horizontal and vertical anchor from the alignment codes
	int a;
	// Example: align 3 with anchor 2 gives HCENTER|BASELINE; codes other than 2 or 3 give LEFT and
	// TOP.
	if (align == 2)
	    a = Graphics.RIGHT;
	else if (align == 3)
	    a = Graphics.HCENTER;
	else a = Graphics.LEFT;
	if (anchor == 2)
	    a |= Graphics.BASELINE;
	else if (anchor == 3)
	    a |= Graphics.BOTTOM;
	else a |= Graphics.TOP;
	int asize;
	// Size codes other than 1 and 2 fall to the large size, and style codes other than 1 and 2
	// fall to plain.
	if (size == 1)
	    asize = Font.SIZE_SMALL;
	else if (size == 2)
	    asize = Font.SIZE_MEDIUM;
	else asize = Font.SIZE_LARGE;
	int astyle;
	if (style == 1)
	    astyle = Font.STYLE_BOLD;
	else if (style == 2)
	    astyle = Font.STYLE_ITALIC;
	else astyle = Font.STYLE_PLAIN;
	// Keeps the face of the shared Widget.font, changing only style and size.
	this.font = Font.getFont(Widget.font.getFace(), astyle, asize);
        this.text = s;
        this.posX = x;
        this.posY = y;
	this.anchor = a;
	this.color = color;
	this.srcX = 0;
	this.srcY = 0;
    }

    public final void setPosition(final int x, final int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void paint(final Graphics g, final int startX, final int startY)
    {
        if (font == null)
        {
            int sx = this.srcX;
            int sy = this.srcY;
            final Image i;
	    // The image is looked up by the text string; if the cache has none, nothing is drawn.
	    if ((i=Widget.imageCache.get(text, null)) != null)
	    {
        	// An image slice's source is anchor/color, its size srcX/srcY (the order drawImage
        	// takes them in): the size is cut where it would run past the image.
        	if (sx+anchor > i.getWidth())
                    sx = i.getWidth()-anchor;
        	if (sy+color > i.getHeight())
                    sy = i.getHeight()-color;
        	// Example: for an image 100 wide, with source x 80 and width 30, the width is cut to
        	// 20. A width or height of zero or less skips the draw.
        	if (sx > 0 && sy > 0)
                    Widget.drawImage(g, i, anchor, color, sx, sy,
                                           flipped?Sprite.TRANS_MIRROR:Sprite.TRANS_NONE,
                                           startX+posX, startY+posY);
                }
        } else
        {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, startX+posX, startY+posY, anchor);
        }
    }

    /**
     * Incoming messages are ignored.
     */
    public final void onMessage(final int source, final String message, final Object extra)
    {

    }

    public final boolean matches(final String text, 
				 final int color, final byte size,
				 final byte style, final byte align,
				 final byte anchor)
    {
        // Image-mode items never match. Text items are compared on color, text, style, anchor and
        // size, using the same code mappings as the second constructor.
        if (this.font == null) return false;
        if (this.color != color) return false;
        else if (!text.equals(this.text)) return false;
        else
        {
            int astyle;
            if (style == 1)
        	astyle = Font.STYLE_BOLD;
            else if (style == 2)
        	astyle = Font.STYLE_ITALIC;
            else astyle = Font.STYLE_PLAIN;
            if (astyle != font.getStyle())
        	return false;
        }
        int a;
        if (align == 2)
            a = Graphics.RIGHT;
        else if (align == 3)
            a = Graphics.HCENTER;
        else a = Graphics.LEFT;
        if (anchor == 2)
            a |= Graphics.BASELINE;
        else if (anchor == 3)
            a |= Graphics.BOTTOM;
        else a |= Graphics.TOP;
        if (a != this.anchor) return false;
        int asize;
        if (size == 1)
            asize = Font.SIZE_SMALL;
        else if (size == 2)
            asize = Font.SIZE_MEDIUM;
        else asize = Font.SIZE_LARGE;
        if (asize != font.getSize()) return false;
        return true;
    }
}
