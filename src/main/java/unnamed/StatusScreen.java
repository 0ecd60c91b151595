/*
 * A scrolling list screen that tracks a focused item, a pressed (activated) item and a vertical
 * scroll offset, and draws a bottom bar with up to two soft keys and an optional clock. Keys and
 * pointer events are tried in turn: the pressed item first, then key mappings or bar touches, then
 * open soft-key menus, then focus movement within the list. Painting tiles the background, lets
 * the base class draw the children shifted by the scroll offset, then draws the focused item last
 * at the position recorded in paintItem, followed by the scroll bar, the bottom bar and any popup.
 * The clock state is static, so every instance shares it, and getValue reports when the clock text
 * is due for a repaint.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class StatusScreen extends ListBase implements ValueSource {
    // Clock shown in the bottom bar
    private static boolean clockActive;
    /**
     * 1 counts forward from clockBaseSeconds; any other value reads the device calendar.
     */
    private static int clockMode;
    /**
     * clockBaseSeconds is the seconds-of-day value that held at the instant clockStartMillis.
     */
    private static long clockStartMillis;
    private static long clockBaseSeconds;
    private static final StringBuffer timeBuffer = new StringBuffer(10);
    /**
     * cachedTime holds the last formatted clock text and lastClockUpdate the millisecond time it
     * was built; formatClock and getValue both read these two fields.
     */
    private static String cachedTime;
    private static long lastClockUpdate = 0;

    /**
     * Setting cachedTime to null makes the next formatClock call rebuild the text even inside its
     * 10 second reuse window.
     */
    public static void startClock(long baseSeconds, long millisAtThatSecond) {
        clockActive = true;
        clockBaseSeconds = baseSeconds;
        clockStartMillis = millisAtThatSecond;
        clockMode = 1; // counts from the given base time
        cachedTime = null;
    }

    public static void startRealClock() {
        clockActive = true;
        clockMode = 2; // real device time
        cachedTime = null;
    }

    public static void stopClock() {
        clockActive = false;
        cachedTime = null;
    }

    /**
     * Returns "HH:MM" and reuses the cached text while it is under 10 s old. In mode 1, for
     * example, base 86370 with 45 s elapsed gives 86415 s, which is 1440 minutes, so hours 24 % 24
     * = 0, minutes 0 and the text "00:00".
     */
    private static String formatClock() {
        long now = System.currentTimeMillis();
        if (cachedTime != null && now - lastClockUpdate < 10000) {
            return cachedTime;
        }
        lastClockUpdate = now;

        long hours, minutes;
        if (clockMode == 1) {
            long elapsed = (System.currentTimeMillis() - clockStartMillis) / 1000;
            long totalSeconds = clockBaseSeconds + elapsed;
            long totalMinutes = totalSeconds / 60;
            hours = (totalMinutes / 60) % 24;
            minutes = totalMinutes % 60;
        } else {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            hours = cal.get(java.util.Calendar.HOUR_OF_DAY);
            minutes = cal.get(java.util.Calendar.MINUTE);
        }

        // The buffer is static and shared, so the text is copied out with toString before the
        // method returns; each field is zero-padded to two digits.
        timeBuffer.setLength(0);
        if (hours < 10)
            timeBuffer.append("0");
        timeBuffer.append(hours);
        timeBuffer.append(":");
        if (minutes < 10)
            timeBuffer.append("0");
        timeBuffer.append(minutes);
        cachedTime = timeBuffer.toString();
        return cachedTime;
    }

    /** Returns the X offset that centers text six digits wide. */
    public static int clockCenterX(int screenWidth) {
        // Example: screen width 240 with a "0" 8 px wide gives (240 - 48) / 2 = 96.
        return (screenWidth - SoftKey.font.stringWidth("0") * 6) / 2;
    }

    public final void reset() {
    }

    /**
     * Returns 1 when more than 30 s have passed since the clock text was last built, and 0
     * otherwise. The formatClock call resets lastClockUpdate, so the next 30 s return 0. Because
     * paint also calls formatClock, each repaint pushes this interval back.
     */
    public final int getValue() {
        if (clockActive && showClock) {
            long now = System.currentTimeMillis();
            if (now - lastClockUpdate > 30000) { // 30s dirty interval
                formatClock(); // updates lastClockUpdate
                return 1;
            }
            return 0;
        }
        return 0;
    }

    private SoftKey leftSoftKey;
    private SoftKey rightSoftKey;
    /**
     * When backgroundSet is true, paintContents shifts the tiles by the scroll offset so the
     * background moves with the content.
     */
    private String backgroundPath;
    private boolean backgroundSet;
    private boolean showScrollBar = true;
    private boolean showClock;
    /**
     * Pixels of content scrolled off the top; scrollDown keeps it at or below content height minus
     * visible height, and consumeScroll keeps it at or above 0.
     */
    private int scrollOffset = 0;
    /**
     * fullHeight is the height including the bottom bar; height is what is left for the list after
     * the bar is reserved.
     */
    private int fullHeight;
    private int thumbWidth;
    private int thumbHeight;
    public boolean forceRedraw;

    private Item focusItem;
    /**
     * Set by activatePressed to the focused item. While set, it receives every key and pointer
     * event, and it is cleared only through releasePressed.
     */
    private Item pressedItem;
    private DataSource popup;
    private Hashtable itemKeyMap;
    /**
     * Focus items stashed by key name when toggleKeyBinding disables a key, so that focus can be
     * restored when the key is enabled again.
     */
    private Hashtable pendingItems;
    /**
     * Screen position recorded by paintItem for the focused item; Integer.MIN_VALUE means the
     * focused item was not reached while painting.
     */
    private static int hitX = Integer.MIN_VALUE;
    private static int hitY = 0;
    // 3: left soft key pressed, 5: right soft key pressed, 4: bar pressed outside both
    private static int touchState = 0;
    /**
     * pressX/pressY mark where a pointer press started, so a release at the same point counts as a
     * tap; lastDragY is the last y used for drag scrolling.
     */
    private static int lastDragY = 0;
    private static int pressX = 0;
    private static int pressY = 0;
    /**
     * Scratch containers reused by selectLargestGroup and guarded by synchronizing on
     * visibleItems, because they are static and shared by all instances.
     */
    private static final Vector visibleItems = new Vector<>();
    private static final Hashtable groupCounts = new Hashtable<>();

    public StatusScreen(Theme theme, int width, int height, byte alignment, boolean showClock) {
        // Six pixels are held back from the list width for the scroll bar column; getWidthWithBar
        // adds them back when the bar is shown.
        super(theme, width - 6, alignment);
        fullHeight = height;
        thumbHeight = thumbWidth = 1;
        this.showClock = showClock;
        updateHeight();
    }

    public final int getWidthWithBar() {
        return width + (showScrollBar ? 6 : 0);
    }

    /**
     * After clearing the items, focus moves to the first item findItemAfter finds in view, or to
     * null if there is none.
     */
    public final void resetSelection() {
        clearItems();
        setFocus(findItemAfter(null));
    }

    /**
     * On disable, if the current focus passes the container's tryAdd check, it is stashed under
     * the key's name and focus is cleared (restoreItem stays null). On enable, the stashed item is
     * taken back and refocused if the container still accepts it. In either case focus then falls
     * back to the first visible item, and the scroll offset is re-clamped so the focus is in view.
     */
    public final void toggleKeyBinding(int key, boolean enabled) {
        Item restoreItem = null;
        boolean add = false;
        ListBase container = findByKey(key);
        if (enabled) {
            Item stored;
            if (pendingItems != null && ((stored = (Item) pendingItems.remove(UMidlet.keyName(key))) != null)
                    && container != null && container.tryAdd(stored, false)) {
                add = true;
                restoreItem = stored;
            }
        } else if (focusItem != null && container != null && container.tryAdd(focusItem, false)) {
            if (pendingItems == null) {
                pendingItems = new Hashtable<>(5);
            }
            pendingItems.put(UMidlet.keyName(key), focusItem);
            add = true;
            restoreItem = null;
        }
        super.toggleKeyBinding(key, enabled);
        if (add) {
            setFocus(restoreItem);
        }
        if (focusItem == null) {
            setFocus(findItemAfter(null));
        }
        scrollDown(0);
        ensureFocusVisible();
    }

    public final void setKeyBinding(int sourceKey, int targetKey) {
        if (itemKeyMap == null) {
            itemKeyMap = new Hashtable<>();
        }
        // A targetKey of 0 removes the mapping for sourceKey.
        if (targetKey != 0) {
            itemKeyMap.put(UMidlet.keyName(sourceKey), UMidlet.keyName(targetKey));
        } else {
            itemKeyMap.remove(UMidlet.keyName(sourceKey));
        }
    }

    public final void setThumbPercent(int wPct, int hPct) {
        // Both thumb sizes are scaled from the list width, and the +1 keeps each at least 1.
        // Example: width 100 with 50% and 20% gives 51 and 21.
        thumbWidth = width * wPct / 100 + 1;
        thumbHeight = width * hPct / 100 + 1;
    }

    public final SoftKey getSoftKey(int position) {
        return position == 1 ? leftSoftKey : rightSoftKey;
    }

    public final void attachSoftKey(SoftKey key) {
        // A key whose value is not positive empties its slot (1 = left, anything else = right) and
        // is not bound. The height is then recomputed because the bar may appear or vanish.
        boolean hasValue = key.getValue() > 0;
        if (key.getPosition() == 1) {
            leftSoftKey = hasValue ? key : null;
        } else {
            rightSoftKey = hasValue ? key : null;
        }
        if (hasValue) {
            key.bind(this);
        }
        updateHeight();
    }

    public final void updateHeight() {
        // The bar is reserved whenever either soft key exists or the clock is both running and
        // enabled for this screen.
        if (leftSoftKey == null && rightSoftKey == null && (!clockActive || !showClock)) {
            height = fullHeight;
        } else {
            height = fullHeight - SoftKey.getSoftKeyHeight();
        }
    }

    public final synchronized void reset2() {
        // setFocus(null) releases any pressed item and fires onFocusLost before the base class
        // clears its state.
        setFocus(null);
        pressedItem = null;
        focusItem = null;
        scrollOffset = 0;
        super.reset2();
        updateHeight();
    }

    public final int getVisibleHeight() {
        return height;
    }

    /**
     * Returns false without scrolling while an item is pressed or either soft-key menu is open.
     * Event 3 scrolls up and event 4 scrolls down, and the distance per event is capped at one
     * visible height.
     */
    public final boolean handleScroll(int eventType, int scrollStep, int direction) {
        if (pressedItem != null) {
            return false;
        }
        if (leftSoftKey != null && leftSoftKey.isMenu()) {
            return false;
        }
        if (rightSoftKey != null && rightSoftKey.isMenu()) {
            return false;
        }

        if (eventType == 3 || eventType == 4) {
            int visibleHeight = height - SoftKey.getSoftKeyHeight();
            int maxScroll = getHeight() - visibleHeight;
            maxScroll = Math.min(visibleHeight, maxScroll);
            if (maxScroll <= 0) {
                return true;
            }
            // Step sizes are maxScroll * step / 28, and step 1 takes whatever steps 2 to 7 leave
            // over. Example: maxScroll 280 gives steps 2 to 7 as 20+30+40+50+60+70 = 270, so step
            // 1 moves 10, and steps 1 to 7 together cover exactly 280.
            int scrollAmount = maxScroll * scrollStep / 28;
            if (scrollStep == 1) {
                scrollAmount = maxScroll;
                for (int i = 2; i <= 7; i++) {
                    scrollAmount -= maxScroll * i / 28;
                }
            }
            if (eventType == 3) {
                consumeScroll(scrollAmount);
            } else {
                scrollDown(scrollAmount);
            }
            // After the step-1 event, focus that has left the screen is dropped and replaced by
            // the nearest visible item in the scroll direction.
            if (scrollStep == 1) {
                if (focusItem != null && !fitsOnScreen(focusItem)) {
                    setFocus(null);
                }
                if (focusItem == null) {
                    Item nextFocus = eventType == 3 ? findItemBefore(focusItem) : findItemAfter(focusItem);
                    setFocus(nextFocus);
                }
            }
        }
        return true;
    }

    /**
     * Returns 0 when a soft key consumed the key; otherwise it returns the key, or the pressed
     * item's result. Keys 3/5 move focus back, 4/6 move it forward and 7 activates the focused
     * item.
     */
    public final int handleKeyPress(int key) {
        if (pressedItem != null) {
            return pressedItem.handleKey(key);
        }
        if (itemKeyMap != null) {
            // A mapped key jumps focus to the item registered under the target id and activates it
            // at once, provided it is selectable and passes tryAdd.
            Integer target = (Integer) itemKeyMap.get(UMidlet.keyName(key));
            if (target != null) {
                Item targetItem = itemAt(target.intValue(), true);
                if (targetItem != null && targetItem.isSelectable() && tryAdd(targetItem, true)) {
                    setFocus(targetItem);
                    ensureFocusVisible();
                    if (focusItem == targetItem) {
                        activatePressed();
                    }
                    return key;
                }
                // A detached BorderedPanel is toggled rather than focused.
                if (targetItem instanceof BorderedPanel && ((BorderedPanel) targetItem).isDetached()) {
                    toggleItem(targetItem);
                    return key;
                }
            }
        }

        if (leftSoftKey != null && leftSoftKey.isMenu()) {
            return leftSoftKey.handleKey(key);
        }
        if (rightSoftKey != null && rightSoftKey.isMenu()) {
            return rightSoftKey.handleKey(key);
        }

        if (key == 1 && leftSoftKey != null) {
            leftSoftKey.activate();
            return 0;
        }
        if (key == 2 && rightSoftKey != null) {
            rightSoftKey.activate();
            return 0;
        }

        switch (key) {
            case 3:
            case 5:
                Item prevItem = findItemBefore(focusItem);
                boolean retried = false;
                // When nothing earlier is visible, the list scrolls up one default-font line and
                // searches again; if there is still nothing and the focus has scrolled out, focus
                // is dropped.
                if (prevItem == null) {
                    consumeScroll(Item.defaultFont.getHeight());
                    prevItem = findItemBefore(focusItem);
                    retried = true;
                }
                if (prevItem != null) {
                    setFocus(prevItem);
                } else if (retried && focusItem != null && !fitsOnScreen(focusItem)) {
                    setFocus(null);
                }
                break;
            case 4:
            case 6:
                Item nextItem = findItemAfter(focusItem);
                boolean retried2 = false;
                // Mirrors the backward case: scroll down one line, search again, and drop focus
                // that is no longer on screen.
                if (nextItem == null) {
                    scrollDown(Item.defaultFont.getHeight());
                    nextItem = findItemAfter(focusItem);
                    retried2 = true;
                }
                if (nextItem != null) {
                    setFocus(nextItem);
                } else if (retried2 && focusItem != null && !fitsOnScreen(focusItem)) {
                    setFocus(null);
                }
                break;
            case 7:
                if (focusItem != null) {
                    activatePressed();
                }
                break;
        }
        return key;
    }

    // ---- Search helpers ----

    public final int getItemOffset(Item item) {
        return computeOffset(item, null);
    }

    /**
     * Walks up the ListBase parents and adds each level's offset; xOutput is overwritten at every
     * level, so the x total is kept separately and written back at the end. The result is relative
     * to the viewport top. Example: 20 px inside a list that sits 100 px down, with scroll 50,
     * gives 70.
     */
    private int computeOffset(Item item, int[] xOutput) {
        int yOffset = 0;
        int xOffset = 0;
        Item cur = item;
        Item parent = item.parent;
        while (parent instanceof ListBase) {
            yOffset += ((ListBase) parent).offsetOf(cur, xOutput);
            if (xOutput != null) {
                xOffset += xOutput[0];
            }
            cur = parent;
            parent = parent.parent;
        }
        if (xOutput != null) {
            xOutput[0] = xOffset;
        }
        return yOffset - scrollOffset;
    }

    private boolean fitsOnScreen(Item item) {
        int itemTop = computeOffset(item, null);
        int itemBottom = itemTop + item.getHeight();
        // A nonzero checkFit result for the item's bottom against the range 0..height counts as
        // not fitting.
        if (ListBase.checkFit(item, itemBottom, 0, height) != 0) {
            return false;
        }
        return true;
    }

    /**
     * A negative offset scrolls up by the overshoot; an item that runs past the bottom scrolls
     * down by the overflow. Example: offset 180, item height 40, height 200 gives a scroll down of
     * 20.
     */
    private void ensureFocusVisible() {
        Item focus = focusItem;
        if (focus == null) {
            return;
        }
        int offset = computeOffset(focus, null);
        if (offset < 0) {
            consumeScroll(-offset);
        } else if (offset > 0) {
            int screenHeight = height;
            int itemHeight = focus.getHeight();
            if (offset + itemHeight > screenHeight) {
                scrollDown(offset + itemHeight - screenHeight);
            }
        }
    }

    private void activatePressed() {
        // Callers check that focusItem is non-null before calling.
        pressedItem = focusItem;
        pressedItem.activate();
    }

    public final void releasePressed() {
        // Requires a pressed item; setFocus checks for one before calling.
        pressedItem.deactivate();
        pressedItem = null;
    }

    /**
     * Setting the same item does nothing. Otherwise any pressed item is released first, then the
     * old item loses focus and the new one gains it.
     */
    private void setFocus(Item item) {
        if (item == focusItem) {
            return;
        }
        if (pressedItem != null) {
            releasePressed();
        }
        if (focusItem != null) {
            focusItem.onFocusLost();
        }
        focusItem = item;
        if (focusItem != null) {
            focusItem.onFocusGained();
        }
    }

    // position 1: left soft key, 2: right soft key
    private int getSoftKeyWidth(int position) {
        // While the pressed item supplies labels, position 1 measures getAltLabel and position 2
        // measures getLabel, matching where paint draws them. Each width includes 4 px padding,
        // and 0 means nothing is drawn in that slot.
        Item current = pressedItem;
        String leftLabel = current != null ? current.getLabel() : null;
        String rightLabel = current != null ? current.getAltLabel() : null;
        if (leftLabel != null || rightLabel != null) {
            if (position == 1) {
                return rightLabel != null ? SoftKey.font.stringWidth(rightLabel) + 4 : 0;
            }
            return leftLabel != null ? SoftKey.font.stringWidth(leftLabel) + 4 : 0;
        }
        // When a menu is open, the left slot shows labels[6] and the right slot is empty.
        boolean rightMenuOpen = rightSoftKey != null ? rightSoftKey.isMenu() : false;
        if (position == 1) {
            if (rightMenuOpen) {
                return SoftKey.font.stringWidth(UMidlet.labels[6]) + 4;
            }
            if (leftSoftKey == null) {
                return 0;
            }
            if (leftSoftKey.isMenu()) {
                return SoftKey.font.stringWidth(UMidlet.labels[6]) + 4;
            }
            return SoftKey.font.stringWidth(leftSoftKey.getLabel()) + 4;
        }
        boolean leftMenuOpen = leftSoftKey != null ? leftSoftKey.isMenu() : false;
        if (leftMenuOpen) {
            return 0;
        }
        if (rightSoftKey == null) {
            return 0;
        }
        if (rightSoftKey.isMenu()) {
            return 0;
        }
        return SoftKey.font.stringWidth(rightSoftKey.getLabel()) + 4;
    }

    /**
     * Other items paint at once. The focused item only records its position, so paintContents can
     * draw it afterwards, on top of its neighbours and with a focus state.
     */
    public final void paintItem(Graphics g, int x, int y, Item item, ClipRect clip) {
        if (focusItem != item) {
            item.paint(g, x, y, (byte) 0, clip);
        } else {
            hitX = x;
            hitY = y;
        }
    }

    public final void paint(Graphics g, int x, int y, byte paintState) {
        ClipRect savedClip = ClipRect.obtainFrom(g);
        // The clip covers the list plus the scroll bar column and stops one pixel above height;
        // the caller's clip is restored and both rectangles go back to the pool.
        ClipRect region = ClipRect.obtain(x, y, getWidth() + 6, height - 1);
        paintContents(g, x, y, paintState, region);
        savedClip.applyClip(g);
        ClipRect.recycle(region);
        ClipRect.recycle(savedClip);
    }

    public final void paintContents(Graphics g, int x, int y, byte paintState, ClipRect clip) {
        if (paintState == 0) {
            g.setColor(theme.highlightTextColor);
            g.fillRect(x, y, width, height);
        }

        // Tiles are counted by rounding up. Example: width 234 with 50 px tiles gives 5 columns.
        // When backgroundSet is true, the tiles start (scrollOffset % tile height) pixels higher
        // and one extra row fills the gap: scroll 130 with 50 px tiles starts 30 px above y.
        if (backgroundPath != null) {
            Image bg = ImageCache.load(backgroundPath, null);
            if (bg != null) {
                int bgW = bg.getWidth();
                int bgH = bg.getHeight();
                int cols = width / bgW + (width % bgW > 0 ? 1 : 0);
                int rows = height / bgH + (height % bgH > 0 ? 1 : 0) + (backgroundSet ? (scrollOffset % bgH > 0 ? 1 : 0) : 0);
                int startY = y - (backgroundSet ? scrollOffset % bgH : 0);
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        g.drawImage(bg, x + col * bgW, startY + row * bgH, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // The sentinel is reset so that, after the children are painted, an unchanged hitX shows
        // the focused item was off screen, and focus is then dropped.
        hitX = Integer.MIN_VALUE;
        super.paintContents(g, x, y - scrollOffset, paintState, clip);

        if (focusItem != null) {
            if (hitX == Integer.MIN_VALUE) {
                setFocus(null);
            } else {
                // State 2 draws the item as pressed, state 1 as focused.
                byte focusState = pressedItem == focusItem ? (byte) 2 : (byte) 1;
                focusItem.paint(g, hitX, hitY, focusState, clip);
            }
        }

        if (showScrollBar) {
            int contentHeight = getHeight();
            Item.drawScrollBar(g, theme, x + width, y, height, contentHeight, scrollOffset);
        }

        // Bottom bar background + softkeys
        Item current = pressedItem;
        String leftLabel = current != null ? current.getAltLabel() : null;
        String rightLabel = current != null ? current.getLabel() : null;
        // The bar is drawn when there is a soft key, a pressed-item label or a visible clock. The
        // clip is widened to the whole screen because the bar lies below the list's clip, and
        // colours come from the left key, then the right key, then the theme.
        if (leftSoftKey != null || rightSoftKey != null || leftLabel != null || rightLabel != null
                || (clockActive && showClock)) {
            g.setClip(0, 0, Item.platform.getWidth(), Item.platform.getHeight());
            int bgColor = leftSoftKey != null ? leftSoftKey.getBackColor()
                    : rightSoftKey != null ? rightSoftKey.getBackColor() : theme.fillColor;
            int borderColor = leftSoftKey != null ? leftSoftKey.getBorderColor()
                    : rightSoftKey != null ? rightSoftKey.getBorderColor() : theme.outerBorderColor;
            int screenW = Item.platform.getWidth();
            int barY = Item.platform.getHeight() - SoftKey.getSoftKeyHeight();
            g.setColor(bgColor);
            g.fillRect(0, barY, screenW + 1, SoftKey.getSoftKeyHeight());
            g.setColor(borderColor);
            g.drawLine(0, barY, screenW + 1, barY);

            // During a bar touch on a soft key, that key's slot is filled with the pressed colour
            // at the width getSoftKeyWidth reports.
            if (touchState == 3 || touchState == 5) {
                int pressColor = leftSoftKey != null ? leftSoftKey.getTheme().pressedColor
                        : rightSoftKey != null ? rightSoftKey.getTheme().pressedColor : theme.pressedColor;
                g.setColor(pressColor);
                int highlightW = getSoftKeyWidth(touchState == 3 ? 1 : 2);
                g.fillRect(touchState == 3 ? 0 : screenW - highlightW, barY + 1, highlightW,
                        SoftKey.getSoftKeyHeight());
            }

            // The clock and soft keys are shown only when the pressed item supplies no labels. The
            // left key is hidden while the right key's menu is open, and vice versa.
            if (leftLabel == null && rightLabel == null) {
                if (clockActive && showClock) {
                    int clockColor = leftSoftKey != null ? leftSoftKey.getTheme().textColor
                            : rightSoftKey != null ? rightSoftKey.getTheme().textColor : theme.textColor;
                    g.setColor(clockColor);
                    g.setFont(SoftKey.font);
                    g.drawString(formatClock(), screenW / 2, barY + 1, Graphics.TOP | Graphics.HCENTER);
                }
                boolean skipRight = false;
                if (leftSoftKey != null) {
                    if (rightSoftKey != null) {
                        skipRight = rightSoftKey.isMenu();
                    }
                    if (!skipRight) {
                        leftSoftKey.paint(g, 1);
                    }
                    skipRight = leftSoftKey.isMenu();
                }
                if (rightSoftKey != null && !skipRight) {
                    rightSoftKey.paint(g, 2);
                }
            } else {
                int textColor = leftSoftKey != null ? leftSoftKey.getTheme().textColor
                        : rightSoftKey != null ? rightSoftKey.getTheme().textColor : theme.textColor;
                g.setColor(textColor);
                g.setFont(SoftKey.font);
                if (leftLabel != null) {
                    g.drawString(leftLabel, 2, barY + 1, Graphics.TOP | Graphics.LEFT);
                }
                if (rightLabel != null) {
                    g.drawString(rightLabel, screenW - 2, barY + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // The popup is drawn last so it lies over the list and the bar.
        if (popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Has no effect while soft keys own the bar. A null item gives the full height back and
     * re-clamps the scroll; an item with a label reserves the bar and keeps the focus in view.
     */
    public final void onItemChanged(Item item) {
        if (leftSoftKey != null || rightSoftKey != null) {
            return;
        }
        if (item == null) {
            if (fullHeight != height) {
                height = fullHeight;
                scrollDown(0);
            }
        } else if (item.getAltLabel() != null || item.getLabel() != null) {
            height = fullHeight - SoftKey.getSoftKeyHeight();
            ensureFocusVisible();
        }
    }

    public final void setBackgroundImage(String path, boolean refresh) {
        backgroundPath = path;
        backgroundSet = true;
    }

    protected final int getThumbWidth() {
        return thumbWidth;
    }

    protected final int getThumbHeight() {
        return thumbHeight;
    }

    protected final int getInset() {
        return 2;
    }

    /**
     * Scrolls up, stops at 0 and returns the distance actually moved. Example: offset 10 with
     * amount 25 gives -15, so the offset is set to 0 and 10 is returned.
     */
    private int consumeScroll(int amount) {
        scrollOffset -= amount;
        if (scrollOffset < 0) {
            amount += scrollOffset;
            scrollOffset = 0;
        }
        return amount;
    }

    /**
     * Scrolls down, stops at the last full screen and returns the distance moved; callers pass 0
     * just to re-clamp. Example: content 500, height 200 (max 300), offset 280 with amount 50
     * moves only 20. Content that fits resets the offset to 0.
     */
    public final int scrollDown(int amount) {
        int contentHeight = getHeight();
        int visibleHeight = height;
        int maxScroll = contentHeight - visibleHeight;
        if (maxScroll > 0) {
            scrollOffset += amount;
            if (scrollOffset > maxScroll) {
                amount -= scrollOffset - maxScroll;
                scrollOffset = maxScroll;
            }
            return amount;
        }
        scrollOffset = 0;
        return 0;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
        scrollDown(0);
    }

    public final Item getFocusItem() {
        return focusItem;
    }

    /**
     * With an item, asks each ancestor in turn for the item before the child, stopping at the
     * first result, at the root, or when a search sets stop[0]. With null, it searches from the
     * root at the current scroll position. Only items inside a screen-sized rectangle are
     * considered.
     */
    private Item findItemBefore(Item item) {
        Item result = null;
        int totalWidth = getWidth() + 6;
        ClipRect searchRect = ClipRect.obtain(0, 0, totalWidth, height - 1);
        boolean[] stop = {false};
        if (item != null) {
            while (true) {
                Item parent = item.getParent();
                if (result != null || parent == null || stop[0]) {
                    break;
                }
                int parentOffset = computeOffset(parent, null);
                result = parent.findPrev(item, parentOffset, searchRect, stop);
                item = parent;
            }
        } else {
            result = findPrev(item, -scrollOffset, searchRect, stop);
        }
        ClipRect.recycle(searchRect);
        return result;
    }

    /**
     * Same walk as findItemBefore, but asks each ancestor for the next item.
     */
    private Item findItemAfter(Item item) {
        Item result = null;
        int totalWidth = getWidth() + 6;
        ClipRect searchRect = ClipRect.obtain(0, 0, totalWidth, height - 1);
        boolean[] stop = {false};
        if (item != null) {
            while (true) {
                Item parent = item.getParent();
                if (result != null || parent == null || stop[0]) {
                    break;
                }
                int parentOffset = computeOffset(parent, null);
                result = parent.findNext(item, parentOffset, searchRect, stop);
                item = parent;
            }
        } else {
            result = findNext(item, -scrollOffset, searchRect, stop);
        }
        ClipRect.recycle(searchRect);
        return result;
    }

    public final void setScrollBarAndHeight(boolean showScrollBar, int height) {
        // Sets height directly without updateHeight, so the bar reservation is not applied here.
        this.height = height;
        this.showScrollBar = showScrollBar;
    }

    /**
     * Drops focus when the focused LabelItem and the item being replaced share the same message
     * object, so focus does not stay on a replaced item.
     */
    private void clearIfSameGroup(Item item) {
        if (focusItem instanceof LabelItem && item instanceof LabelItem) {
            LabelItem selectedAsLabel = (LabelItem) focusItem;
            LabelItem itemAsLabel = (LabelItem) item;
            if (selectedAsLabel.message == itemAsLabel.message) {
                setFocus(null);
            }
        }
    }

    public final synchronized void replaceItem(Item oldItem, Item newItem) {
        clearIfSameGroup(oldItem);
        super.replaceItem(oldItem, newItem);
    }

    public final synchronized void replaceItemWithRegion(Item oldItem, Message message) {
        clearIfSameGroup(oldItem);
        super.replaceItemWithRegion(oldItem, message);
    }

    /**
     * An existing list for the key is reset and reused; otherwise a new one is created.
     */
    public final ListBase getOrCreateItem(int key) {
        ListBase existing = findByKey(key);
        if (existing != null) {
            existing.reset2();
            return existing;
        }
        return createAt(key, true, -1, null, false);
    }

    public final void attach(ListBase list) {
        // Keeps the current focus if it still passes tryAdd, otherwise moves to the first visible
        // item, then notifies the attached list.
        if (focusItem != null && !tryAdd(focusItem, true)) {
            setFocus(findItemAfter(null));
        }
        list.onVisibilityChanged(true);
    }

    /**
     * Re-clamps the scroll, because the content height may have changed, and brings the focus back
     * into view.
     */
    protected final void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        scrollDown(0);
        ensureFocusVisible();
    }

    /**
     * A LabelItem with a message redirects focus to that message's target. Returns false when the
     * result is missing or not selectable.
     */
    public final boolean focusItemAt(int keyId) {
        Item item = itemAt(keyId, true);
        if (item instanceof LabelItem) {
            LabelItem labelItem = (LabelItem) item;
            if (labelItem.message != null) {
                item = labelItem.message.getTarget();
            }
        }
        if (item != null && item.isSelectable()) {
            setFocus(item);
            ensureFocusVisible();
            return true;
        }
        return false;
    }

    /**
     * Events are tried in order: a new press in the bar, an ongoing bar touch, an open soft-key
     * menu, the pressed item or a focused FrameView, and finally hit-testing the list. Event 1 is
     * press, 2 drag and 3 release.
     */
    public final void handlePointer(int event, int pointerX, int pointerY, boolean isKeyEvent) {
        boolean consumed = false;
        if (event == 1 && !isKeyEvent && Item.platform.pointerY > Item.platform.getHeight() - SoftKey.getSoftKeyHeight()) {
            consumed = true;
            // The half of the screen picks the side. A press beyond that soft key's width becomes
            // state 4, so it highlights nothing and fires nothing.
            touchState = Item.platform.pointerX > width / 2 ? 5 : 3;
            int softkeyWidth = getSoftKeyWidth(touchState == 3 ? 1 : 2);
            if ((touchState == 3 && Item.platform.pointerX > softkeyWidth)
                    || (touchState == 5 && Item.platform.pointerX < Item.platform.getWidth() - softkeyWidth)) {
                touchState = 4;
            }
        } else if (touchState == 3 || touchState == 5 || touchState == 4) {
            consumed = true;
            // On release in the bar, the key fires only if the pointer is still in the half where
            // it was pressed. Any release clears touchState.
            if (event == 3) {
                if (touchState != 4 && pointerY > height) {
                    int releaseSide = pointerX > width / 2 ? 5 : 3;
                    int softkeyWidth = getSoftKeyWidth(touchState == 3 ? 1 : 2);
                    if ((touchState == 3 && Item.platform.pointerX > softkeyWidth)
                            || (touchState == 5 && Item.platform.pointerX < Item.platform.getWidth() - softkeyWidth)) {
                        touchState = 4;
                    }
                    if (releaseSide == touchState) {
                        if (releaseSide == 3) {
                            Item.platform.sendKey(1);
                        } else {
                            Item.platform.sendKey(2);
                        }
                    }
                }
                touchState = 0;
            }
        } else if (leftSoftKey != null && leftSoftKey.isMenu()) {
            consumed = true;
            leftSoftKey.handlePointer(event, pointerX, pointerY, 1);
        } else if (rightSoftKey != null && rightSoftKey.isMenu()) {
            consumed = true;
            rightSoftKey.handlePointer(event, pointerX, pointerY, 2);
        }
        if (consumed) {
            return;
        }

        // The target receives coordinates relative to its own top-left, from computeOffset.
        Item pointerTarget = pressedItem != null ? pressedItem : (focusItem instanceof FrameView ? focusItem : null);
        if (pointerTarget != null) {
            int[] xPos = new int[1];
            int itemY = computeOffset(pointerTarget, xPos);
            pointerTarget.handlePointer(event, pointerX - xPos[0], pointerY - itemY);
            return;
        }

        boolean outOfBounds = pointerTarget == null
                && (pointerX < 0 || pointerX > getWidth() || pointerY < 0 || pointerY > fullHeight);
        if (outOfBounds) {
            return;
        }

        Item hitItem = null;
        if (event != 2) {
            // The hit test uses content coordinates, which is why scrollOffset is added; drag
            // events skip it.
            hitItem = itemAtPoint(pointerX, pointerY + scrollOffset, true);
        }

        switch (event) {
            case 1:
                if (!isKeyEvent) {
                    // A press focuses whatever was hit, which may be null and so clears the focus.
                    setFocus(hitItem);
                }
                pressX = pointerX;
                pressY = pointerY;
                lastDragY = pointerY;
                break;
            case 3:
                // A release fires key 7, which handleKeyPress turns into activation, only for a
                // tap that did not move and that ended on the focused item.
                if (pressX != pointerX || pressY != pointerY) {
                    touchState = 0;
                    return;
                }
                if (!isKeyEvent && focusItem == hitItem && hitItem != null) {
                    Item.platform.sendKey(7);
                }
                break;
            case 2:
                if (height <= 0) {
                    return;
                }
                int totalContent = getHeight();
                // Drag distance is scaled by the ratio of content to visible height. Example:
                // content 600, height 200, a 10 px drag down gives 30 and scrolls up 30.
                int delta = (pointerY - lastDragY) * totalContent / height;
                if (delta != 0) {
                    if (delta > 0) {
                        consumeScroll(delta);
                    } else {
                        scrollDown(-delta);
                    }
                    lastDragY = pointerY;
                }
                break;
        }
    }

    /**
     * Gathers the items from both collectItems passes and counts them per background image. For
     * each background it records the width and height minus 2 of the first counted item, which is
     * the last one collected, since the loop runs backwards. The background with the highest count
     * wins; a tie keeps whichever one Hashtable enumeration yields first. All buffers are then
     * cleared and one is built for the winner at that size.
     */
    public final void selectLargestGroup() {
        int itemCount = 0;
        NineSliceImage bgKey = null;
        int[] bgValues = null;
        synchronized (visibleItems) {
            visibleItems.removeAllElements();
            groupCounts.clear();
            collectItems(visibleItems, 2);
            collectItems(visibleItems, 8);
            for (int i = visibleItems.size() - 1; i >= 0; i--) {
                Item item = (Item) visibleItems.elementAt(i);
                NineSliceImage bg = item.style != null ? item.style.background : null;
                if (bg != null) {
                    int[] counts = (int[]) groupCounts.get(bg);
                    if (counts != null) {
                        counts[0]++;
                        groupCounts.put(bg, counts);
                    } else {
                        counts = new int[3];
                        counts[0] = 1;
                        counts[1] = item.getWidth() - 2;
                        counts[2] = item.getHeight() - 2;
                        groupCounts.put(bg, counts);
                    }
                }
            }
            Enumeration keys = groupCounts.keys();
            while (keys.hasMoreElements()) {
                if (bgKey == null) {
                    bgKey = (NineSliceImage) keys.nextElement();
                    bgValues = (int[]) groupCounts.get(bgKey);
                    itemCount = bgValues[0];
                } else {
                    NineSliceImage nextKey = (NineSliceImage) keys.nextElement();
                    int[] nextValue = (int[]) groupCounts.get(nextKey);
                    if (nextValue[0] > itemCount) {
                        bgKey = nextKey;
                        bgValues = nextValue;
                        itemCount = nextValue[0];
                    }
                }
            }
        }
        if (bgKey != null) {
            NineSliceImage.clearBuffers();
            bgKey.createBuffer(bgValues[1], bgValues[2]);
        }
    }

    public final DataSource getPopup() {
        return popup;
    }

    /**
     * showPopup and hidePopup do nothing until a popup is set here.
     */
    public final void setPopup(DataSource popup) {
        this.popup = popup;
    }

    public final void showPopup() {
        if (popup != null) {
            popup.show();
        }
    }

    public final void hidePopup() {
        if (popup != null) {
            popup.hide();
        }
    }
}
