package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Flags: bit 1 adds outlineWidth to the height and is cleared by setFocusable, bit 2 marks an
 * explicit size, bit 4 draws a border and bit 8 marks a fixed crop.
 */
public final class TextBlock extends Component implements MessageHandler, Dispatchable {
    private String imageName;
    private String label;
    private int cropX;
    private int cropY;
    private int cropWidth = -1;
    private int cropHeight = -1;
    private int flags = 1;
    private int transform = 0;
    static int outlineWidth;

    public TextBlock(ItemText itemText, Theme theme, String string, String string2, int n, int n2, int n3, int n4, int n5, int n6) {
        super(itemText);
        this.label = string2;
        this.theme = theme;
        this.imageName = string;
        // In fast mode the image is loaded first, so crop and explicit size then override its
        // dimensions. Otherwise it is loaded only when neither of them fixes the size.
        if (canvas.isFastMode()) {
            this.loadImage();
            this.setCrop(n, n2, n3, n4);
            this.setSize(n5, n6);
        } else {
            this.setCrop(n, n2, n3, n4);
            this.setSize(n5, n6);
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

    private void setFlag(boolean bl, int n) {
        if (bl) {
            this.flags |= n;
        } else {
            this.flags = this.flags & ~n;
        }
    }

    public final void setFocusable(boolean bl) {
        this.setFlag(false, 1);
    }

    private void loadImage() {
        Image image;
        if ((image = imageCache.get(this.imageName, this)) == null) {
            image = imageCache.getFallback();
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    private void setCrop(int n, int n2, int n3, int n4) {
        // Negative origins clamp to 0. A crop width or height of zero or less means the whole
        // image in that direction.
        this.cropX = n < 0 ? 0 : n;
        this.cropY = n2 < 0 ? 0 : n2;
        this.cropWidth = n3;
        this.cropHeight = n4;
        this.setFlag(this.cropWidth > 0 && this.cropHeight > 0, 8);
        // Once an explicit size is set, the crop does not change width or height.
        if (!this.isScalable()) {
            this.height = n4 > 0 ? n4 : this.height;
            this.width = n3 > 0 ? n3 : this.width;
        }
    }

    private void setSize(int n, int n2) {
        // Sizes of zero or less are ignored and leave the scalable flag as it was.
        if (n <= 0 || n2 <= 0) {
            return;
        }
        this.width = n;
        this.height = n2;
        this.setFlag(true, 2);
    }

    public final void setMarked(boolean bl) {
        this.transform = bl ? 2 : 0;
    }

    public final void setWrapping(boolean bl) {
        this.setFlag(bl, 4);
    }

    @Override
    public final void paint(Graphics graphics, int n, int n2, byte by, ClipRect clipRect) {
        Image image;
        if ((image = imageCache.get(this.imageName, this)) != null) {
            // The crop is cut to the image bounds, then centred in the block.
            int n3 = this.cropWidth <= 0 ? image.getWidth() : this.cropWidth;
            int n4 = this.cropHeight <= 0 ? image.getHeight() : this.cropHeight;
            if (n3 + this.cropX > image.getWidth()) {
                n3 = image.getWidth() - this.cropX;
            }
            if (n4 + this.cropY > image.getHeight()) {
                n4 = image.getHeight() - this.cropY;
            }
            int n5 = this.cropX;
            int n6 = this.cropY;
            int n7 = n + (this.width - n3) / 2;
            int n8 = n2 + (this.height - n4) / 2;
            // an image larger than the block is cut to its middle part
            if (n3 > this.width) {
                n7 = n;
                // For example, a crop 40 wide in a block 30 wide starts 5 pixels further in and
                // shows 30.
                n5 = this.cropX + (n3 - this.width) / 2;
                n3 = this.width;
            }
            if (n4 > this.height) {
                n8 = n2;
                n6 = this.cropY + (n4 - this.height) / 2;
                n4 = this.height;
            }
            if (n3 > 0 && n4 > 0) {
                Widget.drawImage(graphics, image, n5, n6, n3, n4, this.transform, n7, n8);
            }
            if ((this.flags & 4) != 0) {
                graphics.setColor(this.theme.getColor(29));
                graphics.drawRect(n, n2, this.width - 1, this.height - 1);
            }
        } else {
            // Without the image, a placeholder is drawn centred and cut to the block the same way.
            image = imageCache.getFallback();
            int n9 = 0;
            int n10 = 0;
            int n11 = image.getWidth();
            int n12 = image.getHeight();
            if (n11 > this.width) {
                n9 = (n11 - this.width) / 2;
                n11 = this.width;
            }
            if (n12 > this.height) {
                n10 = (n12 - this.height) / 2;
                n12 = this.height;
            }
            Widget.drawImage(graphics, image, n9, n10, n11, n12, 0, n + (this.width - n11) / 2, n2 + (this.height - n12) / 2);
        }
        if (by != 0) {
            graphics.setColor(this.theme.getColor(11));
            graphics.drawRect(n, n2, this.width - 1, this.height);
            graphics.drawRect(n + 1, n2 + 1, this.width - 2 - 1, this.height - 2);
        }
    }

    public final String getUrl() {
        return this.label;
    }

    @Override
    public final void onMessage(int n, String string, Object object) {
        // Adopts the delivered image's size only when neither crop nor explicit size fixes it,
        // then reports which dimensions changed.
        if (!this.isFixedSize() && !this.isScalable()) {
            Image image = (Image)object;
            int n2 = this.width;
            int n3 = this.height;
            this.height = this.cropHeight <= 0 ? image.getHeight() : this.cropHeight;
            this.width = this.cropWidth <= 0 ? image.getWidth() : this.cropWidth;
            this.updateLayout(n2 != this.width, n3 != this.height);
        }
    }

    @Override
    public final boolean isSelectable() {
        if (this.label != null) {
            return true;
        }
        return false;
    }

    @Override
    public final int handleKey(int n) {
        return n;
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
        // Bit 1 is the lowest bit, so this adds either 0 or outlineWidth.
        return this.height + (this.flags & 1) * TextBlock.outlineWidth;
    }

    @Override
    protected final boolean hitTest(int n, int n2) {
        if (this.label != null && n >= 0 && n <= this.width && n2 >= 0 && n2 <= this.height) {
            return true;
        }
        return false;
    }

    public final void setText(String string) {
        // Sets the image name, not the url.
        this.imageName = string;
    }

    @Override
    public final Object invoke(Context context, String string, int n, Expression[] expressionArray) {
        // The one known method id sets the image name from the string form of its first argument.
        // Any other id throws IllegalArgumentException.
        switch (n) {
            case 590631156: {
                String string2 = context.eval(expressionArray[0]).toString();
                this.imageName = string2;
                return Undefined.VALUE;
            }
        }
        throw new IllegalArgumentException();
    }
}
