/*
 * Rebuilds the view on each setText with the new line on top, lines separated by null entries,
 * while keeping the surrounding panel's scroll position and focus steady.
 */
package unnamed;

import java.util.Vector;

/**
 * Shows the most recent lines of text, newest first, keeping at most
 * a fixed number of them.
 */
public final class HistoryItem extends LabelView {

	private final int capacity;
	private final Vector lines;

	public HistoryItem(Theme theme, int lineHeight, int capacity) {
		super(theme, lineHeight, (byte) 0);
		this.capacity = capacity;
		this.lines = new Vector(capacity);
	}

	public final void setText(String line) {
		ClockedMenuPanel pane = getPanel();
		int scrollY = pane.getScrollOffset();
		int oldHeight = getHeight();
		Widget focused = pane.getFocusedEntry();
		boolean hadFocus = focused != null && containsEntry(focused, true);
		ItemText item = new ItemText(0, line, this.theme);
		// When full, lines shift down by one, dropping the last, and the new line goes in slot 0.
		if (lines.size() >= capacity) {
			for (int i = capacity - 1; i > 0; i--) {
				lines.setElementAt(lines.elementAt(i - 1), i);
			}
			lines.setElementAt(item, 0);
		} else {
			lines.insertElementAt(item, 0);
		}
		removeAll();
		int count = lines.size();
		for (int i = 0; i < count; i++) {
			((ItemText) lines.elementAt(i)).attachTo(this);
			if (i < count - 1) {
				add(null);
			}
		}
		if (hadFocus && !containsEntry(focused, true)) {
			pane.setFocus(null);
		}
		onVisibilityChanged(true);
		// With focus inside, the offset grows by the height change, so a view 20 pixels taller
		// scrolls 20 further; otherwise the old offset is restored.
		if (hadFocus) {
			pane.refresh();
			pane.setScrollOffset(scrollY + (getHeight() - oldHeight));
		} else {
			pane.setScrollOffset(scrollY);
		}
		pane.refresh();
	}

	public final int getType() {
		return 13;
	}
}
