/*
 * Shows a scrollable, bordered list of text rows, each paired with an int value, with one row
 * selected. Keys 5 and 6 move the selection, key 7 fires the action when autoSubmit is set, and
 * key 2 restores the index saved by activate. A pointer press selects the row under it, a drag
 * scrolls, and a release at the press point sends key 7 through the platform. paint, the key
 * handler and the pointer handler all work from the same scrollOffset and selectedIndex, and row
 * positions are always rebuilt by summing row heights.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ListField extends Item {
    /**
     * items and values are parallel: the row at index i carries the value at index i, so both are
     * always added to and cleared together.
     */
    private Vector items = new Vector();
    private Vector values = new Vector();
    /**
     * Pixels by which the rows are shifted up inside the view; drag scrolling keeps it within 0 to
     * content height minus view height.
     */
    private int scrollOffset = 0;
    /**
     * -1 means no selection; addItem turns it to 0 on the first row and clear sets it back to -1.
     */
    private int selectedIndex = -1;
    /**
     * Selection captured by activate and restored by key 2.
     */
    private int savedIndex = -1;
    private boolean autoSubmit;

    /**
     * Static, so every ListField shares one press position and drag anchor; they are set on press
     * and read by later drag and release events.
     */
    private static int pressX = 0;
    private static int pressY = 0;
    private static int lastDragY = 0;

    public ListField(Theme theme, boolean autoSubmit, int width, int height) {
        super(width, height);
        this.autoSubmit = autoSubmit;
        super.theme = theme;
    }

    /**
     * Row width is the width minus 16 pixels for borders, padding and scrollbar, e.g. width 100
     * gives 84, matching innerWidth in paint.
     */
    private int getInnerWidth() {
        return width - 6 - 6 - 2 - 1 - 1;
    }

    /**
     * View height is the height minus 8 pixels for the margin and borders, matching innerHeight in
     * paint.
     */
    private int getInnerHeight() {
        return height - 6 - 2;
    }

    /**
     * Each row is a ListBase sized to the inner width, holding a Message with the text; the first
     * row added becomes selected.
     */
    public final void addItem(String text, int value) {
        ListBase listItem = new ListBase(theme, getInnerWidth(), (byte)0);
        new Message(0, text, theme, listItem);
        listItem.setParent(this);

        // Add to items and values
        items.addElement(listItem);
        // The value is boxed so values stays index-aligned with items.
        Integer valObj = UMidlet.toInteger(value);
        values.addElement(valObj);

        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    /**
     * state 0 is unfocused, any other value is focused, and 2 is additionally pressed.
     */
    public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
        boolean isFocused = state != 0;
        boolean isPressed = state == 2;

        // Border colors
        int outerColor = isFocused ? theme.focusedOuterBorderColor : theme.outerBorderColor;
        int innerColor = isFocused ? theme.focusedInnerBorderColor : theme.innerBorderColor;
        int middleColor = isFocused ? theme.focusedMiddleBorderColor : theme.middleBorderColor;
        // While pressed, the plain fill is used even though the field is focused.
        int fillColor = (isPressed ? theme.fillColor : (isFocused ? theme.focusedFillColor : theme.fillColor));
        int selectedFillColor = theme.focusedFillColor;

        int w = width - 2;
        int h = height - 2;

        // Draw borders (3 nested rectangles and the fill)
        x++;
        y++;
        g.setColor(outerColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        g.setColor(middleColor);
        g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);

        int innerWidth = w - 6 - 1 - 1 - 6;
        int innerHeight = h - 6;

        // Content origin
        x += 3;
        y += 3;
        int viewY = y;

        // Clip for scrolling area
        ClipRect listClip = clip.intersect(x, y, innerWidth + 1, innerHeight - 1);
        listClip.applyClip(g);
        // Content starts one pixel right of the clip edge, which leaves room for the highlight
        // drawn at x - 1.
        x++;

        // Total content height
        int contentHeight = getTotalHeight();

        // Draw visible items
        int currentY = viewY - scrollOffset;
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            ListBase item = (ListBase)items.elementAt(i);
            int itemH = item.getContentHeight();

            if (currentY >= viewY || currentY + itemH >= viewY) {
                // draw highlight
                if (i == selectedIndex) {
                    g.setColor(selectedFillColor);
                    g.fillRect(x - 1, currentY, innerWidth + 1 + 1, itemH);
                    // The outline around the highlight appears only when the field is focused and
                    // not pressed.
                    if (!isPressed && isFocused) {
                        g.setColor(theme.fillColor);
                        g.drawRect(x - 1, currentY, innerWidth + 1 + 1 - 1, itemH - 1);
                    }
                }

                // paint item
                item.paint(g, x, currentY, (byte)0, listClip);
            }

            currentY += itemH;
            // Stops once the next row would start below the view bottom.
            if (currentY > viewY + innerHeight) {
                break;
            }
        }

        // Reset viewport clip
        clip.applyClip(g);
        ClipRect.recycle(listClip);

        // Scrollbar
        Item.drawScrollBar(g, theme, x + innerWidth + 1, viewY, innerHeight, contentHeight, scrollOffset);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Finds the selected row's top relative to the view by summing the heights of earlier rows
     * minus scrollOffset, then scrolls the minimum needed. For example, with a 50-pixel view,
     * 20-pixel rows and offset 0, selecting row 2 gives top 40 and bottom 60, so the offset grows
     * by 10. Requires a valid selectedIndex.
     */
    private void ensureSelectedVisible() {
        int viewHeight = getInnerHeight();
        int scrollPos = -scrollOffset;

        // Find position of selected item
        for (int i = 0; i < selectedIndex; i++) {
            ListBase item = (ListBase)items.elementAt(i);
            scrollPos += item.getContentHeight();
        }

        int selectedItemTop = scrollPos;
        ListBase selectedItem = (ListBase)items.elementAt(selectedIndex);
        int selectedItemHeight = selectedItem.getContentHeight();

        if (selectedItemTop < 0) {
            // Selected item is above visible area
            scrollOffset += selectedItemTop;
        } else if (selectedItemTop + selectedItemHeight > viewHeight) {
            // Selected item extends below visible area
            int excess = (selectedItemTop + selectedItemHeight) - viewHeight;
            scrollOffset += excess;
        }
    }

    /**
     * Only the sign of delta matters; the selection stops at either end without wrapping, and on
     * an empty list it stays -1 and no scrolling is done.
     */
    private void moveSelection(int delta) {
        if (delta < 0) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
        } else if (delta > 0) {
            if (selectedIndex < items.size() - 1) {
                selectedIndex++;
            }
        }
        if (selectedIndex >= 0) {
            ensureSelectedVisible();
        }
    }

    /**
     * Always returns the key it was given, whether or not it acted on it.
     */
    public final int onKey(int key) {
        switch (key) {
            case 5:
                moveSelection(-1);
                break;
            case 6:
                moveSelection(1);
                break;
            case 7:
                StatusScreen screen = getScreen();
                if (screen != null) {
                    screen.releasePressed();
                }
                if (autoSubmit && selectedIndex >= 0) {
                    fireAction(this);
                }
                break;
            case 2:
                // Restore the selection saved on activation
                setSelectedIndex(savedIndex);
                StatusScreen screen2 = getScreen();
                if (screen2 != null) {
                    screen2.releasePressed();
                }
                break;
        }
        return key;
    }

    public final int getItemType() {
        return 4;
    }

    public final int getSelectedValue() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            Integer val = (Integer)values.elementAt(selectedIndex);
            return val.intValue();
        }
        return -1;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clamps the index into 0 to size - 1, e.g. 9 with three rows gives 2; on an empty list it
     * becomes -1. moveSelection(0) only scrolls the row into view.
     */
    public final void setSelectedIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        selectedIndex = index;
        moveSelection(0);
    }

    /**
     * Recomputed on every call because rows carry no cached offsets.
     */
    private int getTotalHeight() {
        int total = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            ListBase item = (ListBase)items.elementAt(i);
            total += item.getContentHeight();
        }
        return total;
    }

    public final void clear() {
        items.removeAllElements();
        values.removeAllElements();
        scrollOffset = 0;
        selectedIndex = -1;
    }

    /**
     * Snapshots the selection so that key 2 can undo later moves.
     */
    public final void activate() {
        super.activate();
        savedIndex = selectedIndex;
    }

    public final String getLabel() {
        return UMidlet.texts[2];
    }

    /**
     * Only shrinks; a width at or above the current one is ignored. The 16-pixel margin is kept,
     * so going from 100 to 60 gives 44-pixel rows. Each row is rebuilt at the new width and its
     * Message is moved over. A row without a first child keeps its old ListBase. The width changes
     * only after all rows are rebuilt.
     */
    public final void setWidth(int newWidth) {
        if (width <= newWidth) {
            return;
        }

        int innerWidth = getInnerWidth();
        int margin = width - innerWidth;
        int newInnerWidth = newWidth - margin;
        // A target of 16 pixels or less leaves everything, including the width, unchanged.
        if (newInnerWidth <= 0) {
            return;
        }

        // Replace all item labels with new width
        for (int i = items.size() - 1; i >= 0; i--) {
            ListBase newItem = new ListBase(theme, newInnerWidth, (byte)0);
            ListBase oldItem = (ListBase)items.elementAt(i);
            Item itemComponent = oldItem.getFirstChild();
            if (itemComponent != null) {
                LabelItem labelItem = (LabelItem)itemComponent;
                labelItem.message.detach();
                labelItem.message.attachTo(newItem);
                newItem.setParent(this);
                items.setElementAt(newItem, i);
            }
        }

        width = newWidth;
    }

    /**
     * Widest label text plus the 16-pixel margin, e.g. a widest text of 70 gives 86; an empty list
     * gives just the margin.
     */
    public final int getPreferredWidth() {
        int innerWidth = getInnerWidth();
        int margin = width - innerWidth;
        int maxContentWidth = 0;

        for (int i = items.size() - 1; i >= 0; i--) {
            ListBase item = (ListBase)items.elementAt(i);
            Item itemComponent = item.getFirstChild();
            if (itemComponent != null) {
                LabelItem labelItem = (LabelItem)itemComponent;
                int pw = labelItem.message.getTextWidth();
                if (pw > maxContentWidth) {
                    maxContentWidth = pw;
                }
            }
        }

        int preferredWidth = maxContentWidth + margin;
        return preferredWidth;
    }

    protected final boolean onPointer(int x, int y) {
        return containsPoint(x, y);
    }

    /**
     * Press records its point before anything else, so the drag and release handlers compare
     * against the latest press.
     */
    public final boolean onPointerEvent(int eventType, int x, int y) {
        if (eventType == 1) { // pointer pressed
            pressX = x;
            pressY = y;
            lastDragY = y;
        }

        // This hit-test width is the field width minus 2, not the row width from getInnerWidth.
        int innerWidth = width - 2;
        int innerHeight = getInnerHeight();

        if (eventType == 2) { // pointer dragged
            int contentHeight = getTotalHeight();
            if (contentHeight > innerHeight) {
                int dragAmount = y - lastDragY;
                // The drag distance is scaled by content height over view height, so the rows move
                // as the scrollbar would. For example, with 200 pixels of content in a 50-pixel
                // view, a 5-pixel drag down lowers the offset by 20, and the result is clamped to
                // 0 through 150.
                int scrollDelta = dragAmount * contentHeight / innerHeight;
                if (scrollDelta != 0) {
                    scrollOffset -= scrollDelta;
                    lastDragY = y;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset > contentHeight - innerHeight) {
                        scrollOffset = contentHeight - innerHeight;
                    }
                }
            }
            // A drag is consumed here and never reaches row hit testing.
            return true;
        }

        // Find which item the pointer is over
        int currentY = 4 - scrollOffset;
        int targetIndex = -1;
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            ListBase item = (ListBase)items.elementAt(i);
            int itemH = item.getContentHeight();

            if ((currentY >= 0 || currentY + itemH >= 0) && x >= 4 && x < innerWidth + 4
                    && y >= currentY && y <= currentY + itemH) {
                targetIndex = i;
                break;
            }

            currentY += itemH;
            if (currentY >= innerHeight) {
                break;
            }
        }

        // Press: select item under pointer
        if (eventType == 1) {
            if (targetIndex >= 0) {
                selectedIndex = targetIndex;
                ensureSelectedVisible();
            }
        } else if (eventType == 3) { // pointer released
            // Any movement between press and release cancels the tap.
            if (pressX != x || pressY != y) {
                return true;
            }
            // Tap on the selected item acts like key 7
            if (targetIndex == selectedIndex) {
                Item.platform.handleKey(7);
            }
        }
        return true;
    }
}
