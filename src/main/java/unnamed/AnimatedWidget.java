/*
 * An abstract widget that plays a frame sequence over a drawn box. A subclass sizes the per-frame
 * tables with allocateFrames and fills them with setFrame. reset starts playback, and a caller
 * then polls update. update moves to the next frame by wall-clock time and returns a code: 1 when
 * the frame moved, 2 when playback stopped, 3 when the selected stop frame was reached, and 0
 * otherwise. paint draws, in order, the fill, an optional cached image region, the current frame
 * through paintContent, and the border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class AnimatedWidget extends Widget implements Animatable {

   /**
    * Display time of each frame in milliseconds, compared against currentTimeMillis differences;
    * null until allocateFrames.
    */
   private int[] frameDurations = null;
   /**
    * Successor index for each frame. A negative value, or the frame's own index, makes update stop
    * playback on that frame.
    */
   private int[] nextFrames = null;
   /**
    * -1 means no frame is shown; paint then skips paintContent.
    */
   private int currentFrame = -1;
   private long frameStartTime = 0;
   private boolean running = false;
   /**
    * Frame at which update reports 3, once; -1 means none.
    */
   private int stopFrame = -1;
   private String imageName = null;
   private int offsetX;
   private int offsetY;
   private int srcX;
   private int srcY;
   private int partWidth;
   private int partHeight;
   private boolean mirrored;
   /**
    * A negative value turns the fill off; a negative borderColor likewise skips the border.
    */
   private final int backgroundColor;
   private final int borderColor;


   public AnimatedWidget(final int width, final int height, final int fill, final int border) {
      super(width, height);
      backgroundColor = fill;
      borderColor = border;
   }


   /**
    * currentFrame goes back to -1, so the next reset starts at frame 0 of the new tables.
    */
   protected void allocateFrames(final int size) {
      currentFrame = -1;
      frameDurations = new int[size];
      nextFrames = new int[size];
   }


   /**
    * Needs allocateFrames first, with index below the allocated size.
    */
   protected final void setFrame(final int index, final int duration, final int nextIndex) {
      frameDurations[index] = duration;
      nextFrames[index] = nextIndex;
   }


   public final void setSelection(final int stopFrame) {
      // Stored one lower, so setSelection(n) fires when currentFrame is n-1. setSelection(0) gives
      // -1, the same value as "no stop".
      this.stopFrame = stopFrame - 1;
   }


   public final int mapIndex(final int index) {
      return index;
   }


   /**
    * Frame tables are kept, so a later reset restarts from frame 0.
    */
   public final void clear() {
      running = false;
      currentFrame = -1;
      stopFrame = -1;
   }


   /**
    * With no frames, playback stays off. Otherwise a frame already shown is kept rather than
    * rewound, and its timer restarts from now.
    */
   public final void reset() {
      if (frameDurations == null || frameDurations.length == 0) {
         running = false;
         currentFrame = -1;
         return;
      }

      running = true;
      if (currentFrame < 0) {
         currentFrame = 0;
      }

      frameStartTime = System.currentTimeMillis();
   }


   /**
    * Example: durations {100,100} and next {1,-1}. After more than 100 ms it returns 1 on frame 1;
    * after another 100 ms the successor is -1, so it holds frame 1, stops and returns 2.
    */
   public final int update() {
      if (running) {
         if (currentFrame < 0) {
            running = false;
            return 2;
         }

         final long currentTime = System.currentTimeMillis();

         // The comparison is strict, so a frame ends only once more than its duration has passed.
         if ((currentTime - frameStartTime) > frameDurations[currentFrame]) {
            frameStartTime = currentTime;
            final int lastFrame = currentFrame;
            currentFrame = nextFrames[currentFrame];
            if ((currentFrame >= 0) && (currentFrame != lastFrame)) {
               return 1;
            } else {
               // hold the current frame
               currentFrame = lastFrame;
               running = false;
               return 2;
            }
         } else if (currentFrame == stopFrame) {
            stopFrame = -1;
            return 3;
         }
      }

      return 0;
   }


   public final int getType() {
      return 7;
   }


   /**
    * paint starts one row below top, and drawRect spans height+1 rows, so the widget covers
    * height+2 rows.
    */
   public final int getPaddedHeight() {
      return height + 2;
   }


   public final void setHeader(final String name, final int x, final int y, final boolean mirror, final int srcX, final int srcY, final int partWidth, final int partHeight) {
      imageName = name;
      mirrored = mirror;
      offsetX = x;
      offsetY = y;
      this.srcX = srcX;
      this.srcY = srcY;
      this.partWidth = partWidth;
      this.partHeight = partHeight;
   }


   public final int getWidth() {
      return width;
   }


   public void paint(final Graphics g, final int x, final int top, final byte state, final ClipRect clip) {
      final int y = top + 1;

      // Drawing is limited to the widget box; the caller's clip is restored at the end.
      final ClipRect inner = clip.intersect(x, y, width, height);
      inner.applyClip(g);
      if (backgroundColor >= 0) {
         g.setColor(backgroundColor);
         g.fillRect(x, y, width, height);
      }

      if (imageName != null) {
         int drawWidth = partWidth;
         int drawHeight = partHeight;
         final Image img = imageCache.get(imageName, (MessageHandler)null);
         if (img != null) {
            // The size is cut where it would run past the image.
            if ((drawWidth + srcX) > img.getWidth()) {
               // Example: part width 50 at srcX 30 in an 64-wide image is cut to 34.
               drawWidth = img.getWidth() - srcX;
            }

            if ((drawHeight + srcY) > img.getHeight()) {
               drawHeight = img.getHeight() - srcY;
            }

            // Nothing is drawn when nothing of it is left inside the image.
            if (drawWidth > 0 && drawHeight > 0) {
               drawImage(g, img, srcX, srcY, drawWidth, drawHeight, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + offsetX, y + offsetY);
            }
         } else {
            // When the named image is not cached, the fallback image is centred. If it is larger
            // than the widget, its middle is cropped: a fallback 40 wide in a 30-wide widget gives
            // imgx 5 and w 30, drawn at x.
            final Image def_img = imageCache.getFallback();
            int imgx = 0;
            int imgy = 0;
            int w = def_img.getWidth();
            int h = def_img.getHeight();
            if (w > width) {
               imgx = (w - width) / 2;
               w = width;
            }

            if (h > height) {
               imgy = (h - height) / 2;
               h = height;
            }
            drawImage(g, def_img, imgx, imgy, w, h, 0, x + ((width - w) / 2), y + ((height - h) / 2));
         }
      }

      // The frame content is drawn above the image and below the border.
      if (currentFrame >= 0) {
         paintContent(g, currentFrame, x, y);
      }

      if (borderColor >= 0) {
         g.setColor(borderColor);
         g.drawRect(x, y, width, height);
      }

      ClipRect.recycle(inner);
      clip.applyClip(g);
   }


   /**
    * Receives the inner origin, with y already moved one row down from top.
    */
   public abstract void paintContent(Graphics g, int frame, int x, int y);


   public String getUrl() {
      return null;
   }

}
