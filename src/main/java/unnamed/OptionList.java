/*
 * Draws and drives a drop-down chooser: options are ListBase rows in items, with a parallel Vector
 * of boxed values, and the collapsed box shows only the selected row. When open, a popup lists the
 * rows in a scrollable viewport. Keys and pointer events change the choice through selectIndex,
 * which also moves scrollOffset so the row stays visible. onOpen saves the index that cancel
 * restores. handlePointer repeats paint's popup geometry, so a change to one must be matched in
 * the other.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
 * An OptionList implements a control that allows users to choose an option
 * from a list.
 */
public final class OptionList
    extends Item
{
    // options
    private Vector items = new Vector();

    // user-defined values
    private Vector values = new Vector();

    // scroll offset
    private int scrollOffset;

    // index of current selected option
    private int selectedIndex = -1;

    // saved index
    private int savedIndex = -1;

    // visible height
    private int visibleHeight;

    // preferred width for items
    private int width;

    // is expanded
    private boolean open;

    // true if selection dismisses the list
    private boolean dismissOnSelect;

    /**
     * Horizontal padding around option text; it is taken twice from width and added on both sides
     * of the row highlight.
     */
    private int gap = 1;

    /**
     * Create a new OptionList.
     */
    public OptionList(Theme theme, boolean dismissOnSelect, int preferredWidth, int visibleHeight)
    {
        this.dismissOnSelect = dismissOnSelect;
        this.theme = theme;
        this.preferredWidth = preferredWidth;
        this.height = 0;
        this.visibleHeight = visibleHeight;
        // room left for the option text beside the frames and the 19 pixel button
        this.width = this.preferredWidth - 2 - 3 - 19 - 6 - (gap << 1);
    }

    public final void addItem(final String text, final int value)
    {
        // Each option becomes a row at the current text width with its Message attached, and its
        // value goes at the same index in values. The first option becomes selected, so
        // selectedIndex is 0 or more whenever items is not empty.
        final ListBase listItem = new ListBase(theme, width, (byte) 0);
        new Message(0, text, theme, listItem);
        listItem.setParent(this);
        items.addElement(listItem);
        values.addElement(UMidlet.toInteger(value));
        if(selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    public final int contentHeight()
    {
        // With no options the box fits one line of the default font; otherwise it is the selected
        // row's height plus 2 and the 3 pixel frame inset above and below.
        if(items.isEmpty())
            return defaultFont.getHeight() + 2 + 6;
        final ListBase item = (ListBase) items.elementAt(selectedIndex);
        final int height = item.getHeight();
        return height + 2 + 6;
    }

    private void drawFrame(final Graphics g, final boolean focused, final boolean pressed,
            final int x, final int y, final int w, final int h) {
        int outerBorderColor = focused ? theme.focusedOuterBorderColor
                : theme.outerBorderColor;
        int fillColor = focused ? theme.focusedFillColor : theme.fillColor;
        final int innerBorderColor = focused ? theme.focusedInnerBorderColor
                : theme.innerBorderColor;
        final int middleBorderColor = focused ? theme.focusedMiddleBorderColor
                : theme.middleBorderColor;
        // A pressed item keeps its focused borders but uses the unfocused fill, which is how the
        // press shows.
        if(pressed)
            fillColor = theme.fillColor;

        /* fill */
        g.setColor(fillColor);
        g.fillRect(x, y, w - 1, h - 1);
        /* outer border */
        g.setColor(outerBorderColor);
        g.drawRect(x, y, w - 1, h - 1);
        /* inner border */
        g.setColor(innerBorderColor);
        g.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
        /* middle border */
        g.setColor(middleBorderColor);
        g.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
    }

    private void drawExpandButton(final Graphics g, final boolean focused, final int x, final int y, final int h) {
        final int arrowColor = focused ? theme.focusedInnerBorderColor : theme.innerBorderColor;
        // The 19 pixel button sits at the item's right edge, centred vertically: for h of 25, by
        // is y plus 3, then one more pixel down. The arrow is drawn twice, as an outline and then
        // as a smaller body.
        int bx = x + preferredWidth - 19 - 1;
        int by = y + (h - 19) / 2;
        bx++;
        by++;
        /* arrow outline */
        g.setColor(theme.focusedOuterBorderColor);
        g.drawLine(bx + 4, by + 4, bx + 19 - 4 - 3, by + 4);
        g.drawLine(bx + 19 - 4 - 3, by + 4, bx + 9 - 1, by + 19 - 4 - 3);
        g.drawLine(bx + 4, by + 4, bx + 9 - 1, by + 19 - 4 - 3);
        bx++;
        by++;
        /* arrow body, one pixel down and right */
        g.setColor(arrowColor);
        g.drawLine(bx + 4 + 1, by + 4, bx + 19 - 4 - 3 - 3, by + 4);
        g.drawLine(bx + 19 - 4 - 3 - 3, by + 4, bx + 9 - 1 - 1, by + 19 - 4 - 3 - 3);
        g.drawLine(bx + 4 + 1, by + 4, bx + 9 - 1 - 1, by + 19 - 4 - 3 - 3);
    }

    public final void paint(Graphics g, int x, int y, byte state, ClipRect clip)
    {
        final boolean focused = state != 0, pressed = state == 2;
        x++;
        y++;
        height = contentHeight() - 2;
        // With preferredWidth 120 and gap 1, width is 88, so this text frame is 96 wide and the
        // button frame starts 100 pixels in.
        final int descMessageWidth = width + 6 + 1 + gap;
        drawFrame(g, focused, pressed, x, y, descMessageWidth, height);
        drawFrame(g, focused, pressed, x + preferredWidth - 19 - 1, y, 19, height);

        // draw expand button
        drawExpandButton(g, focused, x, y, height);

        // draw the selected item
        if(this.selectedIndex >= 0)
        {
            final ListBase selectedItem = (ListBase) items.elementAt(selectedIndex);
            selectedItem.paint(g, x + 3 + gap, y + 3, (byte) 0, clip);
        }
        if(open) {
            // draw pop up items
            final int sumHeight = totalItemHeight();
            int popupHeight = visibleHeight + 6;
            int popupY;
            int popupWidth = descMessageWidth + 6;
            boolean scrollbarVisible = true;
            // When every row fits, the popup shrinks to the rows plus the 6 pixel frame and drops
            // the 6 pixel scrollbar column.
            if(sumHeight <= popupHeight) {
                scrollbarVisible = false;
                popupHeight = sumHeight + 6;
                popupWidth -= 6;
            }
            final StatusScreen display = getScreen();
            // The popup opens below the box when the screen has room for it beneath the item, and
            // above otherwise.
            if(display.getVisibleHeight() - display.getItemOffset(this) - contentHeight() >= popupHeight)
                popupY = y + (height + 2);
            else
                popupY = y - (popupHeight + 2);
            drawFrame(g, focused, pressed, x, popupY, popupWidth, popupHeight);
            if(scrollbarVisible)
                paintScrollBar(g, theme, x + popupWidth - 6 - 3, popupY + 3,
                        visibleHeight, totalItemHeight(), scrollOffset);

            popupY += 3;
            x += 3;
            final ClipRect listClip =
                    clip.intersect(x, popupY, this.preferredWidth, this.visibleHeight - 1);
            listClip.applyClip(g);
            final int cnt = items.size();
            int y2 = popupY - this.scrollOffset;
            for(int idx = 0; idx < cnt; idx++) {
                final ListBase item = (ListBase) items.elementAt(idx);

                final int itemHeight = item.getHeight();
                // Rows wholly above the viewport are skipped, and the loop stops once a row's
                // bottom reaches the popup's bottom edge.
                if(y2 >= popupY || y2 + itemHeight > popupY) {
                    if(idx == this.selectedIndex) {
			g.setColor(theme.focusedFillColor);
			g.fillRect(x, y2, width + 2 * gap, itemHeight);
		    }
                    item.paint(g, x + gap, y2, (byte) 0, listClip);
                }
                y2 += itemHeight;
                if(y2 >= popupY + popupHeight)
                    break;
            }
            // The caller's clip is restored before listClip goes back to the pool, so later
            // painting is not confined to the list.
            clip.applyClip(g);
	    ClipRect.recycle(listClip);
        }
    }

    public final boolean isSelectable()
    {
        return true;
    }

    public final int handleKey(final int keyCode)
    {
        switch(keyCode) {
            case 5: // previous option
                // Previous and next wrap around: with 4 options, previous from 0 gives (0 + 4 - 1)
                // % 4 = 3.
                selectIndex((this.selectedIndex + items.size() - 1) % items.size());
                break;
            case 6: // next option
                selectIndex((this.selectedIndex + 1) % items.size());
                break;
            case 7: // select
                final StatusScreen display = getScreen();
                display.releasePressed();
                // Select commits only when the list dismisses on selection; the pressed state is
                // released either way.
                if(dismissOnSelect && selectedIndex >= 0)
                    commitSelection(this);
                break;
            case 2: // cancel, restore the saved selection
                // Cancel returns to the selection saved by onOpen; selectIndex ignores a
                // savedIndex of -1.
                selectIndex(savedIndex);
                final StatusScreen display2 = getScreen();
                display2.releasePressed();
                break;
        }
        return keyCode;
    }

    public final int getType()
    {
        return 5;
    }

    public final int getSelectedValue()
    {
        if(this.selectedIndex >= 0 && this.selectedIndex < items.size())
        {
            final int value = ((Integer)values.elementAt(selectedIndex)).intValue();
            return value;
        }
        return -1;
    }

    private int totalItemHeight() {
        final int c = items.size() - 1;
        int h = 0;
        for(int i = c; i >= 0; i--)
        {
            final ListBase item = (ListBase) items.elementAt(i);
            h += item.getHeight();
        }
        return h;
    }

    public final void onOpen()
    {
        // An empty list never opens; the press is released and open stays false.
        if(items.isEmpty()) {
            final StatusScreen display = getScreen();
            display.releasePressed();
        }
        else
        {
            super.onOpen();
            this.savedIndex = this.selectedIndex;
            this.open = true;
        }
    }

    public final void onClose()
    {
        super.onClose();
        this.open = false;
    }

    public final void selectIndex(final int idx) {
        if(idx >= 0 && idx < items.size()) {
            this.selectedIndex = idx;
            // y is the selected row's top relative to the viewport. With rows 15 high,
            // visibleHeight 40 and scrollOffset 0, choosing index 3 gives y of 45, so scrollOffset
            // grows by 45 + 15 - 40 = 20. A row above the top gives a negative y and scrolls up to
            // it.
            int y = -this.scrollOffset;
            for(int i = 0; i < this.selectedIndex; i++) {
                y += ((ListBase) items.elementAt(i)).getHeight();
            }
            final int itemHeight = ((ListBase) items.elementAt(this.selectedIndex))
                    .getHeight();
            // scroll so that the selected option is visible
            if(y >= 0) {
                if(y + itemHeight > this.visibleHeight) {
                    this.scrollOffset += y + itemHeight - this.visibleHeight;
                }
            } else
                this.scrollOffset += y;
            refresh(false, true);
        }
    }

    public final String getLabel()
    {
        return UMidlet.labels[2];
    }



    /**
     * Narrows the item to fit within maxWidth, rebuilding the option rows.
     */
    public final void resize(final int maxWidth) {
        if(preferredWidth <= maxWidth)
            return;
        // m is the width outside the text area; the list is only ever narrowed, and not when that
        // would leave no room for text.
        final int m = this.getTotalWidth() - width;
        if(maxWidth - m <= 0)
            return;
        width = maxWidth - m;
        final int c = this.items.size() - 1;
        // Each row is rebuilt at the new width and its Message moved onto it; rows without a
        // LabelItem keep their old ListBase.
        for(int i = c; i >= 0; i--) {

            final ListBase old = (ListBase) this.items.elementAt(i);
            final ListBase li = new ListBase(this.theme, width, (byte) 0);
            final LabelItem item = (LabelItem) old.getItem();
            if(item != null) {
                final Message mes = item.message;
                mes.clear();
                mes.attach(li);
                li.setParent(this);
                this.items.setElementAt(li, i);
            }
        }

        // preferredWidth becomes maxWidth, so a second call with the same limit returns at once.
        preferredWidth = m + width;
    }

    /**
     * Width needed to show the widest option.
     */
    public final int getPreferredWidth() {
        final int m = this.getTotalWidth() - width;
        final int c = items.size() - 1;
        int w = 0;
        for(int i = c; i >= 0; i--) {
            final ListBase old = (ListBase) this.items.elementAt(i);
            final LabelItem item = (LabelItem) old.getItem();
            if(item != null) {
                final Message mes = item.message;
                w = Math.max(w, mes.getTextWidth());
            }
        }
        return w + m;
    }

    protected final boolean handlePress(final int x, final int y) {
        return containsPoint(x, y);
    }

    /**
     * Static, so every OptionList shares them: the press position tells a tap from a drag, and
     * dragY anchors incremental scrolling.
     */
    private static int pressX = 0, pressY = 0, dragY = 0;

    public final boolean handlePointer(final int type, final int x, final int y) {
        // 1: press, 2: drag, 3: release
        if(type == 1) {
            pressX = x;
            pressY = y;
            dragY = y;
        }
        final int sumHeight = totalItemHeight();
        int h = visibleHeight + 6;
        boolean scrollbarVisible = true;
        if(sumHeight <= h) {
            scrollbarVisible = false;
            h = sumHeight + 6;
        }
        if(type == 2) {
            if(scrollbarVisible) {
                // Dragging the full visible height scrolls the whole list: with sumHeight 120 and
                // visibleHeight 40, a 10 pixel drag moves scrollOffset by 30. The offset is held
                // between 0 and sumHeight minus visibleHeight, and dragY only advances when the
                // step is nonzero.
                final int scroll = (y - dragY) * sumHeight / visibleHeight;
                if(scroll != 0) {
                    scrollOffset -= scroll;
                    dragY = y;
                    if(scrollOffset < 0)
                        scrollOffset = 0;
                    else if(scrollOffset > sumHeight - visibleHeight)
                        scrollOffset = sumHeight - visibleHeight;
                }
            }
            return true;
        }
        this.height = contentHeight() - 2;
        final StatusScreen display = getScreen();
        int y2;
        // Repeats paint's geometry with the item origin at 0: the 1 is paint's extra pixel, and ix
        // of 4 adds the 3 pixel frame inset.
        if(display.getVisibleHeight() - display.getItemOffset(this) - contentHeight() >= h)
            y2 = 1 + (this.height + 2);
        else
            y2 = 1 - (h + 2);
        final int ix = 4;
        y2 += 3;
        final int iw = width + 2 * gap;
        final int ic = items.size();
        int iy = y2 - scrollOffset;
        int itemIdx = -1;
        if(y >= iy && y < y2 + h) {
            for(int i = 0; i < ic; i++) {
                final ListBase item = (ListBase) items.elementAt(i);
                final int itemHeight = item.getHeight();
                // A row is hit only if it is at least partly inside the viewport and contains the
                // point, edges included.
                if((iy >= y2 || iy + itemHeight > y2) && (x >= ix && x <= ix + iw
                        && y >= iy && y <= iy + itemHeight)) {
                    itemIdx = i;
                    break;
                }
                iy += itemHeight;
                if(iy >= y2 + h)
                    break;
            }
        }

        // A press selects the row under it. A release acts only if the pointer has not moved since
        // the press, sending 7 on the selected row and 2 outside all rows, the codes handleKey
        // treats as select and cancel.
        if(type == 1) {
            if(itemIdx >= 0)
                selectIndex(itemIdx);
        } else
        if(type == 3) {
            if(pressX != x || pressY != y)
                return true;
            if(itemIdx == this.selectedIndex) {
                Item.host.sendCommand(7);
            } else
            if(itemIdx < 0) {
                Item.host.sendCommand(2);
            }
        }
        return true;
    }
}
