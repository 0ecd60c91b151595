package unnamed;

import java.util.Vector;

/**
 * Shows the most recent lines of text, newest first, keeping at most
 * a fixed number of them.
 */
public final class HistoryView extends LabelView {

	private final int capacity;
	private final Vector lines;

	public HistoryView(Theme theme, int lineHeight, int capacity) {
		super(theme, lineHeight, (byte) 0);
		this.capacity = capacity;
		this.lines = new Vector(capacity);
	}

	public final void addLine(String line) {
		ScrollPane pane = getScrollPane();
		int scrollY = pane.getScrollY();
		int oldHeight = getTotalHeight();
		Widget focused = pane.getFocused();
		boolean hadFocus = focused != null && containsWidget(focused, true);
		TextItem item = new TextItem(0, line, this.context);
		if (lines.size() >= capacity) {
			for (int i = capacity - 1; i > 0; i--) {
				lines.setElementAt(lines.elementAt(i - 1), i);
			}
			lines.setElementAt(item, 0);
		} else {
			lines.insertElementAt(item, 0);
		}
		clear();
		int numBytes = lines.size();
		for (int i = 0; i < numBytes; i++) {
			((TextItem) lines.elementAt(i)).appendTo(this);
			if (i < numBytes - 1) {
				newLine(null);
			}
		}
		if (hadFocus && !containsWidget(focused, true)) {
			pane.setFocused(null);
		}
		onVisibilityChanged(true);
		if (hadFocus) {
			restoreFocus();
			pane.setScrollY(scrollY + (getTotalHeight() - oldHeight));
		} else {
			pane.setScrollY(scrollY);
		}
		pane.refresh();
	}

	public final int getBorderWidth() {
		return 13;
	}
}
