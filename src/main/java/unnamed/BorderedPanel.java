/*
 * Draws a framed box around a ListBase that holds one Message. The frame is three nested coloured
 * rectangles when either nine-slice image of the theme is missing, and otherwise a nine-slice
 * image. The constructor fixes the content width from the text width, maxWidth and the screen
 * width, then sets the panel size to content plus frame plus a one-pixel margin on each side.
 * onChildChanged and resizeTo keep that size in step when the content changes. While theme is null
 * the panel is detached, and paint, resizeTo and getInnerX return early.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderedPanel extends Item implements MethodInvoker {
	private ListBase content;
	private String caption;
	
	/**
	 * Creates a 0×1 panel with no content and without setting a theme.
	 */
	public BorderedPanel() {
		super(0, 1);
	}
	

	public BorderedPanel(Theme style, String message, int maxWidth,
							int screenWidth) {
		theme = style;
		Message m = new Message(0, message, style);
		int contentWidth = m.getTextWidth();
		int borderXWidth;
		int borderYHeight;
		if(style.cursorImage == null || style.iconImage == null) {
			// Without images the frame is three one-pixel rings on each side, 3+3.
			borderYHeight = borderXWidth = 6;
		} else {
			borderXWidth = Math.max(style.cursorImage.getLeftWidth()
								+ style.cursorImage.getRightWidth(),
					style.iconImage.getLeftWidth()
							+ style.iconImage.getRightWidth());
			borderYHeight = Math.max(style.cursorImage.getTopHeight()
								+ style.cursorImage.getBottomHeight(),
					style.iconImage.getTopHeight()
							+ style.iconImage.getBottomHeight());
		}
		// Adds the one-pixel margin on each side that paint skips with px+1 and width-2.
		borderXWidth += 2;
		borderYHeight += 2;
		// Widens the text to fill maxWidth, or else narrows it to the screen. Example: maxWidth
		// 100, frame 8 and text 50 give 92; screen 120 and text 200 with a smaller maxWidth give
		// 112.
		if(maxWidth - borderXWidth > contentWidth) {
			contentWidth = maxWidth - borderXWidth;
		}else if(screenWidth - borderXWidth < contentWidth) {
			contentWidth = screenWidth - borderXWidth;
		}
		content = new ListBase(style, contentWidth, (byte) 2);
		m.attach(content);
		content.setParent(this);
		int testWidth = content.measureWidth();
		// Wrapping can leave the laid-out content narrower than intended, so it is widened back to
		// maxWidth minus the frame.
		if(testWidth < maxWidth - borderXWidth) {
			contentWidth = maxWidth - borderXWidth;
			content.setWidth(contentWidth);
		}
		this.height = content.getHeight() + borderYHeight;
		this.width = contentWidth + borderXWidth;
	}

	public final void paint(Graphics g, int px, int py, byte flags, ClipRect parentClip) {
		if(theme == null) {
			return;
		}
		// Any non-zero flag counts as selected.
		boolean selected = flags != 0;
		px += 1;
		py += 1;
		int vw = width - 2;
		int vh = height - 2;
		if(theme.cursorImage == null || theme.iconImage == null) {
			int ow = selected ? theme.focusedOuterBorderColor : theme.outerBorderColor;
			int iw = selected ? theme.focusedInnerBorderColor : theme.innerBorderColor;
			int mc = selected ? theme.focusedMiddleBorderColor : theme.middleBorderColor;
			g.setColor(selected ? theme.focusedFillColor : theme.fillColor);
			g.fillRect(px, py, vw, vh);
			g.setColor(ow);
			g.drawRect(px, py, vw - 1, vh - 1);
			// Unselected draws two rings (outer, middle); selected draws three (outer, inner,
			// middle).
			g.setColor(selected ? iw : mc);
			g.drawRect(px + 1, py + 1, vw - 2 - 1, vh - 2 - 1);
			if(selected) {
				g.setColor(mc);
				g.drawRect(px + 2, py + 2, vw - 4 - 1, vh - 4 - 1);
			}
			// The offset of 3 skips the three ring widths.
			content.paint(g, px + 3, py + 3, (byte)0, parentClip);
		} else {
			// Selected uses iconImage and unselected uses cursorImage; the content sits inside
			// that image's left and top edges.
			NineSliceImage img = selected ? theme.iconImage : theme.cursorImage;
			img.draw(g, px, py, vw, vh);
			content.paint(g, px + img.getLeftWidth(), py + img.getTopHeight(), (byte)0, parentClip);
		}
	}
	
	public final boolean isDetached() {
		return theme == null;
	}
	
	public final void setCaption(String s) {
		caption = s;
	}
	
	public final String getCaption() {
		return caption;
	}
	
	public final boolean isAttached() {
		return theme != null;
	}
	
	public final int resolveIndex(int k) {
		return k;
	}

	public final int getType() {
		return 2;
	}

	/**
	 * Releases the screen's pressed state, then marks this panel active.
	 */
	public final void activate() {
		getScreen().releasePressed();
		setActive(this);
	}
	
	private int[] values;
	
	public final void setValues(int[] vals) {
		values = vals;
	}
	
	public final int[] getValues() {
		return values;
	}

	/**
	 * Ignores every child but the content. Only the height is recomputed, using the same frame
	 * formula as the constructor; the width stays as it is.
	 */
	protected final void onChildChanged(Item subItem, boolean sizeChanged, boolean recursive) {
		if(subItem != content) {
			return;
		}
		int borderYHeight;
		if(theme.cursorImage == null || theme.iconImage == null) {
			borderYHeight = 6;
		} else {
			borderYHeight = Math.max(theme.cursorImage.getTopHeight()
								+ theme.cursorImage.getBottomHeight(),
					theme.iconImage.getTopHeight()
							+ theme.iconImage.getBottomHeight());
		}
		borderYHeight += 2;
		this.height = content.getHeight() + borderYHeight;
		relayout(false, true);
	}

	/**
	 * Only shrinks. The frame size is kept from the current width and height minus the content
	 * size, and a new ListBase of the remaining width is built. The message is cleared and
	 * reattached to it. Nothing happens if no width would remain.
	 */
	public final void resizeTo(int newWidth) {
		if(theme == null) {
			return;
		}
		if(width <= newWidth) {
			return;
		}
		int frameWidth = width - content.getWidth();
		int frameHeight = height - content.getHeight();
		int availableWidth = newWidth - frameWidth;
		if(availableWidth <= 0) {
			return;
		}
		ListBase newContent = new ListBase(theme, availableWidth, (byte) 2);
		Item item = content.getLabel();
		if(item != null) {
			LabelItem label = (LabelItem)item;
			Message message = label.message;
			message.clear();
			message.attach(newContent);
		}
		content = newContent;
		content.setParent(this);
		
		width = newContent.getWidth() + frameWidth;
		height = newContent.getHeight() + frameHeight;
	}

	public final int getInnerX() {
		if(theme == null) {
			return 0;
		}
		// Left frame only: the one-pixel margin and the rings or image part that paint puts left
		// of the content (the unselected image).
		int frameLeft = 1 + (theme.cursorImage == null || theme.iconImage == null
				? 3 : theme.cursorImage.getLeftWidth());
		Item item = content.getLabel();
		if(item != null) {
			LabelItem label = (LabelItem)item;
			Message message = label.message;
			return message.getTextX() + frameLeft;
		}
		// Without a label the full width is returned instead of an offset.
		return getWidth();
	}

	public final int getOriginX() {
		return 0;
	}

	public final int getBoxHeight() {
		return height;
	}

	protected final boolean containsPoint(int px, int py) {
		return this.containsPointInBounds(px, py);
	}

	/**
	 * Every method name gives NullValue.INSTANCE.
	 */
	public final Object invoke(DataSource ds, String methodName, Expression[] args) {
		return NullValue.INSTANCE;
	}
}
