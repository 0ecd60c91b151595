/*
 * Draws a named image from imageCache centred in its box, optionally cropped, cut to its middle
 * part when larger than the box, with an optional border and a focus outline. The box size comes
 * from an explicit size, a positive crop, or the image itself. When the size follows the image,
 * onMessage resizes the block to an image delivered later and calls updateLayout. The block is
 * selectable only with a url, activating it notifies the parent, and invoke lets script code
 * change the image name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Flags: bit 1 adds outlineWidth to the height and is cleared by setFocusable, bit 2 marks an
 * explicit size, bit 4 draws a border and bit 8 marks a fixed crop.
 */
public final class TextBlock extends Component implements MessageHandler, Dispatchable {
    private String imageName;
    private String url;
    private int cropX;
    private int cropY;
    /**
     * -1 for width or height means the whole image in that direction.
     */
    private int cropWidth = -1;
    private int cropHeight = -1;
    /**
     * Starts with only bit 1 set.
     */
    private int flags = 1;
    /**
     * Sprite transform passed to drawImage for the main image only; the fallback is drawn
     * untransformed.
     */
    private int transform = 0;
    /**
     * Static, so one value for all blocks; added to getHeight while bit 1 is set.
     */
    static int outlineWidth;

    public TextBlock(ItemText itemText, Theme theme, String imageName, String url, int cropX, int cropY, int cropWidth, int cropHeight, int width, int height) {
        super(itemText);
        this.url = url;
        this.theme = theme;
        this.imageName = imageName;
        // In fast mode the image size is read first and a positive crop or explicit size then
        // overrides it; otherwise the image is loaded only when neither gives a size.
        if (canvas.isFastMode()) {
            this.loadImage();
            this.setCrop(cropX, cropY, cropWidth, cropHeight);
            this.setSize(width, height);
        } else {
            this.setCrop(cropX, cropY, cropWidth, cropHeight);
            this.setSize(width, height);
            if (!this.isFixedSize() && !this.isScalable()) {
                this.loadImage();
            }
        }
    }

    private boolean isFixedSize() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    private boolean isScalable() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(boolean on, int flag) {
        if (on) {
            this.flags |= flag;
        } else {
            this.flags = this.flags & ~flag;
        }
    }

    public final void setFocusable(boolean focusable) {
        this.setFlag(false, 1);
    }

