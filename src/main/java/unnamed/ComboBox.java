/*
 * Drop-down selection widget in which items and values are parallel vectors, one LabelView and one
 * boxed integer per entry, and selectedIndex points into both. paint draws the closed box, the
 * arrow button and the selected label, and while expanded it also draws a popup list scrolled by
 * scrollOffset. The popup goes below the widget when the panel has room and above it otherwise.
 * handlePointer repeats the same popup geometry to map touches to items, and select keeps the
 * chosen item inside the visible window. activate opens the popup and saves the selection that
 * commandAction later reapplies.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
 * A widget that contains a list of text labels. Only one label may be
 * selected at once. If the list is too big to be displayed at once, a
 * scrollbar appears.
 */
public final class ComboBox extends Widget {
    private Vector items = new Vector();	// Vector<LabelView>
    private Vector values = new Vector();	// Vector<Integer>
    /**
     * Pixels of the popup list scrolled above its top edge; changed by select and by dragging in
     * handlePointer.
     */
    private int scrollOffset;
    private int selectedIndex = -1;
    private int pendingIndex = -1;
    private int viewHeight;	// maximum height of the hidden panel
    private int contentWidth;	// internal width of the widget
    private boolean expanded;
    private boolean autoClose;

    private int padding = 1;
    /**
     * Shared by every ComboBox: the press position and the last drag position that produced a
     * scroll step.
     */
    private static int pressX = 0;
    private static int pressY = 0;
    private static int dragY = 0;

    public ComboBox(Theme theme, boolean autoClose, int width, int viewHeight) {
	this.autoClose = autoClose;
	this.theme = theme;
	this.width = width;
	this.height = 0;
	this.viewHeight = viewHeight;
	// Width left for labels after the frame, the 19-pixel button and padding; width 100 with
	// padding 1 gives 100 - 2 - 3 - 19 - 6 - 2 = 68.
	this.contentWidth = this.width - 2 - 3 - 19 - 6 - (padding << 1);
    }

    public final void add(String label, int value) {
	LabelView view = new LabelView(theme, contentWidth, (byte) 0);
	new ItemText(0, label, theme, view);
	view.setParent(this);
	items.addElement(view);
	values.addElement(UMidlet.toInteger(value));
	// The first item added becomes the selection, so a non-empty box has a valid selectedIndex
	// from then on.
	if (selectedIndex < 0)
	    selectedIndex = 0;
    }

    public final int getHeight() {
	if (items.isEmpty()) {
	    // With no items, one font line takes the label's place; both branches add the same 2 + 3 *
	    // 2 pixels of frame.
	    return Widget.font.getHeight() + 2 + 3 * 2;
	} else {
	    return ((LabelView) items.elementAt(selectedIndex)).getHeight()
		+ 2 + 3 * 2;
	}

    }

    private void drawBox(Graphics g, boolean selected, boolean pressed,
			 int x, int y, int w, int h) {
	// The selected state uses theme colors 5 to 8 and the idle state 1 to 4; pressing only
	// switches the fill back to color 4.
	int normal = selected ? theme.getColor(5) : theme.getColor(1);
	int midlight = selected ? theme.getColor(6) : theme.getColor(2);
	int middark = selected ? theme.getColor(7) : theme.getColor(3);
	int highlight = selected ? theme.getColor(8) : theme.getColor(4);

	if (pressed) {
	    highlight = theme.getColor(4);
	}

	// Fill first, then three outlines each inset one pixel further, so the outlines are drawn over
	// the fill's edge.
	g.setColor(highlight);
	g.fillRect(x, y, w - 1, h - 1);
	g.setColor(normal);
	g.drawRect(x, y, w - 1, h - 1);
	g.setColor(midlight);
	g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
	g.setColor(middark);
	g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
    }

