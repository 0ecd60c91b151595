/*
 * Implements a scrollable screen that keeps one focused entry, an optional pressed entry, and a
 * scroll offset that shows part of the laid-out content in a window of viewHeight pixels. Keys go
 * through handleKey in a fixed order: an open soft-key submenu, then the two soft keys, then the
 * pressed entry, then bound shortcut keys, then navigation. Pointer events follow a similar order
 * in pointerEvent. A soft key bar at the bottom shows the menus from setMenu, or commands taken
 * from the pressed entry, plus an optional HH:MM clock. Whenever the bar is occupied, updateClock
 * takes its height out of viewHeight. Clock state, pointer tracking and paint scratch values are
 * static, so all instances share them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public class ClockedMenuPanel extends LabelView
    implements Animatable
{
    /**
     * The soft key items on screen now: updateSoftKeys sets them either to leftItem/rightItem or
     * to items built from the pressed entry's commands.
     */
    private Metrics leftSoftKeyItem;
    private Metrics rightSoftKeyItem;
    /**
     * Menus set through setMenu. A side is null when its menu has no commands.
     */
    private Metrics leftItem;
    private Metrics rightItem;
    /**
     * Submenu opened from a soft key. While it is set, keys go to it and scrollStep and pointer
     * input on the content are blocked.
     */
    private Metrics activeItem;
    private String backgroundImageName;
    private boolean tiledBackground;
    private boolean showScrollBar = true;
    private boolean clockVisible;
    /**
     * Kept between 0 and getContentHeight() - viewHeight by scrollUp and scrollDown.
     */
    private int scrollOffset;
    /**
     * Full height including the soft key bar. viewHeight is either this value or this value minus
     * the bar height, as updateClock decides.
     */
    private int panelHeight;
    /**
     * Set by configure as percentages of the width and returned through getScrollMin/getScrollMax.
     */
    private int scrollMinY;
    private int scrollMaxY;
    public boolean visited;
    protected Widget focusedEntry;
    /**
     * The entry whose activate() returned true. It receives keys directly and supplies the soft
     * key commands until it is released.
     */
    private Widget pressedEntry;
    private Context overlay;
    /**
     * Maps a key code to a widget id; setGroup fills it.
     */
    private Hashtable keyBindings;
    /**
     * Maps a child index to the entry that was focused inside that child when the child was
     * hidden, so that focus can be restored when the child is shown again.
     */
    private Hashtable storedEntries;
    private int viewHeight;
    /** the screen shown last */
    public static ClockedMenuPanel instance;
    /**
     * Clock mode 1 counts seconds from clockBaseSeconds starting at clockStartMillis; mode 2 reads
     * the device calendar.
     */
    private static boolean clockRunning;
    private static int clockMode;
    private static long clockStartMillis;
    private static long clockBaseSeconds;
    /**
     * One shared buffer is reused for formatting. timeText caches the result and lastTimeUpdate
     * records when it was last built.
     */
    private static final StringBuffer timeBuffer = new StringBuffer(10);
    private static String timeText;
    private static long lastTimeUpdate = 0L;
    /**
     * Written by paintEntry during super.paint so that paint can draw the focused entry afterwards
     * at the same place.
     */
    private static int focusedX;
    private static int focusedY;
    /**
     * 0 when no soft key is pressed, 3 for the left label, 5 for the right label, and 4 for a
     * press on the bar outside both labels.
     */
    private static int pressedSoftKey;
    private static int lastDragY;
    private static int pressX;
    private static int pressY;
    /**
     * Scratch storage for showMostCommonEntryMenu. Because it is static and shared by all
     * instances, that method locks on visibleEntries.
     */
    private static final Vector visibleEntries;
    private static final Hashtable entryCounts;

    /**
     * Starts the clock in mode 1. Clearing timeText makes the next paint reformat at once instead
     * of reusing the cached text.
     */
    public static void setClock(long baseSeconds, long startMillis)
    {
        clockRunning = true;
        clockBaseSeconds = baseSeconds;
        clockStartMillis = startMillis;
        clockMode = 1;
        timeText = null;
    }

    /**
     * Keeps the clock running but switches it to mode 2, where the hour and minute come from the
     * device calendar.
     */
    public static void pauseClock()
    {
        clockRunning = true;
        clockMode = 2;
        timeText = null;
    }

    /**
     * Only stops the clock. The view height is not given back until updateClock runs again.
     */
    public static void resetClock()
    {
        clockRunning = false;
        timeText = null;
    }

    private static String formatClockText()
    {
        long currentTime = System.currentTimeMillis();
        long hours;
        long minutes;

        // The cached text is reused for under 10 seconds. update forces a reformat after 30
        // seconds without one, so a minute change shows up within that interval.
        if(timeText != null && currentTime - lastTimeUpdate < 10000L)
            return timeText;

        lastTimeUpdate = currentTime;
        timeBuffer.setLength(0);

        if(clockMode == 1)
        {
            // Example: base 50340 s, 90 s elapsed → 50430 s → 840 total minutes → hours 840/60 %
            // 24 = 14, minutes 0 → "14:00".
            long seconds = clockBaseSeconds + (System.currentTimeMillis() - clockStartMillis) / 1000L;
            long totalMinutes = seconds / 60L;
            hours = (totalMinutes / 60L) % 24L;
            minutes = totalMinutes % 60L;
        } else
        {
            // Mode 2 reads the hour and minute from the device's default calendar.
            Calendar cal = Calendar.getInstance();
            hours = cal.get(Calendar.HOUR_OF_DAY);
            minutes = cal.get(Calendar.MINUTE);
        }

        // Single-digit fields are zero-padded, so the text is always HH:MM. scaleWidth sizes for
        // six digit widths.
        if(hours < 10L)
            timeBuffer.append("0");
        timeBuffer.append(hours);
        timeBuffer.append(":");
        if(minutes < 10L)
            timeBuffer.append("0");
        timeBuffer.append(minutes);

        timeText = timeBuffer.toString();
        return timeText;
    }

    /**
     * Returns half of the width left over after six widths of "0", which is the margin that
     * centres that span. Example: width 176 and a digit width of 8 → (176 - 48) / 2 = 64.
     */
    public static int scaleWidth(int width)
    {
        return (width - Metrics.font.stringWidth("0") * 6) / 2;
    }

    public final void reset()
    {
    }

    /**
     * Returns 1 only when the clock is running and visible and more than 30 s have passed since
     * the last format. It reformats before returning, so the next paint uses fresh text. Otherwise
     * it returns 0.
     */
    public final int update()
    {
        if(clockRunning && clockVisible)
        {
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastTimeUpdate > 30000L)
            {
                formatClockText();
                return 1;
            }
        }
        return 0;
    }

    public ClockedMenuPanel(Theme theme, int width, int windowHeight, byte alignment, boolean clockEnabled)
    {
        super(theme, width, alignment, null, -1, false);
        viewHeight = windowHeight;
        // The soft key bar is reserved from the start. updateClock gives the height back if
        // nothing occupies the bar.
        viewHeight -= Metrics.softKeyHeight();
        panelHeight = windowHeight;
        // Both scroll bounds start at 1 until configure sets them.
        scrollMinY = 1;
        scrollMaxY = 1;
        clockVisible = clockEnabled;
        // Gives the bar height back when no menu, soft key or running clock needs the bar.
        updateClock();
    }

    /**
     * Lays out the content, then focuses the first entry that the search finds from the current
     * scroll offset within the visible view.
     */
    public final void resetScroll()
    {
        layout();
        setFocus(findNextEntry(null));
    }

    /**
     * When restoring is false, the entry focused inside child index is saved and focus is dropped
     * from the child. When restoring is true, the entry saved for that index is refocused if the
     * child still contains it.
     */
    public final void setKeyEntry(int index, boolean restoring)
    {
        boolean addedExisting = false;
        Widget savedEntry = null;
        LabelView container = findChild(index);

        if(restoring)
        {
            if(storedEntries != null)
            {
                Widget stored = (Widget)storedEntries.remove(UMidlet.toInteger(index));
                if(stored != null && container != null && container.containsEntry(stored, false))
                {
                    addedExisting = true;
                    savedEntry = stored;
                }
            }
        } else if(focusedEntry != null && container != null && container.containsEntry(focusedEntry, false))
        {
            addedExisting = true;
            if(storedEntries == null)
                storedEntries = new Hashtable(5);
            storedEntries.put(UMidlet.toInteger(index), focusedEntry);
            // setFocus(null) below unhighlights the entry in the child being hidden.
            savedEntry = null;
        }

        // Visibility changes before focus moves, so the fallback search below runs against the
        // updated children.
        if(container != null)
            container.getParent().setChildShown(index, restoring);

        if(addedExisting)
            setFocus(savedEntry);

        if(focusedEntry == null)
            setFocus(findNextEntry(null));

        // scrollDown(0) clamps the offset to the new content height; the focused entry is then
        // scrolled into view.
        scrollDown(0);
        scrollToFocus();
    }

    /**
     * Binds a key to a widget id. An index of 0 removes the binding, so id 0 cannot be bound.
     */
    public final void setGroup(int key, int index)
    {
        if(keyBindings == null)
            keyBindings = new Hashtable();
        if(index != 0)
            keyBindings.put(UMidlet.toInteger(key), UMidlet.toInteger(index));
        else
            keyBindings.remove(UMidlet.toInteger(key));
    }

    /**
     * Both bounds are percentages of the width, not the height. Example: width 240, minPercent 10
     * and a border pixel → 24 + 1 = 25.
     */
    public final void configure(int minPercent, int maxPercent, boolean addBorderPixel)
    {
        scrollMinY = width * minPercent / 100 + (addBorderPixel ? 1 : 0);
        scrollMaxY = width * maxPercent / 100 + (addBorderPixel ? 1 : 0);
    }

    public final Metrics getMenu(int side)
    {
        if(side == 1)
            return leftItem;
        return rightItem;
    }

    /**
     * Stores the menu on the side it reports (1 for left, anything else for right), then copies
     * the menus into the chat view and refreshes the shown soft keys for the pressed entry.
     */
    public final void setMenu(Metrics item)
    {
        if(item.getSide() == 1)
            leftItem = item.getCommandCount() > 0 ? item : null;
        else
            rightItem = item.getCommandCount() > 0 ? item : null;

        layoutSoftKeys();
        updateSoftKeys(pressedEntry);
    }

    /**
     * Runs only when both menus are set. It takes the first collected widget of type 19 as a
     * ChatView and replaces its commands with the commands of both menus.
     */
    public final void layoutSoftKeys()
    {
        if(leftItem == null || rightItem == null)
            return;

        Vector chatVector = new Vector(1);
        collect(chatVector, 19);

        if(!chatVector.isEmpty())
        {
            ChatView chatView = (ChatView)chatVector.elementAt(0);
            chatView.clearCommands();
            if(leftItem != null)
                chatView.addCommands(leftItem);
            if(rightItem != null)
                chatView.addCommands(rightItem);
        }
    }

    /**
     * The bar is needed when any menu, any soft key item, or a running visible clock is present.
     * Adding the bar shrinks the view and keeps the focused entry visible. Removing it restores
     * the full height and clamps the scroll offset.
     */
    public final void updateClock()
    {
        if(leftItem != null || rightItem != null || clockRunning && clockVisible || leftSoftKeyItem != null || rightSoftKeyItem != null)
        {
            if(viewHeight != panelHeight - Metrics.softKeyHeight())
            {
                viewHeight = panelHeight - Metrics.softKeyHeight();
                scrollToFocus();
            }
        } else
        if(viewHeight != panelHeight)
        {
            viewHeight = panelHeight;
            scrollDown(0);
        }
    }

    /**
     * setFocus(null) runs first so the old entry is unhighlighted and any pressed entry is
     * dismissed before the children are removed. The soft keys then fall back to the menus.
     */
    public final synchronized void removeAll()
    {
        setFocus(null);
        pressedEntry = null;
        focusedEntry = null;
        scrollOffset = 0;
        super.removeAll();
        updateSoftKeys(null);
    }

    /**
     * Reports the visible height, not the content height. getContentHeight gives the full laid-out
     * height from the superclass.
     */
    public final int getHeight()
    {
        return viewHeight;
    }

    public final int getContentHeight()
    {
        return super.getHeight();
    }

    /**
     * action 3 scrolls up and action 4 scrolls down by a share of the overflow that grows with
     * pressure. Other actions do nothing. Every unblocked call returns true.
     */
    public final boolean scrollStep(int action, int pressure, int unused)
    {
        if(pressedEntry != null)
            return false;

        if(activeItem != null)
            return false;

        if(action == 3 || action == 4)
        {
            int window = viewHeight - Metrics.softKeyHeight();
            // The step is based on the smaller of the window height and the overflow, so one full
            // sweep never skips more than a window.
            int totalScroll = Math.min(window, getContentHeight() - window);

            if(totalScroll <= 0)
                return true;

            int scrollAmount = totalScroll * pressure / 28;

            // Pressure 1 takes what is left after the shares for pressures 2 to 7, so steps with
            // pressures 1 through 7 add up exactly to totalScroll. Example: totalScroll 100 →
            // 7+10+14+17+21+25 = 94, so pressure 1 scrolls 6.
            if(pressure == 1)
            {
                scrollAmount = totalScroll;
                for(int i = 2; i <= 7; i++)
                    scrollAmount -= totalScroll * i / 28;
            }

            if(action == 3)
                scrollUp(scrollAmount);
            else
                scrollDown(scrollAmount);

            // Only pressure 1 fixes up focus: an entry scrolled out of view loses focus, and the
            // first (down) or last (up) visible entry is taken instead.
            if(pressure == 1)
            {
                if(focusedEntry != null && !isEntryVisible(focusedEntry))
                    setFocus(null);

                if(focusedEntry == null)
                {
                    if(action == 3)
                        setFocus(findPreviousEntry(null));
                    else
                        setFocus(findNextEntry(null));
                }
            }
        }
        return true;
    }

    /**
     * Returns true only while a soft key submenu is open.
     */
    public final boolean canMoveFocus()
    {
        return activeItem != null;
    }

    public void commandAction(Command command)
    {
        canvas.handleCommand(this, command);
    }

    public int handleKey(int key)
    {
        // A non-persistent submenu closes after handling a single key; a persistent one stays
        // open.
        if(activeItem != null)
        {
            int result = activeItem.dispatch(key);
            if(!activeItem.isPersistent())
                activeItem = null;
            return result;
        }

        // Keys 1 and 2 open the submenu of the left or right soft key and consume the key by
        // returning 0.
        if(key == 1 && leftSoftKeyItem != null)
        {
            activeItem = leftSoftKeyItem.getSubItem();
            return 0;
        }
        if(key == 2 && rightSoftKeyItem != null)
        {
            activeItem = rightSoftKeyItem.getSubItem();
            return 0;
        }

        if(pressedEntry != null)
            return pressedEntry.handleKey(key);

        Integer boundSlot;
        // A bound key focuses its widget and activates it if that widget is selectable and inside
        // this panel. A detached LabeledTextItem is activated without taking focus.
        if(keyBindings != null && (boundSlot = (Integer)keyBindings.get(UMidlet.toInteger(key))) != null)
        {
            Widget boundEntry = findWidget(boundSlot.intValue(), true);
            if(boundEntry != null && boundEntry.isSelectable() && containsEntry(boundEntry, true))
            {
                setFocus(boundEntry);
                scrollToFocus();
                if(focusedEntry == boundEntry)
                    promoteFocus();
                return key;
            }
            if((boundEntry instanceof LabeledTextItem) && ((LabeledTextItem)boundEntry).isDetached())
            {
                boundEntry.activate();
                return key;
            }
        }

        boolean slotRequested = false;
        Widget navEntry;
        switch(key)
        {
        case 3:
        case 5:
            navEntry = findPreviousEntry(focusedEntry);
            // When no earlier entry is found, the view scrolls one font line and the search runs
            // again. If focus is still unchanged and has scrolled out of view, focus is dropped.
            if(navEntry == null)
            {
                scrollUp(Widget.font.getHeight());
                navEntry = findPreviousEntry(focusedEntry);
                slotRequested = true;
            }
            if(navEntry != null)
                setFocus(navEntry);
            else if(slotRequested && focusedEntry != null && !isEntryVisible(focusedEntry))
                setFocus(null);
            break;

        case 4:
        case 6:
            navEntry = findNextEntry(focusedEntry);
            if(navEntry == null)
            {
                scrollDown(Widget.font.getHeight());
                navEntry = findNextEntry(focusedEntry);
                slotRequested = true;
            }
            if(navEntry != null)
                setFocus(navEntry);
            else if(slotRequested && focusedEntry != null && !isEntryVisible(focusedEntry))
                setFocus(null);
            break;

        // Key 7 activates the focused entry. When activation succeeds, the entry becomes pressed.
        case 7:
            if(focusedEntry != null)
                promoteFocus();
            break;
        }

        return key;
    }

    public final int scrollOffsetFor(Widget entry)
    {
        return computeOffset(entry, null);
    }

    /**
     * Sums each ancestor's offset for the entry up to the first non-Layout parent, then
     * subtracts the scroll. The result is the entry's y within the visible view. When lastOffset
     * is given, the per-level values written into it are summed back into lastOffset[0], which
     * callers use as the x offset.
     */
    private int computeOffset(Widget entry, int lastOffset[])
    {
        // scrollY collects the y offsets and reported collects the x offsets from each Layout
        // level.
        int scrollY = 0;
        int reported = 0;

        Widget parent;
        for(parent = entry.parent; parent instanceof Layout; parent = parent.parent)
        {
            scrollY += ((Layout)parent).offsetOf(entry, lastOffset);
            if(lastOffset != null)
                reported += lastOffset[0];
            entry = parent;
        }

        if(lastOffset != null)
            lastOffset[0] = reported;

        return scrollY - scrollOffset;
    }

    /**
     * Passes the entry's bottom edge in view coordinates to compareVisibility along with the range
     * 0 to viewHeight; a result of 0 counts as visible.
     */
    private boolean isEntryVisible(Widget entry)
    {
        int entryY = computeOffset(entry, null);
        int entryBottom = entryY + entry.getHeight();
        return LabelView.compareVisibility(entry, entryBottom, 0, viewHeight) == 0;
    }

    /**
     * An entry above the top is scrolled so that its top edge meets the view top. An entry below
     * is scrolled just far enough for its bottom edge to meet the view bottom. Example: viewHeight
     * 200, y 180, height 40 → scrollDown(20).
     */
    public final void scrollToFocus()
    {
        if(focusedEntry == null)
            return;

        int entryY = computeOffset(focusedEntry, null);

        if(entryY < 0)
        {
            scrollUp(-entryY);
            return;
        }

        if(entryY > 0)
        {
            int visible = viewHeight;
            int height = focusedEntry.getHeight();
            if(entryY + height > visible)
                scrollDown(entryY + height - visible);
        }
    }

    /**
     * The entry becomes pressed only when activate() returns true. Its commands then replace the
     * soft key menus.
     */
    private void promoteFocus()
    {
        if(focusedEntry != null && focusedEntry.activate())
        {
            pressedEntry = focusedEntry;
            updateSoftKeys(focusedEntry);
        }
    }

    /**
     * Dismisses the pressed entry and restores the menus on the soft keys.
     */
    public final void releasePressed()
    {
        if(pressedEntry != null)
        {
            pressedEntry.dismiss();
            pressedEntry = null;
            updateSoftKeys(null);
        }
    }

    /**
     * Refocusing the current entry does nothing. Any other change first releases a pressed entry,
     * then unhighlights the old entry and highlights the new one. This method does not scroll.
     */
    public final void setFocus(Widget entry)
    {
        if(entry == focusedEntry)
            return;

        if(pressedEntry != null)
            releasePressed();

        if(focusedEntry != null)
            focusedEntry.unhighlight();

        focusedEntry = entry;

        if(focusedEntry != null)
            focusedEntry.highlight();
    }

    /**
     * Returns a label's width plus 2 px of padding on each side. While a submenu is open, the left
     * side shows messages[6] and the right side has no width. The value is used for the press
     * highlight and for hit tests.
     */
    private int softKeyWidth(int side)
    {
        if(activeItem != null)
        {
            if(side == 1)
                return Metrics.font.stringWidth(UMidlet.messages[6]) + 2 + 2;
            return 0;
        }
        if(side == 1 && leftSoftKeyItem != null)
            return Metrics.font.stringWidth(leftSoftKeyItem.getLabel()) + 2 + 2;
        if(side == 2 && rightSoftKeyItem != null)
            return Metrics.font.stringWidth(rightSoftKeyItem.getLabel()) + 2 + 2;
        return 0;
    }

    public final void paintEntry(Graphics g, int screenX, int screenY, Widget entry, ClipRect clip)
    {
        if(focusedEntry != entry)
        {
            entry.paint(g, screenX, screenY, (byte)0, clip);
        } else
        {
            // the focused entry is painted last, on top of the others
            focusedX = screenX;
            focusedY = screenY;
        }
    }

    /**
     * Limits drawing to the visible view (viewHeight - 1 pixels tall), then restores the caller's
     * clip. Both rectangles go back to the pool.
     */
    public final void paintPanel(Graphics g, int relBaseX, int relBaseY, byte mode)
    {
        ClipRect saved = ClipRect.obtainFromClip(g);
        ClipRect panelClip = ClipRect.obtain(relBaseX, relBaseY, getWidth(), viewHeight - 1);
        paint(g, relBaseX, relBaseY, mode, panelClip);
        saved.applyClip(g);
        ClipRect.recycle(panelClip);
        ClipRect.recycle(saved);
    }

    public final void paint(Graphics g, int relBaseX, int relBaseY, byte mode, ClipRect clip)
    {
        // Only mode 0 fills the view with theme color 9 first.
        if(mode == 0)
        {
            g.setColor(theme.getColor(9));
            g.fillRect(relBaseX, relBaseY, width, viewHeight);
        }

        if(backgroundImageName != null)
            paintBackground(g, backgroundImageName, relBaseX, relBaseY, width, viewHeight, tiledBackground ? scrollOffset : 0);

        // Integer.MIN_VALUE is the "not painted" marker. paintEntry overwrites
        // it when the focused entry is reached during super.paint. If the marker survives, the
        // focused entry was clipped out, so focus is dropped.
        focusedX = Integer.MIN_VALUE;
        // Content is drawn shifted up by scrollOffset.
        super.paint(g, relBaseX, relBaseY - scrollOffset, mode, clip);

        if(focusedEntry != null)
        {
            if(focusedX == Integer.MIN_VALUE)
                setFocus(null);
            else
            {
                // The focused entry is drawn in state 1, or in state 2 when it is also the pressed
                // entry.
                byte state = pressedEntry != focusedEntry ? (byte)1 : (byte)2;
                focusedEntry.paint(g, focusedX, focusedY, state, clip);
            }
        }

        if(showScrollBar)
        {
            int contentHeight = getContentHeight();
            // The scroll bar occupies the rightmost 6 px. getScrollMax and getScrollExtent reserve
            // the same 6 px.
            Widget.drawScrollbar(g, theme, relBaseX + width - 6, relBaseY, viewHeight, contentHeight, scrollOffset);
        }

        if(activeItem != null || leftSoftKeyItem != null || rightSoftKeyItem != null ||
            leftItem != null || rightItem != null || clockRunning && clockVisible)
        {
            // The clip is widened to the whole screen because the bar lies below the view clip set
            // by paintPanel.
            g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());

            // Bar colors come from the submenu, else the left menu, else the right menu, else the
            // panel theme.
            Metrics paintItem = activeItem;
            if(paintItem == null)
                paintItem = leftItem;
            if(paintItem == null)
                paintItem = rightItem;

            int bgColor = paintItem != null ? paintItem.getBackground() : theme.getColor(8);
            int borderColor = paintItem != null ? paintItem.getBorder() : theme.getColor(5);

            int screenW = canvas.getScreenWidth();
            int barY = canvas.getScreenHeight() - Metrics.softKeyHeight();

            g.setColor(bgColor);
            g.fillRect(0, barY, screenW + 1, Metrics.softKeyHeight());
            g.setColor(borderColor);
            g.drawLine(0, barY, screenW + 1, barY);

            Theme labelTheme = paintItem != null ? paintItem.getTheme() : theme;

            // A pressed label is highlighted with a box of its own softKeyWidth at its edge of the
            // screen. A press off both labels (4) draws no highlight.
            if(pressedSoftKey == 3 || pressedSoftKey == 5)
            {
                int highlightW = softKeyWidth(pressedSoftKey == 3 ? 1 : 2);
                g.setColor(labelTheme.getColor(4));
                g.fillRect(pressedSoftKey == 3 ? 0 : screenW - highlightW, barY + 1, highlightW, Metrics.softKeyHeight());
            }

            if(clockRunning && clockVisible)
            {
                String timeStr = formatClockText();
                g.setColor(labelTheme.getColor(10));
                g.setFont(Metrics.font);
                g.drawString(timeStr, screenW / 2, Metrics.softKeyBaseline(), Graphics.TOP | Graphics.HCENTER);
            }

            // While a submenu is open it replaces both soft key labels.
            if(activeItem != null)
                activeItem.paint(g);
            else
            {
                if(leftSoftKeyItem != null)
                    leftSoftKeyItem.paint(g);
                if(rightSoftKeyItem != null)
                    rightSoftKeyItem.paint(g);
            }
        }

        // The overlay is painted last, on top of everything else.
        if(overlay != null)
            overlay.paint(g);
    }

    /**
     * A type 19 entry without its own commands keeps the panel menu. Other entries get a new item
     * labelled messages[24] that holds their commands, or null, which leaves that side empty.
     */
    private Metrics buildSoftKeyItem(int side, Widget focusedEntry, Metrics parentItem, Command commands[])
    {
        if(focusedEntry.getType() == 19 && commands == null)
            return parentItem;

        if(commands != null && commands.length > 0)
        {
            // The theme comes from the left menu, else the right menu, else the panel.
            Theme t = leftItem != null ? leftItem.getTheme() : rightItem != null ? rightItem.getTheme() : getTheme();
            String label = UMidlet.messages[24];
            Metrics item = new Metrics(t, label, 5, side);
            for(int i = 0; i < commands.length; i++)
                item.add(commands[i]);
            return item;
        } else
        {
            return null;
        }
    }

    /**
     * Rebuilds the soft keys after the pressed entry's commands change.
     */
    public final void refreshPressed()
    {
        updateSoftKeys(pressedEntry);
    }

    private void updateSoftKeys(Widget entry)
    {
        if(entry == null)
        {
            leftSoftKeyItem = leftItem;
            rightSoftKeyItem = rightItem;
        } else
        {
            leftSoftKeyItem = buildSoftKeyItem(1, entry, leftItem, entry.getLeftCommands());
            rightSoftKeyItem = buildSoftKeyItem(2, entry, rightItem, entry.getRightCommands());
        }
        // Recomputes the view height, because the bar may have just become empty or occupied.
        updateClock();
    }

    /**
     * Tiles the image over the box. A tiled background passes the scroll offset, so its tiles
     * move with the content.
     */
    private static void paintBackground(Graphics g, String imageName, int x, int y, int w, int h, int offset)
    {
        Image image = imageCache.get(imageName, (MessageHandler)null);
        if(image == null)
            return;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // The first tile starts offset % imageHeight above y, so that the tiles scroll with the
        // content. Example: offset 250, image height 100 → first row at y - 50.
        int startY = y - offset % imageHeight;
        for(int tileX = x; tileX < x + w; tileX += imageWidth)
            for(int tileY = startY; tileY < y + h; tileY += imageHeight)
                g.drawImage(image, tileX, tileY, Graphics.LEFT | Graphics.TOP);
    }

    public final void setBackground(String imageName, boolean tiled)
    {
        backgroundImageName = imageName;
        tiledBackground = tiled;
    }

    protected final int getScrollMin()
    {
        return scrollMinY;
    }

    /**
     * Adds the 6 px scroll bar width when the bar is shown.
     */
    protected final int getScrollMax()
    {
        return scrollMaxY + (showScrollBar ? 6 : 0);
    }

    private int getMaxScroll()
    {
        // Never negative: content that fits gives 0.
        return Math.max(0, getContentHeight() - viewHeight);
    }

    protected final int getScrollStep()
    {
        return 2;
    }

    protected final int getScrollExtent(boolean width)
    {
        if(width)
            return this.width - (showScrollBar ? 6 : 0);
        else
            return getMaxScroll();
    }

    /**
     * Returns the amount actually scrolled. Example: offset 30, amount 50 → the offset drops to
     * -20 and is clamped to 0, so 30 is returned.
     */
    private int scrollUp(int amount)
    {
        scrollOffset -= amount;
        if(scrollOffset < 0)
        {
            amount += scrollOffset;
            scrollOffset = 0;
        }
        return amount;
    }

    /**
     * Clamps to the overflow and returns the amount actually scrolled. Content that fits resets
     * the offset to 0. scrollDown(0) is used elsewhere as a plain clamp after the height changes.
     * Example: content 500, view 200, offset 250, +100 → 300, returns 50.
     */
    private int scrollDown(int amount)
    {
        int maxScroll;
        if((maxScroll = getContentHeight() - viewHeight) > 0)
        {
            scrollOffset += amount;
            if(scrollOffset > maxScroll)
            {
                amount -= scrollOffset - maxScroll;
                scrollOffset = maxScroll;
            }
            return amount;
        } else
        {
            scrollOffset = 0;
            return 0;
        }
    }

    public final int getScrollOffset()
    {
        return scrollOffset;
    }

    /**
     * Clamping runs in this order: scrollDown(0) caps the offset at the maximum, and scrollUp(0)
     * lifts a negative offset to 0.
     */
    public final void setScrollOffset(int offset)
    {
        scrollOffset = offset;
        scrollDown(0);
        scrollUp(0);
    }

    public final Widget getFocusedEntry()
    {
        return focusedEntry;
    }

    protected final void focusEntry(Widget entry)
    {
        setFocus(entry);
        scrollToFocus();
    }

    /**
     * With a cursor, each enclosing Layout is asked in turn, walking outward, for the entry before
     * the cursor at that Layout's view y. The walk stops at the first hit or when a Layout sets
     * stopped[0]. Without a cursor, the panel itself searches from -scrollOffset. The clip covers
     * the visible view.
     */
    private Widget findPreviousEntry(Widget cursor)
    {
        Widget result = null;
        ClipRect clip = ClipRect.obtain(0, 0, getWidth(), viewHeight - 1);
        boolean stopped[] = {
            false
        };

        if(cursor != null)
        {
            for(Layout currentParent = cursor.getParent(); result == null && currentParent != null && !stopped[0]; currentParent = currentParent.getParent())
            {
                Layout parentView = currentParent;
                result = parentView.findPrevious(cursor, computeOffset(parentView, null), clip, stopped);
                cursor = parentView;
            }

        } else
        {
            result = findPrevious(cursor, -scrollOffset, clip, stopped);
        }

        ClipRect.recycle(clip);
        return result;
    }

    /**
     * Same walk as findPreviousEntry, but searching forward.
     */
    private Widget findNextEntry(Widget cursor)
    {
        Widget result = null;
        ClipRect clip = ClipRect.obtain(0, 0, getWidth(), viewHeight - 1);
        boolean stopped[] = {
            false
        };

        if(cursor != null)
        {
            for(Layout currentParent = cursor.getParent(); result == null && currentParent != null && !stopped[0]; currentParent = currentParent.getParent())
            {
                Layout parentView = currentParent;
                result = parentView.findNext(cursor, computeOffset(parentView, null), clip, stopped);
                cursor = parentView;
            }

        } else
        {
            result = findNext(cursor, -scrollOffset, clip, stopped);
        }

        ClipRect.recycle(clip);
        return result;
    }

    public final void refresh()
    {
        if(focusedEntry == null)
            setFocus(findNextEntry(null));
    }

    public final void setScrollable(boolean show)
    {
        showScrollBar = show;
    }

    /**
     * height excludes the bar. panelHeight adds the bar height back.
     */
    public final void setHeight(int height)
    {
        panelHeight = height + Metrics.softKeyHeight();
        viewHeight = height;
    }

    /**
     * newHeight is the total height. Each type 19 widget in the rows is reattached to this panel
     * before layout. The clock bar, scroll clamp and focus visibility are then recomputed for the
     * new size.
     */
    public final void resize(int newWidth, int newHeight)
    {
        setHeight(newHeight - Metrics.softKeyHeight());
        applyWidth(newWidth);
        for(int rowIndex = getItems().size() - 1; rowIndex >= 0; rowIndex--)
        {
            Container row = getRow(rowIndex);
            for(int itemIndex = row.count() - 1; itemIndex >= 0; itemIndex--)
            {
                Widget widget;
                if((widget = row.itemAt(itemIndex)).getType() == 19)
                    widget.setParent(this);
            }
        }
        layout();
        updateClock();
        scrollDown(0);
        scrollToFocus();
    }

    // drops the focus when the given entry, or an entry with the same target, is focused
    private boolean releaseFocusFor(Widget entry)
    {
        if(focusedEntry == entry)
        {
            setFocus(null);
            return true;
        }
        if(focusedEntry instanceof Component && entry instanceof Component
            && ((Component)focusedEntry).target == ((Component)entry).target)
        {
            setFocus(null);
            return true;
        }
        return false;
    }

    /**
     * Focus is dropped before replacing, so the old entry is unhighlighted, and is then given to
     * the replacement. Entries directly in this panel go through super; nested entries go through
     * their own group.
     */
    public final synchronized void replaceEntry(Widget entry, Widget replacement)
    {
        boolean wasFocused = releaseFocusFor(entry);
        Layout group;
        if((group = entry.getParent()) == this)
            super.replaceEntry(entry, replacement);
        else
            group.replaceEntry(entry, replacement);
        if(wasFocused)
            setFocus(replacement);
    }

    /**
     * Focus, when it was on the entry or on another entry with the same target, moves to the
     * target's first item.
     */
    public final synchronized void replaceWithTarget(Widget entry, ItemText target)
    {
        boolean wasFocused = releaseFocusFor(entry);
        Layout group;
        if((group = entry.getParent()) == this)
            super.replaceWithTarget(entry, target);
        else
            group.replaceWithTarget(entry, target);
        if(wasFocused)
            setFocus(target.getFirstItem());
    }

    /**
     * An existing child at index is emptied and reused; otherwise a new child is created and
     * added.
     */
    public final LabelView getLayout(int index)
    {
        LabelView child;
        if((child = findChild(index)) != null)
        {
            child.removeAll();
            return child;
        }
        child = createChild(index, true, -1, null, false);
        addChild(child);
        return child;
    }

    public final void applyLayout(Layout child)
    {
        // Focus left on an entry that is no longer inside the panel moves to the first visible
        // entry before the child is notified.
        if(focusedEntry != null && !containsEntry(focusedEntry, true))
            setFocus(findNextEntry(null));
        child.onVisibilityChanged(true);
    }

    protected final void onVisibilityChanged(boolean visible)
    {
        super.onVisibilityChanged(visible);
        scrollDown(0);
        scrollToFocus();
    }

    /**
     * A Component with a target is redirected to the target's first item. The method returns
     * false, leaving focus unchanged, when no selectable widget is found.
     */
    public final boolean setFocus(int id)
    {
        Widget widget;
        ItemText target;
        if((widget = findWidget(id, true)) instanceof Component && (target = ((Component)widget).target) != null)
            widget = target.getFirstItem();
        if(widget != null && widget.isSelectable())
        {
            setFocus(widget);
            scrollToFocus();
            return true;
        }
        return false;
    }

    public final void pointerEvent(int type, int x, int y, boolean dragged)
    {
        // A type 1 event records the press point, which a type 3 event later compares against.
        if(type == 1)
        {
            pressX = x;
            pressY = y;
            lastDragY = y;
        }
        boolean handled;
        // A press on the bar picks a side by half the panel width; a press outside that side's
        // label width becomes 4. While pressedSoftKey is 3, 4 or 5, every event is consumed. A
        // release on the same label queues key 1 or 2.
        if(type == 1 && !dragged && canvas.pointerY > canvas.getScreenHeight() - Metrics.softKeyHeight())
        {
            // press on the soft key bar
            pressedSoftKey = canvas.pointerX > width / 2 ? 5 : 3;
            int keyWidth = softKeyWidth(pressedSoftKey == 3 ? 1 : 2);
            if(pressedSoftKey == 3 && canvas.pointerX > keyWidth || pressedSoftKey == 5 && canvas.pointerX < canvas.getScreenWidth() - keyWidth)
                pressedSoftKey = 4;
            handled = true;
        } else
        if(pressedSoftKey != 3 && pressedSoftKey != 5 && pressedSoftKey != 4)
        {
            // While a submenu is open it takes all pointer events that do not belong to the bar.
            if(activeItem != null)
            {
                activeItem.handlePointer(type, x, y);
                handled = true;
            } else
            {
                handled = false;
            }
        } else
        {
            if(type == 3)
            {
                if(pressedSoftKey != 4 && canvas.pointerY > canvas.getScreenHeight() - Metrics.softKeyHeight())
                {
                    int releasedSide = x > width / 2 ? 5 : 3;
                    int keyWidth = softKeyWidth(pressedSoftKey == 3 ? 1 : 2);
                    if(pressedSoftKey == 3 && canvas.pointerX > keyWidth || pressedSoftKey == 5 && canvas.pointerX < canvas.getScreenWidth() - keyWidth)
                        pressedSoftKey = 4;
                    if(releasedSide == pressedSoftKey)
                    {
                        if(releasedSide == 3)
                            canvas.setPendingKey(1);
                        else
                            canvas.setPendingKey(2);
                    }
                }
                pressedSoftKey = 0;
            }
            handled = true;
        }
        if(handled)
            return;
        // A press with nothing pressed focuses the entry under the pointer; y is converted to
        // content coordinates by adding scrollOffset.
        if(pressedEntry == null && !dragged && type == 1)
            setFocus(findEntryAt(x, y + scrollOffset, true));
        Widget targetEntry;
        // The pressed entry, or a focused MainPanel, gets the event in its own coordinates:
        // computeOffset returns its y and writes its x into columnOffset.
        if((targetEntry = pressedEntry) == null && focusedEntry instanceof MainPanel)
            targetEntry = focusedEntry;
        if(targetEntry != null)
        {
            int columnOffset[] = {
                0
            };
            int rowOffset = computeOffset(targetEntry, columnOffset);
            targetEntry.handlePointer(type, x - columnOffset[0], y - rowOffset);
            return;
        }
        if(targetEntry == null && (x < 0 || x > getWidth() || y < 0 || y > panelHeight))
            return;
        if(type == 2)
        {
            if(viewHeight > 0)
            {
                int scrollRange = getContentHeight();
                int dy;
                // Drag distance is scaled by contentHeight / viewHeight, so dragging across the
                // whole view scrolls through the whole content. Example: view 200, content 600, 10
                // px → 30. lastDragY moves only when dy is nonzero, so small moves add up.
                if((dy = (y - lastDragY) * scrollRange / viewHeight) != 0)
                {
                    if(dy > 0)
                        scrollUp(dy);
                    else
                        scrollDown(-dy);
                    lastDragY = y;
                }
                return;
            }
        } else
        if(type == 3)
        {
            // A release away from the press point does not activate anything. A release on the
            // focused entry queues key 7, which handleKey turns into activation.
            if(pressX != x || pressY != y)
            {
                pressedSoftKey = 0;
                return;
            }
            Widget activatedEntry = findEntryAt(x, y + scrollOffset, true);
            if(!dragged && focusedEntry == activatedEntry && activatedEntry != null)
                canvas.setPendingKey(7);
        }
    }

    /**
     * Counts how many widgets of types 2 and 8 share each normalSkin ColorSet and applies the most
     * common set. The size used is the width and height, less 2, of the first widget counted for
     * that set. Ties go to whichever set the Hashtable enumerates first.
     */
    public final void showMostCommonEntryMenu()
    {
        ColorSet winningColorSet = null;
        int winningCounts[] = null;

        synchronized(visibleEntries)
        {
            visibleEntries.removeAllElements();
            entryCounts.clear();
            collect(visibleEntries, 2);
            collect(visibleEntries, 8);

            int i;
            for(i = visibleEntries.size() - 1; i >= 0; i--)
            {
                Widget entry = (Widget)visibleEntries.elementAt(i);
                ColorSet palette = null;
                if(entry.theme != null)
                    palette = entry.theme.normalSkin;
                if(palette == null)
                    continue;
                int counts[];
                if((counts = (int[])entryCounts.get(palette)) != null)
                {
                    counts[0]++;
                    entryCounts.put(palette, counts);
                    continue;
                }
                counts = new int[3];
                counts[0] = 1;
                counts[1] = entry.getWidth() - 2;
                counts[2] = entry.getHeight() - 2;
                entryCounts.put(palette, counts);
            }

            for(Enumeration paletteEnum = entryCounts.keys(); paletteEnum.hasMoreElements();)
                if(winningColorSet == null)
                {
                    winningColorSet = (ColorSet)paletteEnum.nextElement();
                    winningCounts = (int[])entryCounts.get(winningColorSet);
                } else
                {
                    ColorSet palette = (ColorSet)paletteEnum.nextElement();
                    int counts[] = (int[])entryCounts.get(palette);
                    if(counts[0] > winningCounts[0])
                    {
                        winningColorSet = palette;
                        winningCounts = counts;
                    }
                }

        }
        if(winningColorSet != null)
        {
            ColorSet.commit();
            winningColorSet.apply(winningCounts[1], winningCounts[2]);
        }
    }

    public final Context getScript()
    {
        return overlay;
    }

    public final void setOverlay(Context ctx)
    {
        overlay = ctx;
    }

    /**
     * The screen's script: its program runs while the screen is shown (show starts it, hide stops
     * it with its tasks). With runNow it also runs once at once, as a chat view runs its script.
     * Scripts reach the screen as "window" and the util library as "util".
     */
    public final void setScript(String source, boolean runNow)
    {
        try
        {
            // The context runs the program only after both libraries are registered. If any step
            // throws, setOverlay is skipped and the previous overlay stays.
            Context context = new Context(getId());
            Parser parser = new Parser(source, context);
            context.addLibrary("util", new UtilModule());
            context.addLibrary("window", new ScriptApi(this));
            context.addProgram(parser.parse());
            if(runNow)
                context.run();
            setOverlay(context);
        }
        catch(Exception e)
        {
            // Script errors are ignored.
        }
    }

    /**
     * Marks this panel as the current instance and starts its script.
     */
    public final void show()
    {
        instance = this;
        if(overlay != null)
            overlay.show();
    }

    public final void hide()
    {
        if(overlay != null)
            overlay.hide();
    }

    static
    {
        timeText = null;
        // Starts at the "not painted" marker that paint checks.
        focusedX = Integer.MIN_VALUE;
        focusedY = 0;
        pressedSoftKey = 0;
        lastDragY = 0;
        pressX = 0;
        pressY = 0;
        visibleEntries = new Vector();
        entryCounts = new Hashtable();
    }
}
