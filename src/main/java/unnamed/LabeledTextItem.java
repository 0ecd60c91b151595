/*
 * Draws a focusable row: a skinned box, or a three-rectangle bevel when the theme has no skins,
 * around a body widget with optional icons on either side. The body is a LabelView holding an
 * ItemText, or a ChatEntry when a font key is given. The constructor sizes the body and adds the
 * frame and icon widths. When the item is scrollable, update advances scrollOffset while the
 * SCROLLING bit is set, and paint clips the body and shifts it by that offset. setWidth and
 * onChildChanged recompute the height as the larger of the body and icon heights, plus the
 * vertical border plus 2. An item with no theme, as made by the no-argument constructor, paints
 * nothing and is not selectable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabeledTextItem extends Widget implements Animatable, Dispatchable {
	
	/**
	 * Entries 0 and 1 are the left and right icons drawn when unfocused, and 2 and 3 are drawn
	 * when focused. paint reads index 3 when focused, so a non-null array needs four slots.
	 */
	private Widget icons[];
	/**
	 * scrollStep starts at -1 and update negates it at each end. scrollOffset is how far the body
	 * is shifted left.
	 */
	private short scrollStep = -1, scrollOffset = 0;
	private long lastScrollTime;
	private Widget body;
	/**
	 * The height of the tallest icon, so the row is never shorter than its icons.
	 */
	private int minHeight;
	private byte flags;
	static final byte SCROLLABLE = 1;
	static final byte SCROLLING = 2;
	private String text;
	private int[] keys;

	public LabeledTextItem() {
		super(0, 1);
	}

	public LabeledTextItem(Theme theme, String label, int minWidth, int maxWidth) {
		this(theme, label, minWidth, maxWidth, false, null, null);
	}

	public LabeledTextItem(Theme theme, String label, int minWidth, int maxWidth, boolean scrollable, Widget[] icons, String fontKey) {
		
		// Takes the larger of the two, so a max below min still gives a usable upper bound.
		int widest = Math.max(minWidth, maxWidth);
		this.theme = theme;

		this.flags = (byte) (scrollable ? SCROLLABLE : 0);
		this.icons = icons;

		ItemText item = null;
		ChatEntry pane = null;
		int iconHeight, iconWidth, leftIcon, rightIcon;
		// Only the unfocused pair is counted toward the width.
		leftIcon = (icons != null && icons[0] != null) ? icons[0].getWidth() : 0;
		rightIcon = (icons != null && icons[1] != null) ? icons[1].getWidth() : 0;
		// space taken by the frame and the icons around the body
		iconWidth = 2 + Theme.getHorizontalBorder(theme.normalSkin, theme.focusedSkin) + leftIcon + rightIcon;
		iconHeight = 2 + Theme.getVerticalBorder(theme.normalSkin, theme.focusedSkin);
		if (icons != null) {
			for (int i = 0; i < icons.length; i++) {
				// TextBlock icons are made non-focusable so that focus stays on this item.
				if (icons[i] instanceof TextBlock) {
					((TextBlock) icons[i]).setFocusable(false);
				}
				minHeight = Math.max(minHeight,
						icons[i] != null ? icons[i].getHeight() : 0);
			}
		}
		// The ChatEntry body is centred unless the label already starts with an alignment tag.
		if (fontKey != null) {
				if (!label.startsWith("<left>") && !label.startsWith("<center>")
						&& !label.startsWith("<right>")) {
					label = "<center>" + label;
				}
			// A scrollable body gets -1 in place of a width. Any other body gets at least 10
			// pixels.
			int maxWidth2 = (scrollable ? -1 : Math.max(widest - iconWidth,
					10));
			pane = new ChatEntry(theme, maxWidth2, fontKey, label, (byte) 2, null, false);
		} else {
			item = new ItemText(0, label, theme);
		}
		
		int strW = (item != null) ? item.getTotalWidth() : pane.getWidth();
		// The visible width is fixed while the body keeps its full text width plus 6. A wider body
		// is clipped and scrolled in paint.
		if (scrollable) {
			this.width = widest - iconWidth;
			if (item != null)
			{
				this.body = new LabelView(theme, strW + 6, (byte) 2, null,
						-1, false);
				((LabelView) this.body).setMargins(3, 3, 0, 0);
				item.attachTo((LabelView) this.body);
			}
			else
				this.body = pane;
		} else if (item != null) {
			// Clamps the text width into the space left by the frame and icons. With min 60, max
			// 100 and iconWidth 10: strW 30 gives 50, strW 120 gives 90, and strW 70 stays 70.
			if (minWidth - iconWidth > strW) {
				this.width = minWidth - iconWidth;
			} else if (widest - iconWidth < strW) {
				this.width = widest - iconWidth;
			} else {
				this.width = strW;
			}
			// Never narrower than two spaces.
			this.width = Math.max(this.width, Widget.font.stringWidth(" ") << 1);
			LabelView lv = new LabelView(theme, this.width, (byte) 2);
			item.attachTo(lv);
			// If layout leaves the content narrower than the minimum, the body is widened to it.
			if (lv.getContentWidth() < minWidth - iconWidth) {
				this.width = minWidth - iconWidth;
				lv.applyWidth(this.width);
			}
			this.body = lv;
		} else {
			this.body = pane;
			this.width = pane.getWidth();
		}
		this.body.setParent(this);
		// Frame and icon space is added on after the body is sized.
		this.height = (Math.max(this.body.getHeight(), minHeight) + iconHeight);
		this.width += iconWidth;
	}
	
	/**
	 * Mirrors the constructor's iconWidth sum, so the result is the width the body may occupy.
	 */
	private int getAvailableWidth() {
		int availableWidth = getWidth() - Theme.getHorizontalBorder(theme.normalSkin, theme.focusedSkin) - 2;
		if (icons != null) {
			if (icons[0] != null) {
				availableWidth -= icons[0].getWidth();
			}
			if (icons[1] != null) {
				availableWidth -= icons[1].getWidth();
			}
		}
		return availableWidth;
	}

	/**
	 * Reads only SCROLLABLE. The SCROLLING bit is checked inside update.
	 */
	private boolean isScrolling() {
		if ((flags & SCROLLABLE) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns 2 when not scrollable, 0 when under 30 ms have passed since the last tick, and 1
	 * after a tick. With body 120 and available 80, the offset goes 0 down to -5, flips, climbs to
	 * 46 (past 40+5), then flips back. paint clamps it to 0..40, so the overshoot becomes a pause
	 * at each end.
	 */
	public final int update() {
		if (!isScrolling()) {
			return 2;
		}
		long now = System.currentTimeMillis();
		if (now - lastScrollTime > 30L) {
			if ((flags & SCROLLING) != 0) {
				int requiredWidth = body.getWidth();
				int availableWidth = getAvailableWidth();
				if (requiredWidth > availableWidth) {
					scrollOffset += scrollStep;
					if ((scrollOffset > ((requiredWidth - availableWidth) + 5) && scrollStep > 0)
							|| scrollOffset <= -5) {
						scrollStep = (short) -scrollStep;
					}
				}
			} else if (scrollOffset == 0) {
				scrollStep = -1;
			} else {
				scrollOffset += (scrollOffset > 0 ? -1 : 0);
			}
			lastScrollTime = now;
			return 1;
		}
		return 0;
	}

	public final void reset() {
		scrollOffset = 0;
		scrollStep = -1;
	}

	/**
	 * Sets the bit that lets update advance the scroll.
	 */
	public final void highlight() {
		flags |= SCROLLING;
	}

	public final void unhighlight() {
		flags &= ~SCROLLING;
	}

	public final boolean isDetached() {
		return theme == null;
	}

	public final boolean isSelectable() {
		return theme != null;
	}

	public final void paint(Graphics g, int paintX, int paintY, byte style, ClipRect clip) {
		if (this.theme == null) {
			return;
		}
		
		// Any non-zero style is drawn as focused.
		boolean isFocused = (style != 0);

		int width = this.width;
		int height = this.height;
		int right = paintX + width - 1;
		int left = paintX + 1;
		int top = paintY + 1;
		int innerWidth = width - 2;
		int innerHeight = height - 2;
		// With both skins present, the chosen skin's borders inset the content. Otherwise the
		// bevel uses colours 1–4 (focused 5–8) and a fixed inset of 3.
		if (theme.normalSkin != null && theme.focusedSkin != null) {
			ColorSet bc = isFocused ? theme.focusedSkin : theme.normalSkin;
			bc.draw(g, left, top, innerWidth, innerHeight);
			left += bc.getBorderLeft();
			top += bc.getBorderTop();
			right -= bc.getBorderRight();
		} else {
			final int outer = isFocused ? theme.getColor(5) : theme.getColor(1);
			final int middle = isFocused ? theme.getColor(6) : theme.getColor(2);
			final int inner = isFocused ? theme.getColor(7) : theme.getColor(3);
	
			g.setColor(isFocused ? theme.getColor(8) : theme.getColor(4));
			g.fillRect(left, top, innerWidth, innerHeight);
			g.setColor(outer);
			g.drawRect(left, top, innerWidth - 1, innerHeight - 1);
	
			g.setColor(isFocused ? middle : inner);
			g.drawRect(left + 1, top + 1, innerWidth - 2 - 1, innerHeight - 2 - 1);
			if (isFocused) {
				g.setColor(inner);
				g.drawRect(left + 2, top + 2, innerWidth - 4 - 1, innerHeight - 4 - 1);
			}
			left += 3;
			top += 3;
			right -= 3;
		}
			// Moves the body's start past the left icon. The icon is later drawn just left of this
			// point.
			if (icons != null) {
				if (icons[0] != null) {
					left += icons[0].getWidth();
				}
			}
		ClipRect containerClip = clip;
		ClipRect newClip = null;
		int scrollOffset = 0;
		if (isScrolling()) {
			int requiredWidth = body.getWidth();
			int availableWidth = getAvailableWidth();
			// A body narrower than the space is aligned with a negative offset. With available 80
			// and required 50, alignment 2 gives -15 (centred) and alignment 1 gives -30 (right).
			if (requiredWidth < availableWidth) {
				int textAlignment;
				if (body instanceof LabelView) {
					textAlignment = ((LabelView) body).getLineAlignment(0);
				} else {
					textAlignment = ((ChatEntry) body).getAlignment();
				}
				if (textAlignment == 2) {

					scrollOffset = -(availableWidth - requiredWidth) / 2;

				} else if (textAlignment == 1) {
					scrollOffset = -(availableWidth - requiredWidth);
				}
			} else {
				// A wider body is shifted by the clamped offset and clipped to the area between
				// the icons.
				scrollOffset = Math.min(Math.max(this.scrollOffset, 0),
						requiredWidth - availableWidth);
				newClip = clip.intersect(left, top, availableWidth - 1, this.height);

				newClip.applyClip(g);
				containerClip = newClip;
			}
		}
		int bodyHeight = body.getHeight();
		int rowHeight = Math.max(minHeight, bodyHeight);
		// Centres the body vertically within a row as tall as the tallest icon.
		body.paint(g, left - scrollOffset, top + (rowHeight - bodyHeight) / 2,
				(byte) 0, containerClip);

		if (newClip != null) {
			// Releases the temporary clip and restores the caller's clip, so the icons are not cut
			// by the body area.
			ClipRect.recycle(newClip);
			clip.applyClip(g);
		}
		if (icons != null) {
			// focused state uses the second pair of icons
			int iconIndex = style == 0 ? 0 : 2;
			if (icons[iconIndex] != null) {
				icons[iconIndex].paint(g,
						left - icons[iconIndex].getWidth(),
						top + (rowHeight - icons[iconIndex].getHeight()) / 2,
						(byte) 0, clip);
			}
			if (icons[iconIndex + 1] != null) {
				icons[iconIndex + 1].paint(g,
						right - icons[iconIndex + 1].getWidth(),
						top + (rowHeight - icons[iconIndex + 1].getHeight()) / 2,
						(byte) 0, clip);
			}
		}
	}

	public final void setUrl(String text) {
		// An empty string is stored as null.
		this.text = text == null || text.length() <= 0 ? null : text;
	}

	public final String getUrl() {
		return this.text;
	}

	public final int adjustWidth(int borderWidth) {
		return borderWidth;
	}

	public final int getBorderWidth() {
		return 2;
	}

	public final boolean activate() {
		notifyParent(this);
		return false;
	}

	public final void setKeys(int keys[]) {
		this.keys = keys;
	}

	public final int[] getKeys() {
		return this.keys;
	}

	/**
	 * Reacts only to the body. It lays out a scrollable LabelView again and recomputes the height,
	 * leaving the width unchanged.
	 */
	protected final void onChildChanged(Widget child, boolean dimensionChanged, boolean sizeChanged) {
		if (child == this.body) {

			int dimension = 2 + Theme.getVerticalBorder(theme.normalSkin, theme.focusedSkin);

			if (isScrolling() && body instanceof LabelView) {
				((LabelView) body).layout();
			}
			height = Math.max(body.getHeight(), minHeight) + dimension;
			updateLayout(false, true);
		}
	}

	public final void setWidth(int width) {
		if (theme == null) {
			return;
		}
		if (this.width == width) {
			return;
		}
		// A scrolling item keeps its body as is and only records the new width.
		if (isScrolling())
		{

				this.width = width;
				return;
		}
		// The width taken by the frame and icons. Requests that leave the body no positive width
		// are ignored.
		int reserved = this.width - body.getWidth();
		int borderWidth = 2 + Theme.getVerticalBorder(theme.normalSkin, theme.focusedSkin);
		if (width - reserved <= 0) {
			return;
		}
		if (body instanceof LabelView) {
			body = LabelView.resize((LabelView) body, width - reserved,
					(byte) 2);
		} else {
			body.setWidth(width - reserved);
		}
		this.width = body.getWidth() + reserved;
		height = Math.max(body.getHeight(), minHeight) + borderWidth;
	}

	public final int getPreferredWidth() {
		if (theme == null) {
			return 0;
		}
		// A scrollable item asks for a fifth of the screen width, whatever its text length.
		if (isScrolling()) {
			return ChatEntry.getScreenWidth() / 5;
		}
		int iconWidth = width - body.getWidth();
		if (body instanceof LabelView) {
			return iconWidth + ((LabelView) body).getPreferredWidth();
		}
		return iconWidth + body.getPreferredWidth();
	}

	public final int getType() {
		return 2;
	}

	public final int getBaselineOffset() {
		return 0;
	}

	public final int getHeight() {
		return height;
	}

	protected final boolean hitTest(int x, int y) {
		if (!contains(x, y)) {
			return false;
		}
		return true;
	}

	/**
	 * Supports no script calls and always returns Undefined.VALUE.
	 */
	public final Object invoke(Context context, String name, int op, Expression args[]) {
		return Undefined.VALUE;
	}
}