    public final void paint(Graphics g, int xOrig, int yOrig, byte mode,
				 ClipRect clip) {
	int x = xOrig;
	int y = yOrig;
	// Mode 0 is idle, any other value is selected, and mode 2 is also pressed.
	boolean selected = mode != 0;
	boolean pressed = mode == 2;
	int itemHeight;

	x++;
	y++;
	// Stores the frame height in the height field; handlePointer recomputes it the same way before
	// using it.
	height = getHeight() - 2;

	// Draw box around the label
	drawBox(g, selected, pressed, x, y, contentWidth + 6 + 1 + padding,
		height);

	// Draw a box for the popup button
	drawBox(g, selected, pressed, x + width - 19 - 1, y, 19 , height);

	// Select color for the popup button
	int btnColor = selected ? theme.getColor(6) : theme.getColor(2);

	// Draw popup button
	int btnX = x + width - 19 - 1;
	// Centres the 19-pixel arrow vertically; it is outlined in color 5, then redrawn one pixel
	// right and down and one step smaller in btnColor.
	int btnY = y + ((height -  19) / 2);
	btnX++; btnY++;
	g.setColor(theme.getColor(5));
	g.drawLine(btnX + 4, btnY + 4, btnX + 19 - 4 - 3, btnY + 4);
	g.drawLine(btnX + 19 - 4 - 3, btnY + 4, btnX + 9 - 1, btnY + 19 - 4 - 3);
	g.drawLine(btnX + 4, btnY + 4, btnX + 9 - 1, btnY + 19 - 4 - 3);
	btnX++; btnY++;
	g.setColor(btnColor);
	g.drawLine(btnX + 4 + 1, btnY + 4, btnX + 19 - 4 - 3 - 3, btnY + 4);
	g.drawLine(btnX + 19 - 4 - 3 - 3, btnY + 4, btnX + 9 - 1 - 1, btnY + 19 - 4 - 3 - 3);
	g.drawLine(btnX + 4 + 1, btnY + 4, btnX + 9 - 1 - 1, btnY + 19 - 4 - 3 - 3);

	// Draw selected item
	if (selectedIndex >= 0) {
	    LabelView view =
		(LabelView) items.elementAt(selectedIndex);
	    view.paint(g, x + 3 + padding, y + 3, (byte) 0, clip);
	}

	// Paint pop-up panel
	if (this.expanded) {
	    // The popup is viewHeight plus 3-pixel frames unless the items fit; with viewHeight 60 and
	    // items totalling 45, 45 <= 66, so it shrinks to 51 and drops the 6-pixel scrollbar
	    // column.
	    int totalHeight = getTotalHeight();
	    int popupHeight = viewHeight + 2 * 3;
	    int totalWidth = contentWidth + 6 + 1 + padding + 6;
	    boolean hasScrollbar = true;
	    int popupY;

	    if (totalHeight <= popupHeight) {
		popupHeight = totalHeight + 2 * 3;
		totalWidth -= 6;
		hasScrollbar = false;
	    }

	    ClockedMenuPanel panel = getPanel();

	    // Open below the widget if there is room, else above it
	    if ((panel.getHeight() - panel.scrollOffsetFor(this)
		 - getHeight()) >= popupHeight) {
		popupY = y + this.height + 2;
	    } else {
		popupY = y - popupHeight - 2;
	    }

	    drawBox(g, selected, pressed, x, popupY, totalWidth, popupHeight);

	    if (hasScrollbar) {
		Widget.drawScrollbar(g, theme, x + totalWidth - 3 - 3,
			 popupY + 3, viewHeight, this.getTotalHeight(),
			 this.scrollOffset);
	    }

	    popupY += 3;
	    x += 3;

	    // Items are clipped to the list area; the caller's clip is put back before innerClip is
	    // recycled.
	    ClipRect innerClip =
		clip.intersect(x, popupY, this.width, this.viewHeight - 1);
	    innerClip.applyClip(g);

	    int n = items.size();
	    int currentY = popupY - scrollOffset;

	    for (int i = 0; i < n; i++) {
		LabelView itemView =
		    (LabelView) items.elementAt(i);
		itemHeight = itemView.getHeight();

		// An item is drawn when any part of it lies below the list top; items scrolled fully above
		// are skipped but still advance currentY.
		if ((currentY >= popupY) || (currentY + itemHeight > popupY)) {
		    // Selected item has a different background color
		    if (i == selectedIndex) {
			g.setColor(theme.getColor(8));
			g.fillRect(x, currentY,
				   contentWidth + 2 * padding,
				   itemHeight);
		    }
		    itemView.paint(g, x + padding, currentY, (byte) 0,
				   innerClip);
		}

		currentY += itemHeight;
		// Stops once the next item would start below the popup.
		if (currentY >= popupY + popupHeight) {
		    break;
		}
	    }

	    clip.applyClip(g);
	    ClipRect.recycle(innerClip);
	}
    }

