/*
 * Shows one image, or a section of it, in a box whose size comes from an explicit size, a source
 * rectangle or the image's own dimensions. Painting centers the section in the box and crops it
 * around its center when it is too large; the default image is drawn while the real one is
 * unavailable. When the image arrives later, onImageLoaded may resize the widget and notify the
 * parent. Activation runs a "script:" source through the screen's script handler, or otherwise
 * dispatches the widget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends BaseWidget implements Scriptable, ImageObserver {
	
	/**
	 * Extra pixels that getHeight adds below the image. The value is derived from the small font's
	 * metrics, or is 1 when the font reports no baseline.
	 */
	private static int baselineOffset;
	private int srcX;
	private int srcY;
	private int srcWidth;
	private int srcHeight;
	private boolean sizeFixed;
	private boolean bordered;
	private boolean hasSrcRect;
	private int alignment;
	private String scriptSource;
	private String imageId;
	
	static {
		if(smallFont.getBaselinePosition() > 0) {
			baselineOffset = smallFont.getHeight() - smallFont.getBaselinePosition() - 1;
		} else {
			baselineOffset = 1;
		}
	}
	
	public ImageWidget(TextStyle style, String imageId, String scriptSource, int srcX, int srcY, int srcWidth, int srcHeight, int width, int height) {
		this.srcX = 0;
		this.srcY = 0;
		this.srcWidth = -1;
		this.srcHeight = -1;
		this.sizeFixed = false;
		this.bordered = false;
		this.hasSrcRect = false;
		this.alignment  = 0;
		this.scriptSource = scriptSource;
		this.style = style;
		this.imageId = imageId;
		
		// On an eager display the image's dimensions are taken first and then overridden by a
		// source rectangle or a fixed size. Otherwise the image is loaded here only when neither a
		// source rectangle nor a fixed size decides the size.
		if(display.isEager()) {
			this.loadImage();
			this.setSourceRect(srcX, srcY, srcWidth, srcHeight);
			this.setSize(width, height);
			return;
		}
		
		this.setSourceRect(srcX, srcY, srcWidth, srcHeight);
		this.setSize(width, height);
		
		if(!this.hasSrcRect && !this.sizeFixed) {
			this.loadImage();
		}
	}
	
	private void loadImage() {
		Image image;
		
		// The widget is passed as the observer, so a pending image may arrive later through
		// onImageLoaded. Until then the default image's dimensions are used.
		if((image = resources.getImage(this.imageId, this)) == null) {
			image = resources.getDefaultImage();
		}
		
		this.width = image.getWidth();
		this.height = image.getHeight();		
	}
	
	private void setSourceRect(int srcX, int srcY, int srcWidth, int srcHeight) {
		this.srcX = srcX < 0? 0: srcX;
		this.srcY = srcY < 0? 0: srcY;
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
		// A rectangle counts only when both sizes are positive; negative origins were clamped to 0
		// above.
		this.hasSrcRect = this.srcWidth > 0 && this.srcHeight > 0;
		
		if(!this.sizeFixed) {
			this.height = srcHeight > 0? srcHeight: this.height;
			this.width = srcWidth > 0? srcWidth: this.width;
		}

	}
	
	private void setSize(int width, int height) {    
		if(width > 0 && height > 0) {
			this.width = width;
			this.height = height;
			this.sizeFixed = true;
		}

	}
	
	public final void setMirrored(boolean mirror) {
		this.alignment = mirror? 2: 0;
	}

	public final void setBordered(boolean on) {
		this.bordered = on;
	}
	
	public final void paint(Graphics g, int x, int y, byte focus) {
		Image image;
		boolean focused = focus != 0;
		
		if((image = resources.getImage(this.imageId, this)) != null) {
			// A non-positive source size means the whole image, and the section is clipped to the
			// image edge. For example, a 40-wide image with srcX 30 and srcWidth 20 gives sw 10.
			int sw = this.srcWidth <= 0? image.getWidth(): this.srcWidth;
			int sh = this.srcHeight <= 0? image.getHeight(): this.srcHeight;
			
			if(sw + this.srcX > image.getWidth()) {
				sw = image.getWidth() - this.srcX;
			}
			
			if(sh + this.srcY > image.getHeight()) {
				sh = image.getHeight() - this.srcY;
			}

			int sx = this.srcX;
			int sy = this.srcY;
            
            // center the image; images larger than width x height are cropped around their center
            int dx = x + (width - sw) / 2, dy = y + (height - sh) / 2;
            
            if (sw > width) {
                dx = x;
                sx += (sw - width) / 2;
                sw = width;
            }

            if (sh > height) {
                dy = y;
                sy += (sh - height) / 2;
                sh = height;
            }

            // A source origin beyond the image edge leaves a non-positive size, and then nothing
            // is drawn.
            if (sw > 0 && sh > 0) {
                drawImageRegion(g, image, sx, sy, sw, sh, this.alignment, dx, dy);
            }
			
			if(this.bordered) {
				g.setColor(this.style.reserved);
				g.drawRect(x, y, this.width - 1, this.height - 1);
			}

		} else {
			Image error = resources.getDefaultImage();

			// determine location of error image
			int ex = 0, ey = 0, ew = error.getWidth(), eh = error.getHeight();

            if (ew > width) {
                ex = (ew - width) / 2;
                ew = width;
            }

            if (eh > height) {
                ey = (eh - height) / 2;
                eh = height;
            }

            drawImageRegion(g, error, ex, ey, ew, eh, 0, x + (width - ew) / 2, y + (height - eh) / 2);

		}

		if(focused) {
			g.setColor(this.style.buttonColor);
			g.drawRect(x, y, this.width - 1, this.height);
			g.drawRect(x + 1, y + 1, this.width - ((2)) - ((1)), this.height -  ((2)));
		}
		
		
		
	}
	
	public final String getScriptSource() {
		return this.scriptSource;
	}
	
	public final void onImageLoaded(Image loadedImage) {
		// Only a widget whose size was not set by a source rectangle or an explicit size follows
		// the loaded image. The parent is told only when the width changed.
		if(!this.hasSrcRect && !this.sizeFixed) {
			int oldWidth = this.width;
			this.height = this.srcHeight <= 0? loadedImage.getHeight(): this.srcHeight;
			this.width = this.srcWidth <= 0? loadedImage.getWidth(): this.srcWidth;
			if(oldWidth != this.width && this.parent != null) {
				this.parent.onChildChanged(this);
			}
		}

	}
	
	public final boolean isAttached() {
		return this.scriptSource != null;
	}
	
	public final int passThrough(int pipeline) {
		return pipeline;
	}
	
	public final int getType() {
		return 1;
	}
	
	public final void activate() {
		// Script errors are shown as a message instead of propagating. In every case the parent is
		// dismissed afterwards.
		if(this.scriptSource != null && this.scriptSource.startsWith("script:")) {
			try {
                ((SoftKeyScreen) getContainer()).getScriptHandler()
								.runWithThis(this, this.scriptSource.substring("script:".length()));
			} catch(Exception e) {
				display.showMessage(e.getMessage(), 0, null, null);
			}
		} else {
			dispatch(this);
		}
		
		if(this.parent != null) {
			this.parent.onDismiss();
		}

	}
	
	public final int getHeight() {
		return this.height + baselineOffset;
	}
	
	public final int getInnerWidth() {
		return this.getWidth2();
	}
	
	protected final boolean contains(int relX, int relY) {
		// Only widgets with a script source can be hit, and the edges count as inside.
		return this.scriptSource != null && relX >= 0 && relX <= this.width && relY >= 0 && relY <= this.height;
	}
	
	public final void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	public final Object callMethod(ScriptContext scriptContext, String methodName, Expression[] args) {
		// Only setImageID is supported. It stores the string form of the first argument, which
		// later paints use to fetch the image; the size is not recomputed.
		if("setImageID".equals(methodName)) {
			String value = scriptContext.resolve(args[0]).toString();
			this.setImageId(value);
			
			return null;
		} else {
			throw new IllegalArgumentException("No method " + methodName + " in class " + this.getClass().getName());
		}
	}
}
