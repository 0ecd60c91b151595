/*
 * Plays a sequence of frames timed by wall-clock milliseconds and draws them over an optional
 * clipped image region, background and border. A subclass first calls allocFrames and then
 * setFrame once for each index. reset starts playback, and getValue is polled to advance frames
 * and report playback state. paint draws the current frame through the subclass's paintContent.
 * currentFrame, playing and stopFrame are shared by these methods, and stop, reset and getValue
 * each change them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedImage extends Item implements ValueSource {
	
	/**
	 * Parallel arrays indexed by frame: the display time in milliseconds, and the index of the
	 * frame that follows it. A negative next index, or one that points back to the same frame,
	 * ends playback.
	 */
	private int[] frameDurations = null;
    private int[] nextFrames = null;
    /**
     * -1 means no frame is current, and paint then skips paintContent.
     */
    private int currentFrame = -1;
    private long lastFrameTime = 0;
    private boolean playing = false;
    /**
     * Zero-based index at which getValue reports code 3 once; -1 means no stop is pending.
     */
    private int stopFrame = -1;
    
    // Image parameters
    private String imageName = null;
    private int drawX;
	private int drawY;
	private int srcX;
	private int srcY;
	private int regionWidth;
	private int regionHeight;
	private boolean flipped;
	
	// Colors
	private final int backColor;
	private final int borderColor;

	/**
	 * Create a new animated element.
	 */
	public AnimatedImage(int width, int height, int backColor, int borderColor) {
		super(width, height);
		this.backColor = backColor;
		this.borderColor = borderColor;
    }
	
	/**
	 * Sets currentFrame back to -1 so the next reset starts at frame 0; the playing flag is left
	 * as it is.
	 */
	protected void allocFrames(int numberOfFrames) {
		this.currentFrame = -1;
		this.frameDurations = new int[numberOfFrames];
		this.nextFrames = new int[numberOfFrames];
	}

	/**
	 * index must be below the count given to allocFrames, or the array store throws.
	 */
	protected final void setFrame(int index, int duration, int nextFrame) {
		frameDurations[index] = duration;
		nextFrames[index] = nextFrame;
	}
	
	public final void setStopFrame(int frameNumber) {
		// Takes a one-based number, so passing 3 stops at index 2.
		this.stopFrame = frameNumber - 1;
	}

	public final int resolveIndex(int key) {
		return key;
	}
		
	/**
	 * Also clears stopFrame, so a later reset starts again from frame 0 with no stop pending.
	 */
	public final void stop() {
		playing = false;
		currentFrame = -1;
		stopFrame = -1;
	}
		
	/**
	 * After a pause, playback resumes at the current frame; it restarts at 0 only after stop or
	 * allocFrames. The timer always restarts from now.
	 */
	public final void reset() {
		if((frameDurations == null) || (frameDurations.length == 0)) {
	        playing = false;
	        currentFrame = -1;
	    } else {
	   		playing = true;
	        if(currentFrame < 0) {
	            currentFrame = 0;
	        }
	        lastFrameTime = System.currentTimeMillis();
	    }
	}

	/**
	 * Returns 0 when nothing happened, 1 when the frame advanced, 2 when playback ended and 3 when
	 * the stop frame is reached. At most one frame advances per call, and the time must be
	 * strictly past the duration. Example: with duration 100 and lastFrameTime 1000, now=1100
	 * gives 0 and now=1101 gives 1.
	 */
	public final int getValue() {
		if(playing) {
			if(currentFrame < 0) {
				playing = false;
				return 2;
			// Check if next frame should be shown
			} else {
              long now = System.currentTimeMillis();
			  if(now - lastFrameTime > frameDurations[currentFrame]) {
				lastFrameTime = now;
				int previousFrame = currentFrame;
				currentFrame = nextFrames[currentFrame];
				// The last valid frame stays current, so paint keeps showing it after playback
				// ends.
				if((currentFrame < 0) || (currentFrame == previousFrame)) {
					currentFrame = previousFrame;
					playing = false;
					return 2;
				} else {
					return 1;
				}
			  }
			  // The stop frame is checked only on calls where no advance happened, so reaching it
			  // is reported on a later poll.
			  if(currentFrame == stopFrame) {
				  stopFrame = -1;
				  return 3;
			  }
			 }
		}
		return 0;
	}

	public final int getType() {
		return 7;
	}

	/**
	 * The two extra pixels hold the one-pixel downward shift that paint applies.
	 */
	public final int getHeight() {
		return height + 2;
	}
	
	public final void setImage(String imageName, int drawX,
			int drawY, boolean flipped, int srcX, int srcY, int regionWidth,
			int regionHeight) {
		this.imageName = imageName;
		this.flipped = flipped;
		this.drawX = drawX;
		this.drawY = drawY;
		this.srcX = srcX;
		this.srcY = srcY;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
	}

	public final int getBoxWidth() {
		return width;
	}

	public final void paint(Graphics g, int px, int py, byte flags, ClipRect parentClip) {
		py += 1;
		ClipRect clipRect = parentClip.intersect(px, py, width, height);
		// Set current clip
		clipRect.applyClip(g);
        // Draw background color
		if(backColor >= 0) {
			g.setColor(backColor);
			g.fillRect(px, py, width, height);
		}
		// Now draw clipped image
		if(imageName != null) {
			int xSize = regionWidth;
			int ySize = regionHeight;
			Image img = imageCache.load(imageName, null);
			if(img != null) {
				// Clamps the region to the image. Example: srcX 40, regionWidth 30 and an image 60
				// wide give xSize 20.
				if(xSize + srcX > img.getWidth()) {
					xSize = img.getWidth() - srcX;
				}
				if(ySize + srcY > img.getHeight()) {
					ySize = img.getHeight() - srcY;
				}
				// A source offset at or past the image edge leaves a size of zero or less, and
				// nothing is drawn.
				if((xSize > 0) && (ySize > 0)) {
					drawRegion(g, img, srcX, srcY, xSize, ySize,
							flipped ? 2 : 0,
							drawX + px, drawY + py);
				}
			} else {
				// The fallback image is centred in the box. A wider fallback is cropped to its
				// middle columns: 50 pixels wide in a 30-pixel box gives srcX 10 and a width of
				// 30.
				img = imageCache.getFallbackImage();
				int srcX = 0;
				int srcY = 0;
				int fallXSize = img.getWidth();
				int fallYSize = img.getHeight();
				if(fallXSize > width) {
					srcX = (fallXSize - width) / 2;
					fallXSize = width;
				}
				if(height < 0) {
					srcY = (fallYSize - height) / 2;
					fallYSize = height;
				}
				drawRegion(g, img, srcX, srcY, fallXSize, fallYSize,
						0,
						px + (width - fallXSize) / 2,
						py + (height - fallYSize) / 2);
			}
		}
		// The frame content is drawn after the image and background but before the border, so the
		// border stays on top.
		if(currentFrame >= 0) {
			paintContent(g, currentFrame, px, py);
		}
		if(borderColor >= 0) {
			g.setColor(borderColor);
			g.drawRect(px, py, width, height);
		}
		// Recycle clip rectangle and reset it in graphics
		ClipRect.recycle(clipRect);
		parentClip.applyClip(g);
	}
	
	protected abstract void paintContent(Graphics g, int frame, int px, int py);

}