    public final boolean isSelectable() {
	return true;
    }

    /**
     * Keys 5 and 6 move the selection up and down with wrap-around, and key 7 releases the panel's
     * pressed state and, with autoClose, notifies the parent; the key is returned unchanged in
     * every case.
     */
    public final int handleKey(int key) {
	switch (key) {
	case 5:
	    // Adding size before taking the modulo stops index 0 from turning into -1, so moving up
	    // wraps to the last item. An empty list has nothing to move to.
	    if (!items.isEmpty())
		select((selectedIndex + items.size() - 1) % items.size());
	    break;
	case 6:
	    if (!items.isEmpty())
		select((selectedIndex + 1) % items.size());
	    break;
	case 7:
	    getPanel().releasePressed();
	    if (autoClose && selectedIndex >= 0) {
		notifyParent(this);
	    }
	    break;
	}

	return key;
    }

    public final int getType() {
	return 5;
    }

    /**
     * Returns the integer value stored with the selected item, not its position, or -1 when
     * nothing is selected.
     */
    public final int getSelectedIndex() {
	if (selectedIndex < 0 || selectedIndex >= items.size()) {
	    return -1;
	} else {
	    return ((Integer) values.elementAt(selectedIndex)).intValue();
	}
    }

    private int getTotalHeight() {
	int totalHeight = 0;
	for (int i = items.size()-1; i >= 0; i--) {
	    totalHeight += ((LabelView) items.elementAt(i)).getHeight();
	}
	return totalHeight;
    }

    /**
     * Opens the popup only when there is something to show; an empty box returns false.
     */
    public final boolean activate() {
	if (!items.isEmpty()) {
	    // Stores the current selection so that commandAction can re-apply it when the popup is
	    // confirmed.
	    pendingIndex = selectedIndex;
	    this.expanded = true;
	    return true;
	}
	return false;
    }

    public final void dismiss() {
	super.dismiss();
	this.expanded = false;
    }

    /**
     * Out-of-range indexes are ignored, and that includes a pendingIndex of -1.
     */
    public final void select(int n) {
	if (n < 0 || n >= items.size())
	    return;

	selectedIndex = n;
	// offset ends as the item's top relative to the visible window; with items 20 high, viewHeight
	// 50, scrollOffset 0 and n = 2, offset is 40 and 40 + 20 > 50 scrolls down by 10. A negative
	// offset scrolls up so the item sits at the top.
	int offset = -scrollOffset;

	// Scroll the combo box so the item is visible
	for (int i = 0; i < selectedIndex; i++) {
	    LabelView itemView =
		(LabelView) items.elementAt(i);
	    offset += itemView.getHeight();
	}
	int itemHeight =
	    ((LabelView) items.elementAt(selectedIndex)).getHeight();
	if (offset >= 0) {
	    if (offset + itemHeight > viewHeight) {
		this.scrollOffset += (offset + itemHeight) - viewHeight;
	    }
	} else {
	    this.scrollOffset += offset;
	}
	updateLayout(false, true);
    }

    /**
     * Reselects the index saved when the popup was opened, then releases the panel's pressed
     * state.
     */
    public final void commandAction(Command command) {
	select(pendingIndex);
	getPanel().releasePressed();
    }

    public final Command[] getLeftCommands() {
	return new Command[] {
	    new Command(0, UMidlet.messages[2], this, null),
	};
    }

    public final void setWidth(int w) {
	// Only shrinking is handled; an equal or larger width leaves the widget as it is.
	if (this.width <= w)
	    return;
	// The frame width comes from getWidth() minus contentWidth and is kept unchanged. Only
	// the content area shrinks.
	int frameWidth = getWidth() - contentWidth;
	int contentWidth = w - frameWidth;
	if (contentWidth <= 0)
	    return;
	this.contentWidth = contentWidth;
	// Each label is rebuilt at the new width and stored back at the same index, so items and
	// values stay aligned.
	for (int i = items.size() - 1; i >= 0; i--) {
	    LabelView itemView =
		LabelView.resize((LabelView) items.elementAt(i),
				    contentWidth, (byte) 0);
	    items.setElementAt(itemView, i);
	}
	this.width = this.contentWidth + frameWidth;

    }

