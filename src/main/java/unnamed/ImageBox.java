/*
 * Shows a cached image, or a placeholder while it is absent, in a box sized by explicit source
 * dimensions, then fixed dimensions, then the image itself. The constructor settles the size. The
 * paint method crops and centres the image region into the box. The updateSize method later
 * resizes the box only when neither explicit size was given. Scripts can swap the image key
 * through invoke, and hit testing requires non-null text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class ImageBox extends LabelItem implements ImageObserver, ScriptObject {
   private String imageId;
   private String text;
   private int sourceX = 0;
   private int sourceY = 0;
   private int fixedWidth = -1;
   private int fixedHeight = -1;
   private boolean sizeFromImage = false;
   private boolean showBorder = false;
   private boolean hasFixedSize = false;
   private int alignment = 0;
   /**
    * Adds space below the box in getTotalHeight. A 14-pixel font with its baseline at 11 gives 14
    * - 11 - 1 = 2, and 2 is also the value used when the font reports no baseline.
    */
   private static int baselineOffset;

   static {
      if (Item.defaultFont.getBaselinePosition() > 0) {
         baselineOffset = Item.defaultFont.getHeight() - Item.defaultFont.getBaselinePosition() - 1;
      } else {
         baselineOffset = 2;
      }

   }

   public ImageBox(Host host, Theme theme, String imageId, String text, int x, int y, int fixedWidth, int fixedHeight, int sourceWidth, int sourceHeight) {
      super(host);
      this.text = text;
      this.theme = theme;
      this.imageId = imageId;
      // With preloading, the image size is read first and then overridden by the fixed and source
      // sizes. Without it, the image is looked up only when neither explicit size exists.
      if (Callable.isPreloadEnabled()) {
         this.loadImage();
         this.setBounds(x, y, fixedWidth, fixedHeight);
         this.setSourceSize(sourceWidth, sourceHeight);
      } else {
         this.setBounds(x, y, fixedWidth, fixedHeight);
         this.setSourceSize(sourceWidth, sourceHeight);
         if (!this.hasFixedSize && !this.sizeFromImage) {
            this.loadImage();
         }
      }

   }

   private void loadImage() {
      Image image;
      // When the cache returns null, the placeholder's dimensions size the box.
      if ((image = Item.imageCache.get(this.imageId, this)) == null) {
         image = Item.imageCache.getPlaceholder();
      }

      this.width = image.getWidth();
      this.height = image.getHeight();
   }

   private void setBounds(int x, int y, int fixedWidth, int fixedHeight) {
      // Negative offsets clamp to zero. A fixed size counts only when both sides are positive, yet
      // each positive side still sets its own dimension, so 40 by 0 sets the width to 40 and keeps
      // the height.
      this.sourceX = x < 0 ? 0 : x;
      this.sourceY = y < 0 ? 0 : y;
      this.fixedWidth = fixedWidth;
      this.fixedHeight = fixedHeight;
      this.hasFixedSize = this.fixedWidth > 0 && this.fixedHeight > 0;
      if (!this.sizeFromImage) {
         this.height = fixedHeight > 0 ? fixedHeight : this.height;
         this.width = fixedWidth > 0 ? fixedWidth : this.width;
      }

   }

   private void setSourceSize(int sourceWidth, int sourceHeight) {
      // Both sides must be positive. Once the flag is set, neither setBounds nor updateSize
      // changes the size.
      if (sourceWidth > 0 && sourceHeight > 0) {
         this.width = sourceWidth;
         this.height = sourceHeight;
         this.sizeFromImage = true;
      }

   }

   public final void setAlignment(boolean center) {
      this.alignment = center ? 2 : 0;
   }

   public final void setBorderVisible(boolean visible) {
      this.showBorder = visible;
   }

   public final void paint(Graphics g, int x, int y, byte condition, ClipRect clipRect) {
      Image image;
      if ((image = Item.imageCache.get(this.imageId, this)) != null) {
         // The region starts at the fixed size or the full image and is cut to what lies past the
         // source offset. An image 100 wide with sourceX 30 and no fixed width gives 70.
         int region_width = this.fixedWidth <= 0 ? image.getWidth() : this.fixedWidth;
         int region_height = this.fixedHeight <= 0 ? image.getHeight() : this.fixedHeight;
         if (region_width + this.sourceX > image.getWidth()) {
            region_width = image.getWidth() - this.sourceX;
         }

         if (region_height + this.sourceY > image.getHeight()) {
            region_height = image.getHeight() - this.sourceY;
         }

         int actualSourceX = this.sourceX;
         int actualSourceY = this.sourceY;
         int drawX = x + (this.width - region_width) / 2;
         int drawY = y + (this.height - region_height) / 2;
         // A region wider than the box is cropped around its centre: with a box of 50, a region of
         // 80 and sourceX 10, the source becomes 25 and the width 50, drawn at x. A narrower
         // region is centred instead, so 30 in 50 starts at x + 10.
         if (region_width > this.width) {
            drawX = x;
            actualSourceX = this.sourceX + (region_width - this.width) / 2;
            region_width = this.width;
         }

         if (region_height > this.height) {
            drawY = y;
            actualSourceY = this.sourceY + (region_height - this.height) / 2;
            region_height = this.height;
         }

         // An offset past the image edge leaves a zero or negative region, so nothing is drawn.
         if (region_width > 0 && region_height > 0) {
            Item.drawRegion(g, image, actualSourceX, actualSourceY, region_width, region_height, this.alignment, drawX, drawY);
         }

         if (this.showBorder) {
            g.setColor(this.theme.marginX);
            g.drawRect(x, y, this.width - 1, this.height - 1);
         }
      } else {
         Image placeholder = Item.imageCache.getPlaceholder();
         int srcX = 0;
         int srcY = 0;
         int drawWidth = placeholder.getWidth();
         int drawHeight = placeholder.getHeight();
         // The placeholder is cropped and centred by the same rule, with no offsets or alignment.
         if (drawWidth > this.width) {
            srcX = (drawWidth - this.width) / 2;
            drawWidth = this.width;
         }

         if (drawHeight > this.height) {
            srcY = (drawHeight - this.height) / 2;
            drawHeight = this.height;
         }

         Item.drawRegion(g, placeholder, srcX, srcY, drawWidth, drawHeight, 0, x + (this.width - drawWidth) / 2, y + (this.height - drawHeight) / 2);
      }

      // Any nonzero condition draws two nested outlines in the secondary text colour on top.
      if (condition != 0) {
         g.setColor(this.theme.secondaryTextColor);
         g.drawRect(x, y, this.width - 1, this.height);
         g.drawRect(x + 1, y + 1, this.width - 2 - 1, this.height - 2);
      }

   }

   public final String getText() {
      return this.text;
   }

   public final void updateSize(Image image) {
      // A positive fixed side still wins here. The notifySizeChanged call receives one changed
      // flag per axis.
      if (!this.hasFixedSize && !this.sizeFromImage) {
         int oldWidth = this.width;
         int oldHeight = this.height;
         this.height = this.fixedHeight <= 0 ? image.getHeight() : this.fixedHeight;
         this.width = this.fixedWidth <= 0 ? image.getWidth() : this.fixedWidth;
         this.notifySizeChanged(oldWidth != this.width, oldHeight != this.height);
      }

   }

   public final boolean hasText() {
      return this.text != null;
   }

   public final int resolve(int pos) {
      return pos;
   }

   public final int getKind() {
      return 1;
   }

   public final void attach() {
      this.getContainer().refresh();
      register(this);
   }

   public final int getTotalHeight() {
      return this.height + baselineOffset;
   }

   public final int getPreferredWidth() {
      return this.getContentWidth();
   }

   protected final boolean contains(int x, int y) {
      // The far edges count, so x equal to width still hits.
      return this.text != null && x >= 0 && x <= this.width && y >= 0 && y <= this.height;
   }

   public final void setImageId(String imageId) {
      this.imageId = imageId;
   }

   /**
    * The argument's string form is stored without re-reading the size.
    */
   public final Object invoke(DataSource dataSource, String methodName, Expression[] parameters) {
      if ("setImageID".equals(methodName)) {
         this.imageId = dataSource.evaluate(parameters[0]).toString();
         return NullValue.INSTANCE;
      } else {
         throw new IllegalArgumentException();
      }
   }
}
