/*
 * Keeps at most maxSize messages, newest first, and rebuilds all list children on each addEntry.
 * The scroll position is then restored, or moved by the growth in height when focus was at the
 * bottom.
 */
package unnamed;

import java.util.Vector;

public final class HistoryPanel extends ListBase {
	private final int maxSize;
	private final Vector items;

	public HistoryPanel(Theme style, int width, int entries) {
		super(style, width, (byte)0);
		this.maxSize = entries;
		this.items = new Vector(entries);
	}

	public final void addEntry(String text) {
		StatusScreen screen = getScreen();
		int scrollY = screen.getScrollOffset();
		int oldHeight = getHeight();
		boolean focusWasBottom = isFocusIn(screen.getFocusItem(), true);
		Message message = new Message(0, text, theme);
		// When full, entries move down one slot and the oldest drops off: with maxSize 3, [a,b,c]
		// plus d gives [d,a,b].
		if (items.size() >= maxSize) {
			for (int i = maxSize - 1; i > 0; i--) {
				items.setElementAt(items.elementAt(i - 1), i);
			}
			items.setElementAt(message, 0);
		} else {
			items.insertElementAt(message, 0);
		}
		clearItems();
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Message entry = (Message) items.elementAt(i);
			entry.attach(this);
			// A null child follows every entry but the last, so n entries get n-1 of them.
			if (i < count - 1) {
				this.addChild(null);
			}
		}
		relayout(true);
		// Scrolling by the growth in height keeps the bottom in view: a scroll of 40 and a growth
		// of 12 give 52.
		if (focusWasBottom) {
			scrollToEnd();
			screen.setScrollOffset(scrollY + (getHeight() - oldHeight));
		} else {
			screen.setScrollOffset(scrollY);
		}
	}
	
	public final int getType() {
		return 13;
	}
}