    /**
     * Returns the widest label's preferred width plus the same frame width that setWidth keeps.
     */
    public final int getPreferredWidth() {
	int frameWidth = getWidth() - contentWidth;
	int maxItemWidth = 0;
	for (int i = items.size() - 1; i >= 0; i--) {
	    maxItemWidth = Math.max(maxItemWidth,
				    ((LabelView) items.elementAt(i)).getPreferredWidth());
	}
	return maxItemWidth + frameWidth;
    }

    protected final boolean hitTest(int x, int y) {
	return contains(x, y);
    }

    public final boolean handlePointer(int type, int x, int y) {
	// A press records its position for the release check and starts the drag anchor.
	if (type == 1) {
	    pressX = x;
	    pressY = y;
	    dragY = y;
	}

	// The popup size is computed exactly as in paint, so hits line up with what was drawn.
	int totalHeight = getTotalHeight();
	int popupHeight = viewHeight + 2 * 3;
	boolean hasScrollbar = true;
	if (totalHeight <= popupHeight) {
	    popupHeight = totalHeight + 2 * 3;
	    hasScrollbar = false;
	}

	if (type == 2) {
	    if (hasScrollbar) {
		int deltaY = y - dragY;
		// Drag distance is scaled by totalHeight / viewHeight, so a 10-pixel drag with 120 and 60
		// scrolls by 20, clamped to 0 .. totalHeight - viewHeight. dragY moves only when the
		// integer step is nonzero, so small moves add up over several events.
		deltaY = deltaY * totalHeight / viewHeight;
		if (deltaY != 0) {
		    this.scrollOffset -= deltaY;
		    dragY = y;
		    if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		    } else if (this.scrollOffset > totalHeight - viewHeight) {
			this.scrollOffset = totalHeight - viewHeight;
		    }
		}
	    }
	    // A drag never selects or closes anything.
	    return true;
	}

	// Hit tests use widget-local coordinates, starting from the same one-pixel inset that
	// paint applies.
	int x1 = 0;
	int y1 = 1;

	this.height = getHeight() - 2;
	int popupY;
	int itemHeight;
	// Same popup placement as in paint
	ClockedMenuPanel panel = getPanel();
	if ((panel.getHeight() - panel.scrollOffsetFor(this)
	     - getHeight()) >= popupHeight) {
	    popupY = y1 + this.height + 2;
	} else {
	    popupY = y1 - popupHeight - 2;
	}
	popupY += 3;

	int itemWidth = contentWidth + 2 * padding;
	int itemIndex = -1;
	int n = items.size();
	int currentY = popupY - scrollOffset;
	// Pointer y must lie between the first item's scrolled top and the popup bottom to be tested
	// at all.
	if (y >= currentY && y < popupY + popupHeight) {
	    // Figure out which item was selected
	    for (int i = 0; i < n; i++) {
		LabelView itemView =
		    (LabelView) items.elementAt(i);
		itemHeight = itemView.getHeight();

		if (!((currentY < popupY) && (currentY + itemHeight <= popupY))) {
		    // A hit needs x from 4 to itemWidth + 4 and y within the item, with both edges
		    // inclusive.
		    if ((x >= 4 + x1) && (x <= x1 + itemWidth + 4)
			&& (y >= currentY)
			&& (y <= currentY + itemHeight)) {
			itemIndex = i;
			break;
		    }
		}

		currentY += itemHeight;
		if (currentY >= popupY + popupHeight) {
		    break;
		}
	    }
	}

	// A press selects the touched item at once.
	if (type == 1) {
	    // Toggle the selected item
	    if (itemIndex >= 0)
		select(itemIndex);
	} else if (type == 3) {
	    // A release counts as a tap only at the exact press position. Tapping the selected item
	    // queues key 7 for handleKey, and tapping outside every item queues key 2.
	    if (pressX != x || pressY != y)
		return true;
	    if (itemIndex == selectedIndex) {
		Widget.canvas.setPendingKey(7);
	    } else {
		if (itemIndex < 0) {
		    Widget.canvas.setPendingKey(2);
		}
	    }
	}
	return true;
    }

}
