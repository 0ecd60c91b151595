package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.GameCanvas;
import uclient.Main.UMidlet;

public final class Metrics {

    public static Font font;
    /** Maximum popup height and maximum panel width */
    private static int maxPopupHeight, maxPanelWidth;
    /** Maximum title width and height of the menu bar */
    private static int maxTitleWidth, barHeight;
    /** Size of the sub-menu arrow */
    private static int arrowSize;
    /** Last seen Y value during a pointer drag operation */
    private int lastY = 0;
    /** X coordinate where the pointer was last pressed */
    private static int lastPointerX = 0;
    /** Y coordinate where the pointer was last pressed */
    private static int lastPointerY = 0;
    /** Layout direction (1 = left, 2 = right) */
    private int direction;
    private Theme palette;
    /** Menu title shown as the popup header */
    private final String title;
    /** The commands displayed in this menu */
    private final Vector items;
    /** Whether numeric shortcuts are displayed next to items */
    private boolean showNumbers;
    /** Cached label for the sole item when only one command is present */
    private String firstItemText;
    /** Current vertical scroll offset for long lists */
    private int scrollOffset;
    /** Currently selected item index (-1 if none) */
    private int selectedIndex = -1;
    /** Cached maximum width needed for the contents */
    private int contentWidth;
    /** Whether this menu is currently expanded/visible */
    private boolean expanded;
    private boolean needsCopy;
    /** X drawing offset used when rendering sub-menus */
    private int offsetX;
    /** Y drawing offset used when rendering sub-menus */
    private int offsetY;
    /** Currently opened child sub-menu, or null if none */
    private Metrics child;
    /** Parent menu this instance is attached to */
    private Metrics parent;

    /**
     * Must run before any Metrics is built or painted, since the constructor and every layout step
     * read the static font and sizes set here.
     */
    public static void initSizes(GameCanvas canvas) {
        font = Widget.font;
        // Half of two thirds of the font height. A 15 px font gives 30/3/2 = 5, so the arrow
        // triangle is 5 px wide and 10 px tall.
        arrowSize = font.getHeight() * 2 / 3 / 2;
        maxTitleWidth = ClockedMenuPanel.scaleWidth(canvas.getScreenWidth());
        // Popups take at most 80% of the canvas, so a width of 240 gives maxPanelWidth = 192.
        maxPanelWidth = 8 * canvas.getScreenWidth() / 10;
        maxPopupHeight = 8 * canvas.getScreenHeight() / 10;
        // Menu bar height is font height plus one. On devices with both keys and pointer it grows
        // by half, so 16 becomes 24.
        barHeight = font.getHeight() + 1;
        if (canvas.isHardwareKeys() && canvas.hasPointerEvents()) {
            barHeight = barHeight * 3 / 2;
        }
    }

    public static int getPanelWidth() {
        return maxPanelWidth;
    }

    public Metrics(Theme palette, String title, int initialSize, int direction) {
        this.palette = palette;
        this.direction = direction;
        this.title = Widget.truncate(title, font, maxTitleWidth, false);
        items = new Vector(initialSize);
    }

    public final void setEnabled(boolean show) {
        this.showNumbers = show;
    }

    public final int getSide() {
        return direction;
    }

    public final Theme getTheme() {
        return palette;
    }

    public final int getBackground() {
        return palette.getColor(8);
    }

    public final int getBorder() {
        return palette.getColor(5);
    }

    /**
     * Adds a command to the menu. If nested menus are involved a copy is
     * created lazily in {@link #getSubItem()}.
     */
    public final void add(Command c) {
        items.addElement(c);
        c.setPalette(palette);
        // Only the first item's text is cached, and getLabel uses it only while the menu holds
        // exactly one item without a sub-menu; otherwise the title is shown.
        if (items.size() == 1 && !c.hasSubmenu()) {
            firstItemText = Widget.truncate(c.getText(), font, maxTitleWidth, false);
        }
        // The first added selectable item becomes the selection, because stepping forward from -1
        // starts at index 0.
        if (selectedIndex < 0) {
            moveSelection(1, false);
        }
        int type = c.getType();
        /* these command types make the menu be copied before it is shown */
        if (type == 11 || type == 10 || type == 13 || type == 16) {
            needsCopy = true;
        }
        // The sub-menu's flag is read now. Items added to that sub-menu later do not update this
        // menu.
        if (c.hasSubmenu()) {
            needsCopy |= c.getSubmenu().needsCopy;
        }
    }

