package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders a bordered background from one source image cut into nine
 * slices: four corners, four edges and a centre that is tiled to fill
 * the requested size.  Do not instantiate this class directly.
 * Instead, use :
 * <pre>
 *   NinePatchImage img = NinePatchImage.register( id, "imagepath0" );
 *   img.setSlice(0, 0, 0, 3, 3);
 *   (...more set slice methods...)
 *   NinePatchImage found = NinePatchImage.find(id);
 * </pre>
 *
 * Slice indices:
 * <pre>
 *   0 1 2
 *   7 8 3
 *   6 5 4
 * </pre>
 *
 * Other UI classes will then call draw( Graphics, X, Y, Width, Height )
 * as necessary to render UI elements.
 */
public final class NinePatchImage
{
    /**
     * Path of the source image.
     */
    private final String imagePath;

    /** per slice: source x, source y, width, height */
    private final int [][] slices = new int [][]
    	{
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 },
    	    { 0, 0, 0, 0 }
    	};

    /**
     * saved clip of screen
     */
    private int savedClipX = 0, savedClipY = 0, savedClipWidth = 0, savedClipHeight = 0;

    /**
     * Image thus painted into may be cached.
     */
    private Image cachedImage;

    /**
     * All NinePatchImages defined on this device.
     */
    private static final Hashtable instances = new Hashtable(10);

    /**
     * Instances are created only through register, which also stores them in the shared table.
     */
    private NinePatchImage(final String path)
    {
    	imagePath = path;
    }

    /**
     * Register a nine-slice image under an integer index.
     * @param index key of the image in this class's <code>instances</code> hashtable
     * @param path of the source image resource
     * @return the new image
     */
    public static NinePatchImage register( final int index, final String path )
    {
		final NinePatchImage img = new NinePatchImage(path);
		// Registering an index that is already present replaces the earlier image under that key.
		instances.put( new Integer(index), img );
		return img;
    }

    /**
     * This drops every cached render but keeps all registrations. Later draws paint slice by slice
     * until render is called again.
     */
    public static final void releaseImages()
    {
    	for (Enumeration enm = instances.elements(); enm.hasMoreElements();) {
			NinePatchImage p = (NinePatchImage)enm.nextElement();
			p.cachedImage = null;
		}
    }

    /**
     * Find a preregistered NinePatchImage by its index.
     * @param id index given to register
     * @return the image, or null if none is registered
     */
    public static NinePatchImage find( final int id )
    {
    	return (NinePatchImage)instances.get(new Integer(id));
    }

    /**
     * Draw the image into the given rectangle, using the cached image
     * when its size matches.
     */
    public final void draw( final Graphics g, final int x, final int y, final int w, final int h )
    {
    	// The cache holds w+1 by h+1 pixels because w and h are last-pixel offsets, so it is
    	// reused only for that exact size. For example, render(20, 10) makes a 21x11 image that
    	// draw(g, x, y, 20, 10) reuses.
    	if(	//use cachedimage
    		cachedImage != null
            && w == cachedImage.getWidth() - 1
            && h == cachedImage.getHeight() - 1
    	)
    		g.drawImage( cachedImage, x, y, Graphics.LEFT | Graphics.TOP );
    	else // draw it
    	{
    		drawBorder(g, x, y, w, h);
    	}
    }

    /**
     * Render this size into the cached image.
     * @param w
     * @param h
     */
    public final void render(final int w, int h )
    {
    	// Add one to each side because drawBorder treats w and h as last-pixel offsets and
    	// increments them itself.
    	cachedImage = Image.createImage(w + 1, h + 1);
    	drawBorder(cachedImage.getGraphics(), 0, 0, w, h);
    }

    private void drawBorder( final Graphics g, final int x, final int y, int w, int h )
    {
		// Nothing is drawn when there is no path or the resource cannot be loaded.
		if( imagePath == null )
    		return;

		final Image image = Widget.resources.getImage(imagePath, null);
		if( image == null )
		    return;

		// w and h are the last pixel offsets; turn them into sizes
		w ++;
		h ++;

		// save clip temporarily
		savedClipX = g.getClipX();
		// The saved clip must be read before any piece is drawn. Every drawPiece call resets the
		// clip to it before narrowing, and the end of this method restores it.
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();

		// if image[8] defined, tile the centre
		if (slices[8][3] > 0 && slices[8][2] > 0)
		{
		    // how wide will this filled rectangle be?
	    	final int
	    		cx = w - (slices[7][2] + slices[3][2]),
		    	cy = h - (slices[1][3] + slices[5][3]),
		    	ox = x + slices[7][2],
		    	oy = y + slices[1][3],
		    	xmax = cx / slices[8][2],
		    	ymax = cy / slices[8][3];
	    	// Only tile rows that touch the saved clip are drawn. For example, with a tile height
	    	// of 8, oy=10 and a clip top of 30, clipMinY = 20/8 = 2 rows are skipped.
	    	int clipMinY = 0,
		    	clipMaxY = ymax;

			// skip whole rows that lie outside the saved clip

	    	if (oy < savedClipY)
	    		clipMinY = (savedClipY - oy) / slices[8][3];

	    	if (oy + cy > (savedClipY + savedClipHeight))
	    		clipMaxY -=
		    		((oy + cy) - (savedClipY + savedClipHeight)) / slices[8][3];

		    // A clip lying wholly above the area can drive the row count negative, which would
		    // break the loops.
		    if (clipMaxY < 0)
		    	clipMaxY = 0;

		    // ypx holds the centre slice width and ypy its height.
		    final int ypx = slices[8][2],
		    	ypy = slices[8][3];

		    int campy = oy + (clipMinY * ypy);
		    for (int ty = clipMinY; ty < clipMaxY; ++ ty, campy += ypy)
		    {
				// Columns are never trimmed. Off-screen columns are discarded by the clip.
				for (int tx = 0, campx = ox; tx < xmax; ++ tx, campx += ypx)
				{
					drawPiece(g, image, 8, campx, campy);
				}
		    }

	    	// These are the leftover strips past the last whole tile, capped at one tile because
	    	// clipMaxY may have been reduced. For example, cx=50 with a 16-pixel tile gives xmax=3
	    	// and rbx=2.
	    	final int rbx = Math.min(cx - (xmax * slices[8][2]), slices[8][2]),
	    		rby = Math.min(cy - (clipMaxY * slices[8][3]), slices[8][3]);

			// Draw partial repeating images on bottom edge
			if (rby > 0)
			{
			    int tx = ox;
			    for (int tx2 = 0; tx2 < xmax; ++ tx2)
			    {
			    	// The bottom strip uses a full tile width and only rby pixels of height.
			    	drawPieceClipped(g, image, 8, tx, oy + (clipMaxY * slices[8][3]), ypx, rby);
					tx += ypx;
			    }
			}

			// Draw partial repeating images on right edge
			if (rbx > 0)
			{
			    for (int ty = clipMinY, ty2 = oy + (clipMinY * ypy);
			         ty < clipMaxY; ++ ty, ty2 += ypy)
			    {
					drawPieceClipped(g, image, 8, ox + (xmax * slices[8][2]), ty2, rbx, ypy);
			    }
			}

			// Draw partial repeating
			// images on bottom right corner
			if (rbx > 0 && rby > 0)
			{
	    		drawPieceClipped(g, image, 8,
	        	    ox + (xmax * slices[8][2]),
	    			oy + (clipMaxY * slices[8][3]),
	    			rbx,
	    			rby);
			}

			// now adjust w and h to have total width and height so border draws properly
			w = cx + (slices[7][2] + slices[3][2]);
			h = cy + (slices[1][3] + slices[5][3]);

		}


		// corners
		drawPiece(g, image, 0, x, y);
		// The right and bottom corners are anchored by their own sizes, so corners of different
		// sizes still meet the outer edge.
		drawPiece(g, image, 2, x + w - (slices[2][2]), y);
		drawPiece(g, image, 6, x, y + h - (slices[6][3]));
		drawPiece(g, image, 4, x + w - (slices[4][2]), y + h - (slices[4][3]));

		int k, yil;

		// [7] draw left edge if valid, skipping rows outside the clip
		if (slices[7][2] > 0 && slices[7][3] > 0)
		{
	    	// The left edge is tiled between the top-left and bottom-left corners, skipping rows
	    	// outside the clip just as the centre does.
	    	final int ylimit = y + slices[0][3],
				ym = slices[7][3];
	    	int clipMinY = 0,
				clipMaxY = (h - slices[0][3] - slices[6][3]) / ym;

			if (ylimit < savedClipY)
		    	clipMinY = (savedClipY - ylimit) / ym;

			if (y + h - slices[6][3] > (savedClipY + savedClipHeight))
			    clipMaxY -=
					((y + h - slices[6][3]) - (savedClipY + savedClipHeight)) / ym;

	    	if (clipMaxY < 0)
	    	    clipMaxY = 0;

	    	yil = ylimit + (clipMinY * ym);
	    	for (k = clipMinY;
			     k < clipMaxY;
			     ++ k, yil += ym)
				drawPiece(g, image, 7,
		    		x, yil);

	        // This is the height left after the whole tiles, capped at one tile. When it is zero,
	        // the clipped draw paints nothing.
	        final int rem =
	    		Math.min(h - slices[0][3] - slices[6][3] -
    		    		     (clipMaxY * ym),
    		    	ym);

	    	// Draw the remaining partial patch at the bottom
	    	drawPieceClipped(g, image, 7,
		    	x,
		    	ylimit + (clipMaxY * ym),
		    	slices[7][2],
		    	rem);
		}

		// [3] draw right edge if valid, skipping rows outside the clip
		if (slices[3][2] > 0 && slices[3][3] > 0)
		{
	    	final int ylimit = y + slices[2][3],
		    	ym = slices[3][3],
				xlimit = x + w - slices[3][2];
	    	int clipMinY = 0,
				clipMaxY = (h - slices[2][3] - slices[4][3]) / ym;

			if (ylimit < savedClipY)
				clipMinY = (savedClipY - ylimit) / ym;

			if (y + h - slices[4][3] > (savedClipY + savedClipHeight))
			    clipMaxY -=
					((y + h - slices[4][3]) - (savedClipY + savedClipHeight)) / ym;

	    	if (clipMaxY < 0)
	    	    clipMaxY = 0;

	    	yil = ylimit + (clipMinY * ym);
	    	for (k = clipMinY;
			     k < clipMaxY;
			     ++ k, yil += ym)
				drawPiece(g, image, 3,
			    	xlimit, yil);

	        final int rem = Math.min(
	    		h - slices[2][3] - slices[4][3] -
				(clipMaxY * ym),
				ym);

	    	// Draw the remaining partial patch at the bottom
	    	drawPieceClipped(g, image, 3,
		    	xlimit,
		    	ylimit + (clipMaxY * ym),
		    	slices[3][2],
		    	rem);
		}


		// [1] draw top edge if valid and inside visible clip area
		if (
			y + slices[1][3] > savedClipY &&
			slices[1][3] > 0 &&
			slices[1][2] > 0
		)
		{
	    	// Here ym holds the top slice width. The top edge trims nothing to the clip except
	    	// through the outer test.
	    	final int xlimit = x + slices[0][2];
			final int ym = slices[1][2];
			final int clipMaxX = (w - slices[0][2] -
					    slices[2][2]) / ym;

	    	int xil = xlimit;

	    	for (k = 0;
				 k < clipMaxX;
				 ++ k, xil += ym)
				drawPiece(g, image, 1,
				    xil, y);

	    	// This covers the strip between the last whole tile and the top-right corner.
	    	drawPieceClipped(g, image, 1,
				xlimit + (ym * clipMaxX), y,
				w - slices[2][2] - slices[0][2] -
				(clipMaxX * ym),
				slices[1][3]);
		}

		// [5] draw bottom edge if valid and inside visible clip area
		if (y + h - slices[5][3] < savedClipY + savedClipHeight)
		{
		    // The outer test skips the bottom edge when it starts at or below the bottom of the
		    // clip.
		    if (slices[5][2] > 0 && slices[5][3] > 0)
		    {
				final int xlimit = x + slices[6][2];
				final int ym = slices[5][2];
				final int clipMaxX = (w - slices[6][2] -
							 slices[4][2]) / ym;

			    int xil = xlimit;
				for (k = 0;
				     k < clipMaxX;
				     ++ k, xil += ym)
					drawPiece(g, image, 5,
					    xil, y + h - slices[5][3]);

				drawPieceClipped(g, image, 5,
					xlimit + (ym * clipMaxX),
				    y + h - slices[5][3],
					w - slices[6][2] - slices[4][2] -
					(clipMaxX * ym),
				    slices[5][3]);
		    }
		}

	    // Reset clipping
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

    /**
     * set a slice of this image
     * @param slice
     * @param x coord within sourceimage
     * @param y coord within sourceimage
     * @param w coord within sourceimage to clip
     * @param h coord within sourceimage to clip
     */
    public final void setSlice(
    	final int slice,
    	final int x, final int y,
    	final int w, final int h
    )
    {
    	// The slice index must be 0 to 8, following the layout in the class comment. A cached
    	// render is not refreshed, so call render again after changing slices.
    	slices[slice][0] = x;
    	slices[slice][1] = y;
    	slices[slice][2] = w;
    	slices[slice][3] = h;
    }

    ////////////////////////////////////

    private final void drawPiece(
    	final Graphics g, final Image img, final int slice, final int x, final int y
    )
    {
		// clear clip to full saved clip area
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		// carve this rectangle interior from it, then paint
		g.clipRect(x, y, slices[slice][2], slices[slice][3]);
		// The whole source image is drawn shifted so the slice origin lands at (x, y), and the
		// clip shows only the slice. For example, a slice at (12,4) drawn at (100,50) places the
		// image at (88,46).
		g.drawImage(img, x - slices[slice][0], y - slices[slice][1], Graphics.LEFT | Graphics.TOP);
	}

	private final void drawPieceClipped(
    	final Graphics g,
    	final Image img,
    	final int slice, final int x, final int y, final int xd, final int yd
    )
    {
		// clear clip to full saved clip area
		g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

		// carve this rectangle interior from it, then paint
		g.clipRect(x, y, xd, yd);
		// This is the same as drawPiece, but the caller sets the clip size, which is used for
		// partial tiles.
		g.drawImage(img, x - slices[slice][0], y - slices[slice][1], Graphics.LEFT | Graphics.TOP);
	}

    //////////////////////////////////////////////////////////////////////

	public final int getLeftWidth() {
		return slices[7][2];
	}

	public final int getRightWidth() {
		return slices[3][2];
	}

	public final int getTopHeight() {
		// Unlike the other getters, this reports one pixel less than the top slice height.
		return slices[1][3] - 1;
	}

	public final int getBottomHeight() {
		return slices[5][3];
	}

}
