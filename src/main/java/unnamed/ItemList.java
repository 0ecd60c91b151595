package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
 * A scrollable vertical list of child widgets with one selected row. When capacity is above zero
 * it keeps at most that many rows, dropping a row from the far end when one is inserted.
 */
public final class ItemList extends Widget {
    private Vector items;
    private int scrollOffset;
    private int selectedIndex;
    private int savedIndex;
    private int capacity;
    private boolean wrapAround;
    private byte style;
    private byte paddingLeft;
    private byte paddingRight;
    private byte paddingTop;
    private byte paddingBottom;
    /**
     * Pointer state is static, so every list shares it and only one drag is tracked at a time.
     */
    private static int dragStartY = 0;
    private static int lastPointerX;
    private static int lastPointerY;

    public ItemList(Theme theme, boolean wrapAround, int width, int height) {
        this(theme, wrapAround, width, height, (byte)1);
    }

    public ItemList(Theme theme, boolean wrapAround, int width, int height, byte style) {
        super(width, height);
        this.items = new Vector();
        this.wrapAround = wrapAround;
        this.theme = theme;
        this.style = style;
        // Style 1 gets 4 pixels of padding on each side, room for the one-pixel offset and the
        // three frame rings that paint draws.
        if (style == 1) {
            this.paddingTop = 4;
            this.paddingLeft = 4;
            this.paddingRight = 4;
            this.paddingBottom = 4;
        }
    }

    public final Vector getItems() {
        return this.items;
    }

    public final int getCount() {
        return this.items.size();
    }

    /** The same padding on every side. */
    public final void setMargin(int n) {
        this.paddingLeft = this.paddingRight = this.paddingTop = this.paddingBottom = (byte)n;
    }

    /**
     * Zero or less means no row limit.
     */
    public final void setCapacity(int n) {
        this.capacity = n;
        this.items.ensureCapacity(n);
    }

    /**
     * Reserves 6 pixels beyond the padding for the scrollbar, which paint draws at the right edge
     * of this area. Width 100 in style 1 gives 100 - 6 - 4 - 4 = 86.
     */
    public final int contentWidth() {
        return this.width - 6 - this.paddingLeft - this.paddingRight;
    }

    private int contentHeight() {
        return this.height - this.paddingTop - this.paddingBottom;
    }

    /**
     * When full, the last row is removed before the new one goes in at the top.
     */
    public final synchronized void prependItem(Widget widget) {
        if (this.items.size() == this.capacity && this.capacity > 0) {
            this.items.removeElementAt(this.capacity - 1);
        }
        this.items.insertElementAt(widget, 0);
        if (this.selectedIndex > 0 && this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        }
        widget.setParent(this);
        this.updateScroll();
    }

    public final synchronized void appendItem(Widget widget) {
        // A selection on the last row follows newly appended rows.
        boolean bl = this.selectedIndex == this.items.size() - 1;
        if (this.items.size() == this.capacity && this.capacity > 0) {
            // When full, the oldest row goes. A selection not on the tail shifts down one so it
            // stays on the same row.
            this.items.removeElementAt(0);
            this.items.addElement(widget);
            if (!bl & this.selectedIndex > 0) {
                --this.selectedIndex;
            }
        } else {
            this.items.addElement(widget);
            if (bl) {
                ++this.selectedIndex;
            }
        }
        widget.setParent(this);
        this.updateScroll();
    }

    public final synchronized void add(String string, int n) {
        // The row is added at the end without a capacity check, a selection change or a scroll
        // update.
        LabelView styledItem = new LabelView(this.theme, (byte)0, this.contentWidth(), (byte)0);
        styledItem.setMargins(2, 2, 0, 0);
        styledItem.setId((short)n);
        new ItemText(0, string, this.theme, styledItem);
        styledItem.setParent(this);
        this.items.addElement(styledItem);
    }

