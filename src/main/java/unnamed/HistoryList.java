package unnamed;

import java.util.Vector;

/**
 * Bounded history list: keeps at most {@code capacity} text entries,
 * newest first, and rebuilds its rows each time an entry is pushed.
 */
public final class HistoryList extends Group
{
    private final int capacity;
    private final Vector history;
    private int counter;

    /**
     * Creates a history list with the given capacity.
     *
     * @param style        theme for rendering
     * @param initialWidth initial pixel width
     * @param unused       ignored
     * @param historySize  maximum entries to retain
     */
    public HistoryList(Theme style, int initialWidth,
            int unused, int historySize)
    {
        super(style, initialWidth, 0, 0);
        this.counter = 0;
        this.capacity = historySize;
        this.history = new Vector(historySize);
    }

    public final int getType()
    {
        return 13;
    }

    /**
     * Adds a new entry at the top of the history. When the buffer is
     * full the oldest entry is dropped.
     *
     * <p>Focus stays on the previously focused item if it is still
     * present after the rebuild; otherwise the next item is focused.
     *
     * @param text the new entry text
     */
    public final void push(String text)
    {
        Widget oldFocus = (Widget)this.focused;
        int oldY = 0;
        if (oldFocus != null)
            oldY = this.getChildY(this.focused);

        boolean hadFocus = this.parent != null
            && ((ScrollPanel)this.parent).focused == this;

        // All rows are cleared and rebuilt from every stored flow on each push.
        this.clear();
        TextFlow entry = new TextFlow(text, this.style);

        if (this.history.size() >= this.capacity)
        {
            // When full, entries shift down by one, overwriting the oldest, so the size stays at
            // capacity.
            for (int i = this.capacity - 1; i > 0; --i)
            {
                this.history.setElementAt(
                    this.history.elementAt(i - 1), i);
            }
            this.history.setElementAt(entry, 0);
        }
        else
        {
            this.history.insertElementAt(entry, 0);
        }

        int count = this.history.size();

        for (int i = 0; i < count; ++i)
        {
            ((TextFlow) this.history.elementAt(i)).attach(this);
            // addChild(null) goes between consecutive entries, never after the last.
            if (i < count - 1)
            {
                this.addChild(null);
            }
        }
        ++this.counter;
        // Each push stores a higher counter value as the state of the new entry's first item.
        entry.getFirstItem().setState(this.counter);

        if (oldFocus != null)
        {
            boolean restored = false;
            int rc = this.rows.size();
            // The old focus survives only if a rebuilt row still contains it; its entry may have
            // been dropped.
            for (int j = 0; j < rc; ++j)
            {
                ItemRow row = (ItemRow)this.rows.elementAt(j);
                if (row.items.indexOf(oldFocus) >= 0)
                {
                    restored = true;
                    break;
                }
            }
            if (!restored)
            {
                oldFocus = this.nextItem(false);
            }

            // When the list held the parent's focus, scrolling by the Y shift keeps the focused
            // item at the same screen position. Otherwise focus is only brought into view.
            if (hadFocus)
            {
                this.setFocus(oldFocus, (byte)0);
                int newY = this.getChildY(this.focused);
                ((ScrollPanel)this.parent).scrollDown(newY - oldY);
            }
            else if (this.parent != null)
            {
                ((ScrollPanel)this.parent).ensureFocusVisible();
            }
        }

        if (this.parent != null)
        {
            ((ScrollPanel)this.parent).scrollDown(0);
        }
    }
}
