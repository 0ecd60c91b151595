/*
 * Animated widget that paints each frame as a list of slots, each drawing either a clipped region
 * of a cached image or a positioned piece of styled text. setParts must come first: it stores the
 * parallel part arrays and allocates one slot array per frame. setColumn then sizes a frame's
 * slots, and setPosition or setTextCell fill them. paintContent decodes the slots of the requested
 * frame, and a label makes the table selectable and is handed to the parent on activation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GridTable 
    extends AnimatedWidget
{
    private String[] imageNames;
    private int[] imageIndices;
    private int[] srcXs;
    private int[] srcYs;
    private int[] widths;
    private int[] heights;
    private boolean[] flippedParts;
    /**
     * Three shorts per slot: a non-negative part index or a negative text index, then x and y
     * relative to the paint origin; values outside short range wrap when stored.
     */
    private short[][] cells = null;
    /**
     * Distinct StyledText objects, each shared by every text slot that matches it.
     */
    private Vector textFonts = new Vector();
    private String label;
    
    /**
     * Leaves label null, so this table is never selectable.
     */
    public GridTable(final int width, final int height,
                   final int fill, final int border)
    {
        super(width, height, fill, border);
    }

    public GridTable(final Theme theme, final int width, final int height,
                     final int fill, final int border, final String label)
    {
        super(width, height, fill, border);
        this.theme = theme;
        this.label = label;
    }

    public final String getUrl()
    {
        return label;
    }

    public final boolean isSelectable()
    {
        return label != null;
    }

    public final boolean activate()
    {
        // the label is the link GameCanvas follows for an item of type 7
        notifyParent(this);
        return false;
    }
    
    public final void setParts(final int frames, final String[] imageNames, final int[] imageIndices,
                                     final int[] srcXs, final int[] srcYs, final int[] widths, 
                                     final int[] heights, final boolean[] flipped)
    {
        this.imageNames = imageNames;
        this.imageIndices = imageIndices;
        this.flippedParts = flipped;
        this.srcXs = srcXs;
        this.srcYs = srcYs;
        this.widths = widths;
        this.heights = heights;
        this.cells = new short[frames][];
        super.allocateFrames(frames);
    }
    
    public final void setColumn(final int frame, final int duration,
                                    final int nextFrame, final int size)
    {
        super.setFrame(frame, duration, nextFrame);
        // Frame must be below the count given to setParts; calling this again for a frame discards
        // its earlier slots.
        this.cells[frame] = new short[size*3]; 
    }
    
    public final void setPosition(final int frame, final int index,
                              final int tile, final int x,
                              final int y)
    {
        cells[frame][index*3] = (short)tile;
        cells[frame][index*3+1] = (short)x;
        cells[frame][index*3+2] = (short)y;
    }
    
    public final void setTextCell(final int frame, final int index,
				  final String s,
				  final int x, final int y,
				  final int color, final byte size,
				  final byte style, final byte align,
				  final byte anc)
	{
	    int ti = -1;
	    final int nfonts = textFonts.size();
	    for (int i=0;i<nfonts;i++)
	    {
		final StyledText sf;
		// An existing StyledText with the same string, colour, size, style and alignment is
		// reused, so repeated text shares one object.
		if ((sf=(StyledText)textFonts.elementAt(i))
		    .matches(s, color, size, style, align, (byte) 1))
		{
		    ti = i;
		    break;
		}
	    }
	    if (ti < 0)
	    {
		final StyledText sf = 
		    new StyledText(s, x, y, color, size, style, 
                                   align, (byte) 1);
		textFonts.addElement(sf);
		ti = textFonts.size()-1;
	    }
	    // Text indices are stored as -(ti+1) so that index 0 becomes -1 and stays apart from image
	    // parts; paintContent undoes this with -i-1.
	    cells[frame][index*3] = (short)(-(ti+1));
	    cells[frame][index*3+1] = (short)x;
	    cells[frame][index*3+2] = (short)y;
	}
    
    public final void paintContent(final Graphics g, final int frameIndex,
                                   final int startX, final int startY)
    {
	final short[] frame;
	final int slices = (frame=cells[frameIndex]).length / 3;
        for (int frameSlice = 0; frameSlice < slices; frameSlice++)
        {
            final boolean isIm;
            short i;
	    isIm = (i = frame[frameSlice*3]) >= 0;
	    final short x = frame[frameSlice*3+1];
	    final short y = frame[frameSlice*3+2];
	    if (isIm)
	    {
                final String imageURL = imageNames[imageIndices[i]];
		final boolean flipped = flippedParts[i];
                final int srcX = srcXs[i];
                final int srcY = srcYs[i];
                final int width = widths[i];
                final int height = heights[i];
                int w = width, h = height;
                final Image image;
                // A part whose image is not in the cache is skipped for this paint.
                if ((image  
                            = Widget.imageCache
                            .get(imageURL, (MessageHandler)null)) != null)                    
                    {
			// The region is clipped to the image: srcX 10 with width 30 on a 32-pixel-wide image
			// draws 22 pixels, and nothing is drawn when clipping leaves no area.
			if ((w + srcX) > image.getWidth())
			    w = image.getWidth() - srcX;
			if (height + srcY > image.getHeight())
			    h = image.getHeight() - srcY;
                        if (w > 0 && h > 0)
                        {
                            Widget.drawImage(g, image, srcX, srcY,
                                                   w, h,
                                                   flipped?Sprite.TRANS_MIRROR:Sprite.TRANS_NONE,
                                                   startX + x, startY + y);
                        }
                    }
	    }
	    else
	    {
		final StyledText f;
		(f=(StyledText)textFonts.elementAt(-i-1))
		    .setPosition(x, y);
		f.paint(g, startX, startY);
	    }
        }
    }
}
