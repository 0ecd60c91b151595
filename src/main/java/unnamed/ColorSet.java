/*
 * Draws a frame of any size from nine parts of one image (four corners, four edges and a centre),
 * tiling the edges and the centre rather than scaling them. Instances live in a static table by
 * integer id; setPart says where each part lies in the source image, which is looked up in
 * Widget.imageCache by key on every draw. draw blits a prepared image when apply has made one of
 * exactly the requested size and otherwise paints the parts onto the target; commit drops every
 * prepared image and reset forgets all instances.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class ColorSet {
   /**
    * Key of the source image in Widget.imageCache; with null no frame is ever drawn.
    */
   private final String key;
   // {srcX, srcY, width, height} per part: 0 top-left, 1 top, 2 top-right, 3 right,
   // 4 bottom-right, 5 bottom, 6 bottom-left, 7 left, 8 centre
   private final int[][] slices = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
   /**
    * The target's clip as found when drawFrame starts; each tile resets the clip to it before
    * narrowing to the tile, and it is put back when the frame is done.
    */
   private int clipX = 0;
   private int clipY = 0;
   private int clipWidth = 0;
   private int clipHeight = 0;
   /**
    * Frame prepared by apply, used only for its own width and height; null means paint part by
    * part.
    */
   private Image buffer;
   /**
    * Every instance by its Integer id, shared across all frames.
    */
   private static final Hashtable instances = new Hashtable(10);

   private ColorSet(String imageId) {
      this.key = imageId;
   }

   /**
    * Stores the new set under imageId, replacing any set already stored with that id; its parts
    * stay empty until setPart fills them.
    */
   public static ColorSet create(int imageId, String imageKey) {
      ColorSet ni = new ColorSet(imageKey);
      instances.put(UMidlet.toInteger(imageId), ni);
      return ni;
   }

   /**
    * Later draws paint part by part until apply runs again.
    */
   public static void commit() {
      Enumeration elements = instances.elements();

      while (elements.hasMoreElements()) {
         ColorSet ni = (ColorSet) elements.nextElement();
         ni.buffer = null;
      }

   }

   /**
    * Null for an id never created or cleared by reset.
    */
   public static ColorSet get(int imageId) {
      return (ColorSet) instances.get(UMidlet.toInteger(imageId));
   }

   public static void reset() {
      instances.clear();
   }

   /**
    * Any other size is painted freshly and leaves the prepared image untouched.
    */
   public final void draw(Graphics g, int x, int y, int width, int height) {
      if (this.buffer != null && width == this.buffer.getWidth() && height == this.buffer.getHeight()) {
         g.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         this.drawFrame(g, x, y, width, height);
      }

   }

   /**
    * Renders the frame once into an offscreen image of this size; when the source image is absent
    * the image is dropped, so draw keeps painting parts.
    */
   public final void apply(int width, int height) {
      this.buffer = Image.createImage(width, height);
      if (!this.drawFrame(this.buffer.getGraphics(), 0, 0, width, height)) {
         this.buffer = null;
      }

   }

   /**
    * Paints the centre first, then the four corners, then the left, right, top and bottom edges.
    * Returns false, drawing nothing, when there is no key or the image is not in the cache.
    */
   private boolean drawFrame(Graphics g, int x, int y, int reqWidth, int reqHeight) {
      if (this.key == null) {
         return false;
      } else {
         Image img;
         if ((img = Widget.imageCache.get(this.key, null)) == null) {
            return false;
         } else {
            this.clipX = g.getClipX();
            this.clipY = g.getClipY();
            this.clipWidth = g.getClipWidth();
            this.clipHeight = g.getClipHeight();
            // Centre is tiled only over the rows that lie inside the clip
            if (this.slices[8][3] > 0 && this.slices[8][2] > 0) {
               // The inner area is the request less the left and right edge widths and the top and
               // bottom edge heights.
               int innerWidth = reqWidth - (this.slices[7][2] + this.slices[3][2]);
               int innerHeight = reqHeight - (this.slices[1][3] + this.slices[5][3]);
               int px = x + this.slices[7][2];
               int py = y + this.slices[1][3];
               int cols = innerWidth / this.slices[8][2];
               int firstRow = 0;
               int rows = innerHeight / this.slices[8][3];
               // Rows wholly above the clip are skipped: with py 10, tile height 8 and clip top
               // 30, firstRow is (30 - 10) / 8 = 2, so drawing starts at y 26, the row that
               // crosses the clip top.
               if (py < this.clipY) {
                  firstRow = (this.clipY - py) / this.slices[8][3];
               }

               // Whole tile heights hanging below the clip leave the count: innerHeight 40 with
               // tile 8 gives 5 rows; if the area ends 10 pixels past the clip bottom, 10 / 8 = 1
               // row goes, leaving 4.
               if (py + innerHeight > this.clipY + this.clipHeight) {
                  rows -= (py + innerHeight - (this.clipY + this.clipHeight)) / this.slices[8][3];
               }

               // The subtraction can exceed the row count when the area reaches far below the
               // clip.
               if (rows < 0) {
                  rows = 0;
               }

               int tileW = this.slices[8][2];
               int tileH = this.slices[8][3];
               int ty = py + firstRow * tileH;

               for (int row = firstRow; row < rows; row++) {
                  int tx = px;

                  for (int col = 0; col < cols; col++) {
                     this.drawTile(g, img, 8, tx, ty);
                     tx += tileW;
                  }

                  ty += tileH;
               }

               // The strips left over right of and below the whole tiles are drawn as cut tiles;
               // when rows was trimmed by the clip, cutH comes out a full tile placed just past
               // the last drawn row.
               int cutW = Math.min(innerWidth - cols * this.slices[8][2], this.slices[8][2]);
               int cutH = Math.min(innerHeight - rows * this.slices[8][3], this.slices[8][3]);
               int edgeX = px + cols * this.slices[8][2];
               int edgeY = py + rows * this.slices[8][3];
               if (cutH > 0) {
                  int tx = px;

                  for (int col = 0; col < cols; col++) {
                     this.drawTileSized(g, img, 8, tx, edgeY, tileW, cutH);
                     tx += tileW;
                  }
               }

               if (cutW > 0) {
                  ty = py + firstRow * tileH;

                  for (int row = firstRow; row < rows; row++) {
                     this.drawTileSized(g, img, 8, edgeX, ty, cutW, tileH);
                     ty += tileH;
                  }
               }

               if (cutW > 0 && cutH > 0) {
                  this.drawTileSized(g, img, 8, edgeX, edgeY, cutW, cutH);
               }

               reqWidth = (innerWidth + (this.slices[7][2] + this.slices[3][2]));
               reqHeight = (innerHeight + (this.slices[1][3] + this.slices[5][3]));
            }

            // Corners sit at the four corners of the request at their own part sizes; a corner of
            // zero size shows nothing because its clip is empty.
            this.drawTile(g, img, 0, x, y);
            this.drawTile(g, img, 2, x + reqWidth - this.slices[2][2], y);
            this.drawTile(g, img, 6, x, y + reqHeight - this.slices[6][3]);
            this.drawTile(g, img, 4, x + reqWidth - this.slices[4][2], y + reqHeight - this.slices[4][3]);
            // The left edge tiles down between the top-left and bottom-left corners, skipping
            // tiles above the clip and trimming whole tiles below it as the centre does; the rest,
            // at most one tile high, is drawn cut at the end.
            if (this.slices[7][3] > 0 && this.slices[7][2] > 0) {
               int startY = y + this.slices[0][3];
               int tileH = this.slices[7][3];
               int first = 0;
               int count = (reqHeight - this.slices[0][3] - this.slices[6][3]) / tileH;
               if (startY < this.clipY) {
                  first = (this.clipY - startY) / tileH;
               }

               if (y + reqHeight - this.slices[6][3] > this.clipY + this.clipHeight) {
                  count -= (y + reqHeight - this.slices[6][3] - (this.clipY + this.clipHeight)) / tileH;
               }

               if (count < 0) {
                  count = 0;
               }

               for (int row = first; row < count; row++) {
                  this.drawTile(g, img, 7, x, startY + row * tileH);
               }

               int rest = Math.min(reqHeight - this.slices[0][3] - this.slices[6][3] - count * tileH, tileH);
               this.drawTileSized(g, img, 7, x, startY + count * tileH, this.slices[7][2], rest);
            }

            // The right edge takes the same steps at the request's right side, between the
            // top-right and bottom-right corners.
            if (this.slices[3][3] > 0 && this.slices[3][2] > 0) {
               int startY = y + this.slices[2][3];
               int edgeX = x + reqWidth - this.slices[3][2];
               int tileH = this.slices[3][3];
               int first = 0;
               int count = (reqHeight - this.slices[2][3] - this.slices[4][3]) / tileH;
               if (startY < this.clipY) {
                  first = (this.clipY - startY) / tileH;
               }

               if (y + reqHeight - this.slices[4][3] > this.clipY + this.clipHeight) {
                  count -= (y + reqHeight - this.slices[4][3] - (this.clipY + this.clipHeight)) / tileH;
               }

               if (count < 0) {
                  count = 0;
               }

               for (int row = first; row < count; row++) {
                  this.drawTile(g, img, 3, edgeX, startY + row * tileH);
               }

               int rest = Math.min(reqHeight - this.slices[2][3] - this.slices[4][3] - count * tileH, tileH);
               this.drawTileSized(g, img, 3, edgeX, startY + count * tileH, this.slices[3][2], rest);
            }

            // The top edge is drawn only when its bottom reaches below the clip top; it tiles
            // across between the top corners and ends with a tile cut to the remaining width.
            if (y + this.slices[1][3] > this.clipY && this.slices[1][3] > 0 && this.slices[1][2] > 0) {
               int count = (reqWidth - this.slices[0][2] - this.slices[2][2]) / this.slices[1][2];
               int startX = x + this.slices[0][2];
               int tileW = this.slices[1][2];

               for (int col = 0; col < count; col++) {
                  this.drawTile(g, img, 1, startX + col * tileW, y);
               }

               this.drawTileSized(g, img, 1, startX + tileW * count, y, reqWidth - this.slices[2][2] - this.slices[0][2] - count * tileW, this.slices[1][3]);
            }

            // The bottom edge is drawn only when its top lies above the clip bottom, tiled the
            // same way between the bottom corners.
            if (y + reqHeight - this.slices[5][3] < this.clipY + this.clipHeight && this.slices[5][2] > 0 && this.slices[5][3] > 0) {
               int count = (reqWidth - this.slices[6][2] - this.slices[4][2]) / this.slices[5][2];
               int startX = x + this.slices[6][2];
               int tileW = this.slices[5][2];
               int edgeY = y + reqHeight - this.slices[5][3];

               for (int col = 0; col < count; col++) {
                  this.drawTile(g, img, 5, startX + col * tileW, edgeY);
               }

               this.drawTileSized(g, img, 5, startX + tileW * count, edgeY, reqWidth - this.slices[6][2] - this.slices[4][2] - count * tileW, this.slices[5][3]);
            }

            // Leaves the target with the clip it had on entry.
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            return true;
         }
      }
   }

   /**
    * Index follows the part list above slices; x and y locate the part in the source image. An
    * edge or centre part with zero width or height is not tiled at all.
    */
   public final void setPart(int index, int x, int y, int width, int height) {
      this.slices[index][0] = x;
      this.slices[index][1] = y;
      this.slices[index][2] = width;
      this.slices[index][3] = height;
   }

   /**
    * Draws the whole source image shifted so the part's source corner lands at (x, y), with the
    * clip narrowed to the part's size so only that part shows; resetting to the saved clip first
    * keeps tiles from narrowing one another.
    */
   private void drawTile(Graphics g, Image img, int regionIndex, int x, int y) {
      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      g.clipRect(x, y, this.slices[regionIndex][2], this.slices[regionIndex][3]);
      g.drawImage(img, x - this.slices[regionIndex][0], y - this.slices[regionIndex][1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The same, but the visible area is width by height from the part's source corner, for cut
    * tiles at the ends of a run.
    */
   private void drawTileSized(Graphics g, Image img, int regionIndex, int x, int y, int width, int height) {
      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      g.clipRect(x, y, width, height);
      g.drawImage(img, x - this.slices[regionIndex][0], y - this.slices[regionIndex][1], Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Frame insets for content: left and right are the widths of parts 7 and 3, top and bottom the
    * heights of parts 1 and 5.
    */
   public final int getBorderLeft() {
      return this.slices[7][2];
   }

   public final int getBorderRight() {
      return this.slices[3][2];
   }

   public final int getBorderTop() {
      return this.slices[1][3];
   }

   public final int getBorderBottom() {
      return this.slices[5][3];
   }
}