    public final Vector getCommands() {
        return items;
    }

    public final String getLabel() {
        return items.size() != 1 || firstItemText == null ? title : firstItemText;
    }

    /** Width reserved for item numbers when shown */
    private int numberWidth() {
        // Room for one digit plus 4 px padding.
        return showNumbers ? font.stringWidth("0") + 4 : 0;
    }

    /** Width reserved for sub-menu arrows */
    private int arrowWidth() {
        // The arrow column is reserved on every row as soon as any item has a sub-menu.
        for (int i = items.size() - 1; i >= 0; --i) {
            if (((Command) items.elementAt(i)).hasSubmenu()) {
                return arrowSize + 1;
            }
        }
        return 0;
    }

    /**
     * Creates a copy of this menu containing copies of its visible items.
     */
    public final Metrics copy() {
        // Hidden items are dropped. add rebuilds the label cache, the selection and
        // needsCopy for the copy.
        int size = items.size();
        Metrics menu = new Metrics(palette, title, size, direction);
        menu.showNumbers = showNumbers;

        for (int j = 0; j < size; ++j) {
            Command c = (Command) items.elementAt(j);
            if (c.isVisible()) {
                menu.add(c.copy());
            }
        }
        return menu;
    }

    /** Updates enabled state of sub-menu entries */
    private void refresh() {
        // Depth first, so a nested sub-menu's enabled state is settled before its parent entry is
        // enabled or disabled from it.
        for (int i = items.size() - 1; i >= 0; --i) {
            Command c = (Command) items.elementAt(i);
            if (c.hasSubmenu()) {
                Metrics menu = c.getSubmenu();
                menu.refresh();
                c.setEnabled(menu.hasEnabledItem());
            }
        }
    }

    /** @return true if at least one item is enabled */
    private boolean hasEnabledItem() {
        for (int i = items.size() - 1; i >= 0; --i) {
            Command c = (Command) items.elementAt(i);
            if (c.isVisible() && !c.isDisabled()) {
                return true;
            }
        }
        return false;
    }

    /** Detaches this menu from its parent; recursive closes the whole chain */
    private void closeChild(boolean recursive) {
        // Without recursion only the parent's child link is cleared. With it, every ancestor is
        // detached too, and each level, root included, loses its expanded flag.
        if (parent != null) {
            parent.openChild(null);

            /* close all parents */
            if (recursive) {
                parent.closeChild(recursive);
            }
        }

        if (recursive) {
            expanded = false;
        }
    }

    /**
     * Opens the specified sub-menu under the current item position.
     *
     * @param sub menu to open or null to close the current one
     */
    private void openChild(Metrics sub) {
        // Passing null only clears the link; the old sub-menu keeps its own state.
        this.child = sub;
        if (sub != null) {
            Theme palette = this.palette;
            sub.palette = palette;
            for (int i = sub.items.size() - 1; i >= 0; --i) {
                ((Command) sub.items.elementAt(i)).setPalette(palette);
            }

            boolean showNumbers = this.showNumbers;
            sub.showNumbers = showNumbers;
            // A stale grandchild would otherwise be painted and receive keys, since both walk the
            // child chain.
            sub.child = null;
            sub.direction = direction;
            sub.parent = this;
            // layout must run first because it sets the contentWidth used for width below.
            sub.layout();

            int width = sub.contentWidth + sub.numberWidth() + sub.arrowWidth();
            int height = Math.min(sub.totalHeight(), maxPopupHeight);

            // Opens beside this menu's columns but stays at least 12 px clear of the right edge.
            sub.offsetX = Math.min(offsetX + contentWidth + numberWidth() + arrowWidth() + 2, Widget.canvas.getScreenWidth() - width - 12);
            // Aligns with the selected row through contentTopOffset and stays above the menu bar,
            // then rises by half a font height.
            sub.offsetY = Math.min(offsetY + Math.min(totalHeight(), maxPopupHeight) - contentTopOffset(),
                    Widget.canvas.getScreenHeight() - height - barHeight) - font.getHeight()/2;
        }
    }