    private void loadImage() {
        Image image;
        if ((image = imageCache.get(this.imageName, this)) == null) {
            // A missing image yields the cache's fallback, whose dimensions become the block size.
            image = imageCache.getFallback();
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    private void setCrop(int x, int y, int width, int height) {
        // Negative offsets become 0.
        this.cropX = x < 0 ? 0 : x;
        this.cropY = y < 0 ? 0 : y;
        this.cropWidth = width;
        this.cropHeight = height;
        // Bit 8 is set only when both crop sizes are positive, and cleared otherwise.
        this.setFlag(this.cropWidth > 0 && this.cropHeight > 0, 8);
        // Without an explicit size, each positive crop dimension becomes the block's dimension.
        if (!this.isScalable()) {
            this.height = height > 0 ? height : this.height;
            this.width = width > 0 ? width : this.width;
        }
    }

    private void setSize(int width, int height) {
        // A non-positive width or height leaves the size and bit 2 unchanged.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.width = width;
        this.height = height;
        this.setFlag(true, 2);
    }

    public final void setMarked(boolean marked) {
        // TRANS_MIRROR flips the image horizontally when drawn.
        this.transform = marked ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    }

    public final void setBordered(boolean bordered) {
        this.setFlag(bordered, 4);
    }

    @Override
    public final void paint(Graphics graphics, int x, int y, byte state, ClipRect clipRect) {
        Image image;
        if ((image = imageCache.get(this.imageName, this)) != null) {
            int w = this.cropWidth <= 0 ? image.getWidth() : this.cropWidth;
            int h = this.cropHeight <= 0 ? image.getHeight() : this.cropHeight;
            // A crop running past the image edge is trimmed; one starting beyond the edge leaves w
            // or h at 0 or less, and nothing is drawn.
            if (w + this.cropX > image.getWidth()) {
                w = image.getWidth() - this.cropX;
            }
            if (h + this.cropY > image.getHeight()) {
                h = image.getHeight() - this.cropY;
            }
            int srcX = this.cropX;
            int srcY = this.cropY;
            // Example: a 40 by 40 block and a 60 by 30 image with no crop give drawX x-10 and
            // drawY y+5; the width check below then sets drawX to x, srcX to 10 and w to 40.
            int drawX = x + (this.width - w) / 2;
            int drawY = y + (this.height - h) / 2;
            // an image larger than the block is cut to its middle part
            if (w > this.width) {
                drawX = x;
                srcX = this.cropX + (w - this.width) / 2;
                w = this.width;
            }
            if (h > this.height) {
                drawY = y;
                srcY = this.cropY + (h - this.height) / 2;
                h = this.height;
            }
            if (w > 0 && h > 0) {
                Widget.drawImage(graphics, image, srcX, srcY, w, h, this.transform, drawX, drawY);
            }
            // Bit 4 adds a one-pixel border in theme colour 29.
            if ((this.flags & 4) != 0) {
                graphics.setColor(this.theme.getColor(29));
                graphics.drawRect(x, y, this.width - 1, this.height - 1);
            }
        } else {
            // Fallback: centred and cut the same way, with no crop, transform or border.
            image = imageCache.getFallback();
            int srcX = 0;
            int srcY = 0;
            int w = image.getWidth();
            int h = image.getHeight();
            if (w > this.width) {
                srcX = (w - this.width) / 2;
                w = this.width;
            }
            if (h > this.height) {
                srcY = (h - this.height) / 2;
                h = this.height;
            }
            Widget.drawImage(graphics, image, srcX, srcY, w, h, Sprite.TRANS_NONE, x + (this.width - w) / 2, y + (this.height - h) / 2);
        }
        // Any non-zero state adds two nested outlines in theme colour 11.
        if (state != 0) {
            graphics.setColor(this.theme.getColor(11));
            graphics.drawRect(x, y, this.width - 1, this.height);
            graphics.drawRect(x + 1, y + 1, this.width - 2 - 1, this.height - 2);
        }
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public final void onMessage(int source, String message, Object object) {
        // Blocks sized by a crop or explicit size ignore late images; others take the crop size or
        // the image size and report which dimensions changed. The source and message are not used.
        if (!this.isFixedSize() && !this.isScalable()) {
            Image image = (Image)object;
            int oldWidth = this.width;
            int oldHeight = this.height;
            this.height = this.cropHeight <= 0 ? image.getHeight() : this.cropHeight;
            this.width = this.cropWidth <= 0 ? image.getWidth() : this.cropWidth;
            this.updateLayout(oldWidth != this.width, oldHeight != this.height);
        }
    }

    @Override
    public final boolean isSelectable() {
        if (this.url != null) {
            return true;
        }
        return false;
    }

    @Override
    public final int handleKey(int key) {
        return key;
    }

    @Override
    public final int getType() {
        return 1;
    }

    @Override
    public final boolean activate() {
        this.notifyParent(this);
        return false;
    }

    @Override
    public final int getHeight() {
        // Example: height 20 and outlineWidth 3 give 23 while bit 1 is set, and 20 after
        // setFocusable.
        return this.height + (this.flags & 1) * TextBlock.outlineWidth;
    }

    @Override
    protected final boolean hitTest(int x, int y) {
        // Hits count only with a url, edges included.
        if (this.url != null && x >= 0 && x <= this.width && y >= 0 && y <= this.height) {
            return true;
        }
        return false;
    }

    public final void setText(String name) {
        // Sets the image name, not the url.
        this.imageName = name;
    }

    @Override
    public final Object invoke(Context context, String name, int id, Expression[] args) {
        // Only one method id is handled: it sets imageName to the first argument's string value,
        // which paint uses on its next call, without resizing the block. Any other id throws.
        switch (id) {
            case 590631156: {
                this.imageName = context.eval(args[0]).toString();
                return Undefined.VALUE;
            }
        }
        throw new IllegalArgumentException();
    }
}