    @Override
    public final void paint(Graphics graphics, int n, int n2, byte by, ClipRect clipRect) {
        int n3;
        boolean bl = by != 0;
        boolean bl2 = by == 2;
        int n4 = this.theme.getColor(8);
        byte by2 = by;
        int n5 = n2;
        int n6 = n;
        Graphics graphics2 = graphics;
        ItemList itemList = this;
        // Frame: three nested one-pixel rectangles, each 2 pixels smaller, then the fill. Colors
        // come from the theme and depend on the focus state.
        if (this.style == 1) {
            boolean bl4 = by2 != 0;
            boolean bl5 = by2 == 2;
            int n7 = bl4 ? itemList.theme.getColor(5) : itemList.theme.getColor(1);
            int n8 = !bl4 ? itemList.theme.getColor(2) : itemList.theme.getColor(6);
            int n9 = !bl4 ? itemList.theme.getColor(3) : itemList.theme.getColor(7);
            int n10 = !bl5 & bl4 ? itemList.theme.getColor(8) : itemList.theme.getColor(4);
            int n11 = itemList.width - 2;
            int n12 = itemList.height - 2;
            ++n6;
            ++n5;
            graphics2.setColor(n7);
            graphics2.drawRect(n6, n5, n11 - 1, n12 - 1);
            graphics2.setColor(n8);
            graphics2.drawRect(n6 + 1, n5 + 1, (n11 -= 2) - 1, (n12 -= 2) - 1);
            graphics2.setColor(n9);
            graphics2.drawRect(n6 + 2, n5 + 2, (n11 -= 2) - 1, (n12 -= 2) - 1);
            graphics2.setColor(n10);
            graphics2.fillRect(n6 + 3, n5 + 3, n11 - 2, n12 - 2);
        }
        // Rows are clipped to the content area, and the caller's clip is restored after the loop.
        ClipRect clipRect2 = clipRect.intersect(n + this.paddingLeft, n2 + this.paddingTop, this.contentWidth() + 1, this.contentHeight() - 1);
        clipRect2.applyClip(graphics);
        int n13 = this.totalHeight();
        int n14 = n2 + this.paddingTop - this.scrollOffset;
        int n15 = this.items.size();
        for (int i = 0; i < n15; ++i) {
            Widget widget = (Widget)this.items.elementAt(i);
            int n16 = widget.getHeight();
            // only rows reaching into the visible area are drawn
            if (n14 >= n2 + this.paddingTop || n14 + n16 >= n2 + this.paddingTop) {
                n3 = n4;
                if (i == this.selectedIndex) {
                    graphics.setColor(n3);
                    graphics.fillRect(n + this.paddingLeft, n14, this.contentWidth(), n16);
                    if (!bl2 & bl) {
                        graphics.setColor(this.theme.getColor(4));
                        graphics.drawRect(n + this.paddingLeft, n14, this.contentWidth() - 1, n16 - 1);
                    }
                }
                widget.paint(graphics, n + this.paddingLeft, n14, i == this.selectedIndex ? (byte)1 : (byte)0, clipRect2);
            }
            // Stops at the first row that ends below the content area.
            if ((n14 += n16) <= n2 + this.paddingTop + this.contentHeight()) continue;
            break;
        }
        clipRect.applyClip(graphics);
        ClipRect.recycle(clipRect2);
        n3 = n + this.paddingLeft;
        int n17 = n + this.paddingLeft + this.contentWidth();
        int n18 = n2 + this.paddingTop;
        int n19 = this.contentHeight();
        // The scrollbar sits at the right edge of the content area. It gets the visible height,
        // the full list height and the offset.
        Widget.drawScrollbar(graphics, this.theme, n3 + (n17 - n3), n18, n19, n13, this.scrollOffset);
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    /**
     * Adjusts scrollOffset so the selected row is fully visible. Does nothing without a valid
     * selection.
     */
    private void updateScroll() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return;
        }
        int n = this.contentHeight();
        // Top of the selected row, relative to the top of the visible area.
        int n2 = -this.scrollOffset;
        for (int i = 0; i < this.selectedIndex; ++i) {
            n2 += ((Widget)this.items.elementAt(i)).getHeight();
        }
        int n3 = ((Widget)this.items.elementAt(this.selectedIndex)).getHeight();
        if (n2 >= 0) {
            if (n2 + n3 > n) {
                // Below the bottom: scroll down just enough to show its lower edge.
                this.scrollOffset += n2 + n3 - n;
            } else {
                // Fully visible: n2 becomes the full list height. If the list ends above the
                // bottom, scroll back so no empty space shows, but not past 0. For example, total
                // 80, visible 100 and offset 30 gives offset 0.
                n2 += this.scrollOffset + n3;
                for (int i = this.selectedIndex + 1; i < this.items.size(); ++i) {
                    n2 += ((Widget)this.items.elementAt(i)).getHeight();
                }
                if (n2 - this.scrollOffset < n) {
                    this.scrollOffset = Math.max(0, n2 - n);
                }
            }
        } else {
            // Above the top: scroll up so the row starts at the top.
            this.scrollOffset += n2;
        }
    }

    /**
     * Moves one row and stops at either end without wrapping.
     */
    private void moveSelection(int n) {
        if (n < 0 && this.selectedIndex > 0) {
            --this.selectedIndex;
        } else if (n > 0 && this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        }
        this.updateScroll();
    }

    @Override
    public final int handleKey(int n) {
        if (n == 7) {
            ClockedMenuPanel clockedMenuPanel = this.getPanel();
            if (clockedMenuPanel != null) {
                clockedMenuPanel.releasePressed();
            }
            // Only a list built with wrapAround set reports the fire to its parent, and only when
            // the selection is valid.
            if (this.wrapAround && this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
                this.notifyParent(this);
            }
        } else if (n == 6) {
            this.moveSelection(1);
        } else if (n == 5) {
            this.moveSelection(-1);
        }
        return n;
    }

    @Override
    public final int getType() {
        return 4;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getSelectedValue() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return ((Widget)this.items.elementAt(this.selectedIndex)).getId();
        }
        return -1;
    }

    public final Widget getSelected() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return (Widget)this.items.elementAt(this.selectedIndex);
        }
        return null;
    }

    public final void setSelected(int n) {
        if (n < 0) {
            n = 0;
        }
        if (n > this.items.size()) {
            n = this.items.size() - 1;
        }
        this.selectedIndex = n;
        this.updateScroll();
    }

    private int totalHeight() {
        int n = 0;
        for (int i = this.items.size() - 1; i >= 0; --i) {
            Widget widget = (Widget)this.items.elementAt(i);
            n += widget.getHeight();
        }
        return n;
    }

    /**
     * Capacity and the saved index are kept.
     */
    public final void reset() {
        this.items.removeAllElements();
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    @Override
    public final boolean activate() {
        // Remembered so commandAction can return to this row.
        this.savedIndex = this.selectedIndex;
        return true;
    }

    @Override
    public final void commandAction(Command command) {
        this.setSelected(this.savedIndex);
        ClockedMenuPanel clockedMenuPanel = this.getPanel();
        if (clockedMenuPanel != null) {
            clockedMenuPanel.releasePressed();
        }
    }

    @Override
    public final Command[] getLeftCommands() {
        return new Command[]{new Command(0, UMidlet.messages[2], this, null)};
    }

    public final void setHeight(int n) {
        this.height = n;
        this.updateScroll();
    }

    @Override
    public final void setWidth(int n) {
        Widget widget;
        if (this.width == n) {
            return;
        }
        // New content width, keeping the same padding and scrollbar reserve. If it is not
        // positive, the call is ignored and the width stays.
        int n2 = n - (this.width - this.contentWidth());
        if (n2 <= 0) {
            return;
        }
        for (int i = this.items.size() - 1; i >= 0; --i) {
            widget = (Widget)this.items.elementAt(i);
            if (widget instanceof LabelView) {
                // LabelView rows are replaced by the widget that resize returns; other rows resize
                // in place.
                LabelView labelView = LabelView.resize((LabelView)widget, n2, (byte)0);
                this.items.setElementAt(labelView, i);
                continue;
            }
            widget.setWidth(n2);
        }
        this.width = n;
    }

    @Override
    public final int getPreferredWidth() {
        Widget widget;
        // Padding and scrollbar reserve plus the widest row's preferred width.
        int n = this.width - this.contentWidth();
        int n2 = 0;
        for (int i = this.items.size() - 1; i >= 0; --i) {
            widget = (Widget)this.items.elementAt(i);
            if (widget instanceof LabelView) {
                n2 = Math.max(n2, ((LabelView)widget).getPreferredWidth());
                continue;
            }
            n2 = Math.max(n2, widget.getPreferredWidth());
        }
        return n + n2;
    }

    @Override
    public final boolean hitTest(int n, int n2) {
        return this.contains(n, n2);
    }

    @Override
    public final boolean handlePointer(int n, int n2, int n3) {
        int n4 = -1;
        if (n == 1) {
            lastPointerX = n2;
            lastPointerY = n3;
            dragStartY = n3;
        }
        int n5 = this.width - 2;
        int n6 = this.contentHeight();
        if (n == 2) {
            int n7 = this.totalHeight();
            if (n7 > n6) {
                // The drag distance is scaled by full height over visible height, so dragging
                // across the viewport covers the whole list. For example, 10 pixels with 300 of
                // content and 100 visible moves 30. The start point only advances when the step is
                // non-zero, so slow moves add up.
                int n8 = (n3 - dragStartY) * n7 / n6;
                if (n8 != 0) {
                    this.scrollOffset -= n8;
                    dragStartY = n3;
                    // Kept between 0 and total minus visible height.
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset > n7 - n6) {
                        this.scrollOffset = n7 - n6;
                    }
                }
            }
            return true;
        }
        // The hit test uses a fixed 4-pixel inset, the style 1 padding, and stops once rows pass
        // the visible height.
        int n9 = 4 - this.scrollOffset;
        int n10 = this.items.size();
        for (int i = 0; i < n10; ++i) {
            Widget widget = (Widget)this.items.elementAt(i);
            int n11 = widget.getHeight();
            if ((n9 >= 0 || n9 + n11 >= 0) && n2 >= 4 && n2 < 4 + n5 && n3 >= n9 && n3 <= n9 + n11) {
                n4 = i;
                break;
            }
            if ((n9 += n11) >= n6) {
                break;
            }
        }
        if (n == 1) {
            if (n4 >= 0) {
                // A press selects the row under it.
                this.selectedIndex = n4;
                this.updateScroll();
            }
        } else if (n == 3) {
            // a release only counts as a tap where the press happened
            if (lastPointerX != n2 || lastPointerY != n3) {
                return true;
            }
            // The press already selected this row, so a still tap both selects it and fires it
            // through key 7.
            if (n4 == this.selectedIndex) {
                canvas.setPendingKey(7);
            }
        }
        return true;
    }

    @Override
    protected final void onChildChanged(Widget widget, boolean bl, boolean bl2) {
        this.updateScroll();
    }
}