    /** Opens the currently selected item if it has a sub-menu */
    private void openSelected() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            Command item = (Command) items.elementAt(selectedIndex);
            if (item.hasSubmenu()) {
                openChild(item.getSubmenu());
            }
        }
    }

    /**
     * Internal painting routine for this menu and any open sub-menus.
     *
     * @param g graphics context
     * @param left left coordinate of root menu
     * @param right right coordinate of root menu
     * @param top top coordinate of root menu
     */
    private void paintChain(Graphics g, int left, int right, int top) {
        Metrics menu = this;
        do {
            int aw = menu.arrowWidth();
            int nw = menu.numberWidth();
            int labelX = (menu.direction == 1) ? nw : aw + nw;
            int width = menu.contentWidth + nw + aw;
            int background = menu.getBackground();
            int foreground = menu.getBorder();
            int height = menu.totalHeight();
            boolean cutOff = false;
            // A menu that fits gets one extra pixel for the border. A taller one is clipped to the limit
            // and gets a 6 px scrollbar, which shifts right-aligned menus 6 px left.
            if (height < maxPopupHeight) {
                ++height;
            } else {
                height = maxPopupHeight;
                cutOff = true;
            }

            int x = (menu.direction == 1)
                    ? left + menu.offsetX
                    : (cutOff ? (right - menu.offsetX - width - 6) : (right - menu.offsetX - width));
            // Menus grow upward from the menu bar, and offsetY lifts sub-menus further up.
            int y = top - menu.offsetY - height - 3;

            g.setColor(background);
            g.fillRect(x, y, width, height);

            if (cutOff) {
                Widget.drawScrollbar(g, menu.palette, x + width, y + 1, height - 1, menu.totalHeight(), menu.scrollOffset);
            }

            // The caller's clip is saved and restored after the items are clipped to the popup.
            // Both rectangles go back to the pool at the end.
            ClipRect menuClip = ClipRect.obtainFromClip(g);

            ClipRect itemClip = ClipRect.obtain(x, y, width, height);
            itemClip.applyClip(g);
            ++y;
            int n = 1;

            for (int drawY = y - menu.scrollOffset,
                         i = 0,
                         c = menu.items.size(); i < c; ++i) {
                Command item = (Command) menu.items.elementAt(i);
                LabelView label = item.getLabelView();
                int itemHeight = label.getHeight();
                // A row is drawn when any part of it lies below the popup top, so rows scrolled
                // partly out still show.
                if (drawY > y || drawY + itemHeight > y) {
                    if (i == menu.selectedIndex) {
                        g.setColor(menu.palette.getColor(4));
                        g.fillRect(x, drawY, width, itemHeight);
                    }

                    label.paint(g, x + labelX, drawY, (byte) 0, itemClip);

                    // n counts only selectable rows, up to 10. n % 10 shows the tenth as 0, which
                    // matches number key 8 in dispatch.
                    if (menu.showNumbers && n <= 10 && item.isSelectable()) {
                        g.setFont(font);
                        g.setColor(menu.palette.getColor(10));
                        g.drawString(
                                Integer.toString(n % 10),
                                x + labelX - 2,
                                drawY + (itemHeight - font.getHeight()) / 2,
                                Graphics.RIGHT | Graphics.TOP
                        );
                    }

                    if (item.hasSubmenu()) {
                        int arrowX = (menu.direction == 1)
                                ? (x + width - aw)
                                : (x + 1);
                        // The triangle is centred on the row and points right for direction 1,
                        // left otherwise.
                        int arrowY = drawY + (itemHeight - arrowSize * 2) / 2;

                        int x1 = arrowX, y1 = arrowY;
                        int x2 = arrowX, y2 = arrowY + arrowSize * 2;
                        int x3 = arrowX + arrowSize, y3 = arrowY + arrowSize;
                        if (menu.direction != 1) {
                            x1 += arrowSize;
                            x2 += arrowSize;
                            x3 -= arrowSize;
                        }
                        g.setColor(menu.palette.getColor(10));
                        g.fillTriangle(x1, y1, x2, y2, x3, y3);
                    }
                }

                drawY += itemHeight;
                // Rows past the bottom edge are not visited.
                if (drawY > y + height) {
                    break;
                }
                if (item.isSelectable()) {
                    ++n;
                }
            }

            menuClip.applyClip(g);
            g.setColor(foreground);
            if (cutOff) {
                // The wider border also encloses the scrollbar.
                g.drawRect(x - 1, y - 1, width + 6 + 1, height);
            } else {
                g.drawRect(x - 1, y - 1, width + 1, height);
            }
            if (menu.showNumbers) {
                g.drawLine(x + labelX, y - 1, x + labelX, y - 1 + height);
            }
            ClipRect.recycle(itemClip);
            ClipRect.recycle(menuClip);

            // Each open sub-menu is painted after its parent, and so over it.
            menu = menu.child;
        } while (menu != null);
    }

    /**
     * Top of the text inside the bottom menu bar, centred vertically. Height 320, bar 16 and font
     * 15 give 320-16+0+1 = 305.
     */
    public static int softKeyBaseline() {
        int itemHeight = barHeight;
        int textHeight = font.getHeight();
        return Widget.canvas.getScreenHeight() - itemHeight
                + (itemHeight - textHeight) / 2 + 1;
    }

    /** Draws this menu at the standard position */
    public final void paint(Graphics g) {
        int xLeft = 2;
        int xRight = Widget.canvas.getScreenWidth() - 2;
        int y = softKeyBaseline();

        g.setFont(font);
        g.setColor(palette.getColor(10));
        // While open, the bar shows a fixed text instead of the menu label.
        if (expanded) {
            g.drawString(UMidlet.messages[6], xLeft, y, Graphics.LEFT | Graphics.TOP);
        } else {
            String label = getLabel();
            if (direction == 1) {
                g.drawString(label, xLeft, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(label, xRight, y, Graphics.RIGHT | Graphics.TOP);
            }
        }

        if (expanded) {
            paintChain(g, xLeft, xRight, y);
        }
    }

    public final int getCommandCount() {
        return items.size();
    }

    /**
     * Y of the selected row relative to the visible top. It is negative when the row is scrolled
     * above the view.
     */
    private int contentTopOffset() {
        int top = -scrollOffset;
        for (int i = 0; i < selectedIndex; ++i) {
            LabelView content = ((Command) items.elementAt(i)).getLabelView();
            top += content.getHeight();
        }
        return top;
    }

    /**
     * Moves the selection by the given delta while skipping disabled items.
     *
     * @param delta direction delta (1 for forward, -1 for backward)
     * @param scroll true to scroll the view if needed
     */
    private void moveSelection(int delta, boolean scroll) {
        int size = items.size();
        if (size == 0) {
            return;
        }

        int current = selectedIndex;
        int attempts = 0;
        while (attempts < size) {
            // Adding size keeps the index non-negative for delta -1. At most size steps are tried;
            // if none is selectable the selection is unchanged.
            current = (current + delta + size) % size;
            if (((Command) items.elementAt(current)).isSelectable()) {
                selectedIndex = current;
                if (!scroll) {
                    return;
                }
                Metrics menu = this;
                int index = menu.selectedIndex;
                // Only scrolls when the list is taller than the popup. A row below the view scrolls down
                // just enough to show its bottom; a row above scrolls up to its top.
                if (index >= 0 && menu.totalHeight() > maxPopupHeight) {
                    int delta2 = menu.contentTopOffset();
                    LabelView content = ((Command) menu.items.elementAt(menu.selectedIndex)).getLabelView();
                    int selHeight = content.getHeight();
                    if (delta2 >= 0) {
                        if (delta2 + selHeight > maxPopupHeight) {
                            menu.scrollOffset += delta2 + selHeight - maxPopupHeight;
                        }
                    } else {
                        menu.scrollOffset += delta2;
                    }
                }
                return;
            }
            ++attempts;
        }
    }

    /**
     * Handles a key action. Codes: 1 cancel, 7 select, 3 and 4 horizontal,
     * 6 and 5 move the selection, 8 to 17 number keys.
     *
     * @param keyCode key constant
     * @return the key code for the codes 6 and 5, otherwise 0
     */
    public final int dispatch(int keyCode) {
        // Keys always act on the deepest open sub-menu.
        Metrics menu = this;
        while (menu.child != null) {
            menu = menu.child;
        }

        if (keyCode == 1) {
            menu.closeChild(true);
        } else if (keyCode == 7) {
            if (menu.selectedIndex >= 0 && menu.selectedIndex < menu.items.size()) {
                Command item = (Command) menu.items.elementAt(menu.selectedIndex);
                if (item.hasSubmenu()) {
                    menu.openChild(item.getSubmenu());
                } else {
                    menu.closeChild(true);
                    // The whole chain is closed before the listener runs.
                    item.getListener().commandAction(item);
                }
            } else {
                menu.closeChild(true);
            }
        } else if (keyCode == 3) {
            // Keys 3 and 4 swap roles with direction: one opens the selected sub-menu, the other
            // closes back to the parent.
            if (menu.direction == 1) {
                menu.closeChild(false);
            } else {
                menu.openSelected();
            }
        } else if (keyCode == 4) {
            if (menu.direction == 2) {
                menu.closeChild(false);
            } else {
                menu.openSelected();
            }
        } else if (keyCode == 6) {
            menu.moveSelection(1, true);
            // Movement keys return their own code; all other keys return 0.
            return keyCode;
        } else if (keyCode == 5) {
            menu.moveSelection(-1, true);
            return keyCode;
        } else if (menu.showNumbers && keyCode >= 8 && keyCode <= 17) {
            /* key 8 selects the tenth item */
            int target = keyCode == 8 ? 10 : keyCode - 8;
            // Numbers count only selectable rows, as they are painted: key 9 picks the first and
            // key 17 the ninth. dispatch(7) then activates the pick.
            Metrics source = menu;
            int count = 0;
            int i = 0;
            final int c = source.items.size();
            int index = -1;
            while (i < c) {
                Command item = (Command) source.items.elementAt(i);
                if (item.isSelectable()) {
                    ++count;
                    if (count == target) {
                        index = i;
                        break;
                    }
                }
                ++i;
            }
            if (index >= 0) {
                menu.selectedIndex = index;
                menu.dispatch(7);
            }
        }
        return 0;
    }

    private int totalHeight() {
        int height = 0;
        for (int i = items.size() - 1; i >= 0; --i) {
            Command c = (Command) items.elementAt(i);
            LabelView content = c.getLabelView();
            height += content.getHeight();
        }
        return height;
    }

    /**
     * Three passes: measure every item, take the widest, then give every item that width so
     * highlights line up.
     */
    private void layout() {
        int width = 0;
        int n = this.items.size();
        for (int i = 0; i < n; ++i) {
            Command item = (Command) this.items.elementAt(i);
            item.measure();
        }
        for (int i = 0; i < n; ++i) {
            Command item = (Command) this.items.elementAt(i);
            width = Math.max(width, item.getWidth());
        }
        for (int i = 0; i < n; ++i) {
            Command item = (Command) this.items.elementAt(i);
            item.setWidth(width);
        }
        contentWidth = width;
    }

    /**
     * Prepares this menu for display.
     *
     * @return the menu to show, or null if nothing is shown
     */
    public final Metrics getSubItem() {
        // Refresh first so sub-menu entries are enabled from their current contents before the
        // check.
        refresh();
        // Nothing is shown when no visible item is enabled.
        if (hasEnabledItem()) {
            /* ensure selection is valid */
            moveSelection(1, false);
            // Forward then back lands on a selectable row, returning to the old one when it is
            // still selectable.
            moveSelection(-1, false);
            /* single command shortcut */
            if (items.size() == 1 && !((Command) items.elementAt(0)).hasSubmenu()) {
                // A lone plain command runs at once, without opening a popup.
                dispatch(7);
                return null;
            }

            Metrics menu = this;
            // The copy, not this menu, is marked expanded, so callers must keep using the returned
            // menu.
            if (needsCopy) {
                /* show a copy of the menu */
                menu = menu.copy();
            }

            menu.layout();
            menu.expanded = true;
            return menu;
        }
        return null;
    }

    public final boolean isPersistent() {
        return expanded;
    }

    public static int softKeyHeight() {
        return barHeight;
    }

    /**
     * Standard processing of pointer-events.
     *
     * @param type pointer event type (1 press, 2 drag, 3 release)
     * @param x x coordinate
     * @param y y coordinate
     */
    public final void handlePointer(int type, int x, int y) {
        /* distribute to opened child-menu */
        Metrics menu = this;
        while (true) {
            // A press is recorded at every level of the chain. The release compares against it to
            // detect a tap.
            if (type == 1) {
                lastPointerX = x;
                lastPointerY = y;
                menu.lastY = y;
            }
            if (menu.child == null) {
                break;
            }
            menu = menu.child;
        }

        int itemHeight = menu.totalHeight();
        int menuHeight = maxPopupHeight;
        boolean cutOff = true;

        /* height of the menu */
        if (itemHeight < menuHeight) {
            /* content fits without scrolling */
            cutOff = false;
            menuHeight = itemHeight + 1;
        }
        if (type == 2) {
            if (cutOff) {
                // Drag is scaled by content over visible height: 400 px of content in a 200 px popup
                // scrolls 20 px per 10 px dragged. Dragging down lowers the offset, which stays
                // between 0 and itemHeight - maxPopupHeight.
                int d = (y - menu.lastY) * itemHeight / maxPopupHeight;
                if (d != 0) {
                    menu.scrollOffset -= d;
                    menu.lastY = y;
                    /* fix the scrolloffset */
                    if (menu.scrollOffset < 0) {
                        menu.scrollOffset = 0;
                    }
                    if (menu.scrollOffset > itemHeight - maxPopupHeight) {
                        menu.scrollOffset = itemHeight - maxPopupHeight;
                    }
                }
            }
            return;
        }

        // These edges mirror the geometry in paintChain and must change with it.
        int xLeft = 2 + menu.offsetX;
        int xRight = Widget.canvas.getScreenWidth() - 2 - menu.offsetX;
        int yBase = softKeyBaseline() - menu.offsetY;

        int width = menu.contentWidth + menu.numberWidth() + menu.arrowWidth();
        int top = yBase - menuHeight - 3 + 1;
        int left;
        if (menu.direction == 1) {
            left = xLeft + 1;
        } else {
            left = cutOff ? (xRight - width - 6 - 1) : (xRight - width - 1);
        }

        int hitIndex = -1;
        boolean capturedTopLevel = false;
        int c = menu.items.size();
        int itemYBase = top - menu.scrollOffset;
        for (int i = 0; i < c; ++i) {
            Command item = (Command) menu.items.elementAt(i);
            LabelView cmdLabel = item.getLabelView();

            int itemHeight2 = cmdLabel.getHeight();
            if (itemYBase > top || itemYBase + itemHeight2 > top) {
                if (x >= left && x <= left + width - 1
                        && y >= itemYBase && y <= itemYBase + itemHeight2) {
                    hitIndex = i;
                    capturedTopLevel = true;
                    break;
                }
            }
            itemYBase += itemHeight2;
            if (itemYBase > top + menuHeight) {
                break;
            }
        }

        // A hit on an unselectable row keeps capturedTopLevel, so a press there clears the
        // selection.
        if (capturedTopLevel && !((Command) menu.items.elementAt(hitIndex)).isSelectable()) {
            /* cannot be selected */
            hitIndex = -1;
        }

        if (type == 1) {
            if (capturedTopLevel) {
                /* select item */
                menu.selectedIndex = hitIndex;
            } else if (menu.parent == null) {
                /* cancel menu */
                Widget.canvas.setPendingKey(1);
            } else {
                // A press outside a sub-menu closes it and replays the press on the parent, so one
                // tap can pick a parent row.
                menu.closeChild(false);
                menu.parent.handlePointer(type, x, y);
            }
        } else if (type == 3) {
            // A release counts only if the pointer ends exactly where it was pressed and on the
            // row that press selected.
            if (lastPointerX != x || lastPointerY != y) {
                return;
            }
            if (menu.selectedIndex == hitIndex) {
                Widget.canvas.setPendingKey(7);
            }
        }
    }

}
