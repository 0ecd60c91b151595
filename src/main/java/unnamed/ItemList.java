/*
 * Shows a vertical, scrollable list of child widgets with one selected row. Style 1 adds a
 * three-line frame and 4 pixels of padding. Children come in through prependItem, appendItem or
 * add. The selection moves by key codes 5 and 6, by a pointer press, or by setSelected, and
 * updateScroll then shifts scrollOffset so the selected row is fully visible. paint and
 * handlePointer both lay rows out from the content top minus that offset, a positive capacity
 * makes each insert drop the item at the far end, and the pointer state is static, so every list
 * shares it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ItemList extends Widget {
    /**
     * Widgets in display order, top to bottom; the insert methods set each new child's parent to
     * this list.
     */
    private Vector items;
    /**
     * Pixels the content is shifted upward; subtracted from every row's y in paint and
     * handlePointer, and clamped to 0 through total minus visible height while dragging.
     */
    private int scrollOffset;
    /**
     * Index of the highlighted row, 0 even for an empty list, so readers check it against the item
     * count first.
     */
    private int selectedIndex;
    /**
     * Selection captured by activate and restored by commandAction.
     */
    private int savedIndex;
    /**
     * Maximum item count when positive; 0, the default, means no limit.
     */
    private int capacity;
    /**
     * Only read in handleKey, where it decides whether key 7 notifies the parent.
     */
    private boolean wrapAround;
    /**
     * Style 1 draws the frame in paint and gets 4 pixels of padding on every side.
     */
    private byte style;
    private byte paddingLeft;
    private byte paddingRight;
    private byte paddingTop;
    private byte paddingBottom;
    /**
     * Static, so shared by every ItemList: dragStartY is the y of the last applied drag step, and
     * lastPointerX and lastPointerY hold the last press position.
     */
    private static int dragStartY = 0;
    private static int lastPointerX;
    private static int lastPointerY;

    /**
     * Uses style 1, the framed look with 4 pixels of padding.
     */
    public ItemList(Theme theme, boolean wrapAround, int width, int height) {
        this(theme, wrapAround, width, height, (byte)1);
    }

    public ItemList(Theme theme, boolean wrapAround, int width, int height, byte style) {
        super(width, height);
        this.items = new Vector();
        this.wrapAround = wrapAround;
        this.theme = theme;
        this.style = style;
        // Other styles leave all padding at 0 until setMargin sets it.
        if (style == 1) {
            this.paddingTop = 4;
            this.paddingLeft = 4;
            this.paddingRight = 4;
            this.paddingBottom = 4;
        }
    }

    /**
     * Returns the live Vector, so changes made through it skip parenting, capacity and scroll
     * updates.
     */
    public final Vector getItems() {
        return this.items;
    }

    public final int getCount() {
        return this.items.size();
    }

    /** The same padding on every side. */
    public final void setMargin(int margin) {
        // The byte cast wraps values above 127 to negatives.
        this.paddingLeft = this.paddingRight = this.paddingTop = this.paddingBottom = (byte)margin;
    }

    public final void setCapacity(int capacity) {
        // Items already above the new limit are not trimmed; only later inserts enforce it, and
        // ensureCapacity just reserves storage.
        this.capacity = capacity;
        this.items.ensureCapacity(capacity);
    }

    public final int contentWidth() {
        // Six pixels to the right of the rows hold the scrollbar that paint draws at paddingLeft
        // plus contentWidth; width 100 in style 1 gives 100 - 6 - 4 - 4 = 86.
        return this.width - 6 - this.paddingLeft - this.paddingRight;
    }

    private int contentHeight() {
        return this.height - this.paddingTop - this.paddingBottom;
    }

    public final synchronized void prependItem(Widget widget) {
        // When full, the bottom item is dropped before the new one goes on top.
        if (this.items.size() == this.capacity && this.capacity > 0) {
            this.items.removeElementAt(this.capacity - 1);
        }
        this.items.insertElementAt(widget, 0);
        // The selection moves down with its item only when it lay strictly between the first and
        // the new last row; at 0 it stays put and so lands on the new top item.
        if (this.selectedIndex > 0 && this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        }
        widget.setParent(this);
        this.updateScroll();
    }

    public final synchronized void appendItem(Widget widget) {
        // Taken before insertion; for an empty list it is false (0 against -1), yet selection 0
        // then points at the new item.
        boolean onLast = this.selectedIndex == this.items.size() - 1;
        if (this.items.size() == this.capacity && this.capacity > 0) {
            // Full: the top item goes and the new one joins at the bottom.
            this.items.removeElementAt(0);
            this.items.addElement(widget);
            // The selection shifts up to stay on its item, unless it was on the last row (it then
            // sits on the new last item) or at 0.
            if (!onLast & this.selectedIndex > 0) {
                --this.selectedIndex;
            }
        } else {
            this.items.addElement(widget);
            // A selection on the last row follows the appended item, so the newest item stays
            // selected.
            if (onLast) {
                ++this.selectedIndex;
            }
        }
        widget.setParent(this);
        this.updateScroll();
    }

    public final synchronized void add(String text, int id) {
        // Wraps the text in a LabelView as wide as the content, with the id cast to short; unlike
        // the other inserts it ignores capacity and leaves selection and scroll alone.
        LabelView styledItem = new LabelView(this.theme, (byte)0, this.contentWidth(), (byte)0);
        styledItem.setMargins(2, 2, 0, 0);
        styledItem.setId((short)id);
        // The ItemText gets the label as its last argument, and its reference is not kept here.
        new ItemText(0, text, this.theme, styledItem);
        styledItem.setParent(this);
        this.items.addElement(styledItem);
    }

    @Override
    public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
        // State 0 means unfocused, any other value focused, and 2 pressed.
        boolean focused = state != 0;
        boolean pressed = state == 2;
        // Three nested outlines use theme colours 1 to 3, or 5 to 7 when focused, and the inside
        // is filled with colour 8 when focused and not pressed, else 4.
        if (this.style == 1) {
            int outer = focused ? this.theme.getColor(5) : this.theme.getColor(1);
            int middle = !focused ? this.theme.getColor(2) : this.theme.getColor(6);
            int inner = !focused ? this.theme.getColor(3) : this.theme.getColor(7);
            int fill = !pressed & focused ? this.theme.getColor(8) : this.theme.getColor(4);
            // For width 100 the outlines start at x+1, x+2 and x+3 with widths 97, 95 and 93, and
            // the fill starts at x+4 with width 92.
            int w = this.width - 2;
            int h = this.height - 2;
            int frameX = x + 1;
            int frameY = y + 1;
            g.setColor(outer);
            g.drawRect(frameX, frameY, w - 1, h - 1);
            g.setColor(middle);
            g.drawRect(frameX + 1, frameY + 1, (w -= 2) - 1, (h -= 2) - 1);
            g.setColor(inner);
            g.drawRect(frameX + 2, frameY + 2, (w -= 2) - 1, (h -= 2) - 1);
            g.setColor(fill);
            g.fillRect(frameX + 3, frameY + 3, w - 2, h - 2);
        }
        // Rows are clipped to the content area inside the caller's clip; this ClipRect goes back
        // through recycle once the caller's clip is restored.
        ClipRect rowClip = clip.intersect(x + this.paddingLeft, y + this.paddingTop, this.contentWidth() + 1, this.contentHeight() - 1);
        rowClip.applyClip(g);
        int total = this.totalHeight();
        // The first row's y is the content top shifted up by scrollOffset, so scrolled-off rows
        // start above the clip.
        int rowY = y + this.paddingTop - this.scrollOffset;
        int count = this.items.size();
        for (int i = 0; i < count; ++i) {
            Widget widget = (Widget)this.items.elementAt(i);
            int rowHeight = widget.getHeight();
            // only rows reaching into the visible area are drawn
            if (rowY >= y + this.paddingTop || rowY + rowHeight >= y + this.paddingTop) {
                // The selected row gets a colour 8 background and, when focused and not pressed, a
                // colour 4 outline before the child paints over it.
                if (i == this.selectedIndex) {
                    g.setColor(this.theme.getColor(8));
                    g.fillRect(x + this.paddingLeft, rowY, this.contentWidth(), rowHeight);
                    if (!pressed & focused) {
                        g.setColor(this.theme.getColor(4));
                        g.drawRect(x + this.paddingLeft, rowY, this.contentWidth() - 1, rowHeight - 1);
                    }
                }
                widget.paint(g, x + this.paddingLeft, rowY, i == this.selectedIndex ? (byte)1 : (byte)0, rowClip);
            }
            // Stops once the next row would start below the content bottom, so rows below the view
            // are skipped.
            if ((rowY += rowHeight) <= y + this.paddingTop + this.contentHeight()) continue;
            break;
        }
        clip.applyClip(g);
        ClipRect.recycle(rowClip);
        // The scrollbar goes in the 6 pixels reserved by contentWidth and gets the content height,
        // total height and offset.
        Widget.drawScrollbar(g, this.theme, x + this.paddingLeft + this.contentWidth(), y + this.paddingTop, this.contentHeight(), total, this.scrollOffset);
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    private void updateScroll() {
        // Nothing to keep in view when the selection is out of range, as in an empty list.
        if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size()) {
            return;
        }
        int visible = this.contentHeight();
        // top ends up as the selected row's y relative to the visible top.
        int top = -this.scrollOffset;
        for (int i = 0; i < this.selectedIndex; ++i) {
            top += ((Widget)this.items.elementAt(i)).getHeight();
        }
        int rowHeight = ((Widget)this.items.elementAt(this.selectedIndex)).getHeight();
        // Example: visible 100, rows 30 high, selection 4 and offset 0 give top 120; 120 + 30 >
        // 100, so the offset grows by 50 and the row's bottom meets the view's bottom.
        if (top >= 0) {
            if (top + rowHeight > visible) {
                this.scrollOffset += top + rowHeight - visible;
            } else {
                // Fully visible: top becomes the full list height. If the list ends above the
                // bottom, scroll back so no empty space shows, but not past 0. For example, total
                // 80, visible 100 and offset 30 gives offset 0.
                top += this.scrollOffset + rowHeight;
                for (int i = this.selectedIndex + 1; i < this.items.size(); ++i) {
                    top += ((Widget)this.items.elementAt(i)).getHeight();
                }
                if (top - this.scrollOffset < visible) {
                    this.scrollOffset = Math.max(0, top - visible);
                }
            }
        } else {
            // The row starts above the view: adding the negative top scrolls up until the row's
            // top meets the view's top.
            this.scrollOffset += top;
        }
    }

    private void moveSelection(int step) {
        // Only the sign of step counts; movement stops at either end with no wrapping, and
        // scrolling follows.
        if (step < 0 && this.selectedIndex > 0) {
            --this.selectedIndex;
        } else if (step > 0 && this.selectedIndex < this.items.size() - 1) {
            ++this.selectedIndex;
        }
        this.updateScroll();
    }

    @Override
    public final int handleKey(int key) {
        // Key 7 activates: it releases the panel's pressed state, then notifies the parent when
        // wrapAround is set and a valid row is selected. Every key, handled or not, is returned
        // unchanged.
        if (key == 7) {
            ClockedMenuPanel clockedMenuPanel = this.getPanel();
            if (clockedMenuPanel != null) {
                clockedMenuPanel.releasePressed();
            }
            if (this.wrapAround && this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
                this.notifyParent(this);
            }
        } else if (key == 6) {
            this.moveSelection(1);
        } else if (key == 5) {
            this.moveSelection(-1);
        }
        return key;
    }

    @Override
    public final int getType() {
        return 4;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getSelectedValue() {
        // Id of the selected child, as set by setId in add, or -1 when no valid row is selected.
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

    public final void setSelected(int index) {
        // Negative indexes become 0 and indexes above the item count become the last index before
        // the view scrolls to the row.
        if (index < 0) {
            index = 0;
        }
        if (index > this.items.size()) {
            index = this.items.size() - 1;
        }
        this.selectedIndex = index;
        this.updateScroll();
    }

    private int totalHeight() {
        int total = 0;
        for (int i = this.items.size() - 1; i >= 0; --i) {
            Widget widget = (Widget)this.items.elementAt(i);
            total += widget.getHeight();
        }
        return total;
    }

    public final void reset() {
        // Clears rows, scroll and selection; capacity, savedIndex and padding are kept.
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
        // The command is not inspected: any command returns the selection to the row saved by
        // activate.
        this.setSelected(this.savedIndex);
        ClockedMenuPanel clockedMenuPanel = this.getPanel();
        if (clockedMenuPanel != null) {
            clockedMenuPanel.releasePressed();
        }
    }

    @Override
    public final Command[] getLeftCommands() {
        // A new one-command array on each call, labelled from UMidlet.messages[2], with this list
        // as handler.
        return new Command[]{new Command(0, UMidlet.messages[2], this, null)};
    }

    public final void setHeight(int height) {
        // Re-scrolls so the selection stays visible at the new height.
        this.height = height;
        this.updateScroll();
    }

    @Override
    public final void setWidth(int width) {
        Widget widget;
        if (this.width == width) {
            return;
        }
        // The frame (padding plus 6) keeps its size and only the content width changes: style 1
        // going from 100 to 120 gives each child 120 - 14 = 106.
        int contentWidth = width - (this.width - this.contentWidth());
        // A width too small for the frame is ignored and the old width kept.
        if (contentWidth <= 0) {
            return;
        }
        for (int i = this.items.size() - 1; i >= 0; --i) {
            widget = (Widget)this.items.elementAt(i);
            if (widget instanceof LabelView) {
                // LabelViews are replaced by the result of LabelView.resize, while other widgets
                // resize in place.
                LabelView labelView = LabelView.resize((LabelView)widget, contentWidth, (byte)0);
                this.items.setElementAt(labelView, i);
                continue;
            }
            widget.setWidth(contentWidth);
        }
        this.width = width;
    }

    @Override
    public final int getPreferredWidth() {
        Widget widget;
        // Frame width plus the widest child's preferred width.
        int frameWidth = this.width - this.contentWidth();
        int widest = 0;
        for (int i = this.items.size() - 1; i >= 0; --i) {
            widget = (Widget)this.items.elementAt(i);
            if (widget instanceof LabelView) {
                widest = Math.max(widest, ((LabelView)widget).getPreferredWidth());
                continue;
            }
            widest = Math.max(widest, widget.getPreferredWidth());
        }
        return frameWidth + widest;
    }

    @Override
    public final boolean hitTest(int x, int y) {
        return this.contains(x, y);
    }

    @Override
    public final boolean handlePointer(int type, int x, int y) {
        int hitIndex = -1;
        // Type 1 is a press, 2 a drag and 3 a release.
        if (type == 1) {
            lastPointerX = x;
            lastPointerY = y;
            dragStartY = y;
        }
        int rowWidth = this.width - 2;
        int visible = this.contentHeight();
        if (type == 2) {
            int total = this.totalHeight();
            if (total > visible) {
                // Finger travel is scaled by total over visible height: total 300, visible 100 and
                // a 10-pixel drag down give step 30, lowering the offset by 30 before clamping to
                // 0 through 200.
                int step = (y - dragStartY) * total / visible;
                if (step != 0) {
                    this.scrollOffset -= step;
                    // dragStartY moves only when a step was applied, so small moves add up until
                    // they yield one.
                    dragStartY = y;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset > total - visible) {
                        this.scrollOffset = total - visible;
                    }
                }
            }
            return true;
        }
        // Hit rows are laid out from a fixed 4 pixels in the list's own coordinates, minus
        // scrollOffset; only x from 4 up to 4 plus width minus 2 counts.
        int rowY = 4 - this.scrollOffset;
        int count = this.items.size();
        for (int i = 0; i < count; ++i) {
            Widget widget = (Widget)this.items.elementAt(i);
            int rowHeight = widget.getHeight();
            if ((rowY >= 0 || rowY + rowHeight >= 0) && x >= 4 && x < 4 + rowWidth && y >= rowY && y <= rowY + rowHeight) {
                hitIndex = i;
                break;
            }
            // The search ends at the first row starting at or below the visible height.
            if ((rowY += rowHeight) >= visible) {
                break;
            }
        }
        if (type == 1) {
            if (hitIndex >= 0) {
                // A press on a row selects it at once and scrolls it into view.
                this.selectedIndex = hitIndex;
                this.updateScroll();
            }
        } else if (type == 3) {
            // a release only counts as a tap where the press happened
            if (lastPointerX != x || lastPointerY != y) {
                return true;
            }
            // A tap on the already selected row queues key 7 on the canvas, the key handleKey uses
            // to activate.
            if (hitIndex == this.selectedIndex) {
                canvas.setPendingKey(7);
            }
        }
        return true;
    }

    @Override
    protected final void onChildChanged(Widget widget, boolean widthChanged, boolean heightChanged) {
        // A child that changes size can move the selected row, so the scroll is recomputed.
        this.updateScroll();
    }
}
