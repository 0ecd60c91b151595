/*
 * Shows a scrolling panel whose bottom strip can hold two soft key option lists, the focused
 * widget's title and hint labels, or a clock, and routes key and pointer input between that strip
 * and the content. Key presses in passThrough go first to a nested panel's innermost state, then
 * to keyMappings, which focus or dispatch a widget by id, then to an expanded option list, the
 * soft keys, a script's onKeyPress and finally the superclass. updateLayout and onFocusChanged
 * shrink the panel by one option list item height whenever the strip is needed. Clock and touch
 * tracking fields are static, so every instance shares them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

/**
 * Scroll panel with soft key option lists at the bottom.
 *
 * Layout:
 * <pre>
 * +------------------------+
 * |                        |
 * |      Selections        |
 * |                        |
 * |------------------------|
 * | <-OPTION    Options -> |
 * +------------------------+
 * </pre>
 */
public final class SoftKeyScreen extends ScrollPanel implements Drawable, Animatable {

	/**
	 * setSoftKey fills this slot for lists whose ownerId is 1 and the right slot otherwise; a list
	 * with no items leaves the slot null, which hides that key.
	 */
	private OptionList leftSoftKey = null;
	private OptionList rightSoftKey = null;
	/**
	 * Full height given to the constructor; layout code subtracts OptionList.getItemHeight() from
	 * it while the bottom strip is shown.
	 */
	private int defaultHeight = 0;
	/**
	 * Tiled behind the content in paint; once hasBackgroundImage is set, the tiles shift with
	 * scrollOffset.
	 */
	private String backgroundImageName = null;
	private boolean hasBackgroundImage = false;
	/**
	 * Returned by getInnerLeft and getInnerWidth2, so the superclass lays out content between
	 * leftSize and leftSize plus rightSize.
	 */
	private int leftSize;
	private int rightSize;

	public boolean keyLocked = false;
	// keyboard overrides
	private Hashtable keyMappings = null;

	/**
	 * The clock is drawn and animated only when this flag and the shared clockActive are both
	 * true.
	 */
	private boolean showClock;

	// clock shown in the soft key bar
	private static boolean clockActive = false;
	/**
	 * Mode 1 counts from the base given to startClock; formatTime treats any other mode as local
	 * Calendar time.
	 */
	private static int clockMode = 0;
	private static long clockStartMillis = 0L;
	private static long clockBaseSeconds = 0L;
	private static final StringBuffer clockBuffer = new StringBuffer(10);
	/**
	 * Cached "HH:MM" text; setting it to null makes the next formatTime call rebuild it instead of
	 * serving text from an earlier mode.
	 */
	private static String clockText = null;
	private static long clockLastUpdate = 0L;

	private ScriptContext scriptHandler;

	/**
	 * Start a clock from a given time.
	 * @param offsetSeconds clock time in seconds at offsetMsec
	 * @param offsetMsec system time in msec at which offsetSeconds was taken
	 */
	public static void startClock(long offsetSeconds, long offsetMsec) {
		// Both base values must be set together, because formatTime adds the seconds elapsed since
		// offsetMsec to offsetSeconds.
		clockActive = true;
		clockBaseSeconds = offsetSeconds;
		clockStartMillis = offsetMsec;
		clockMode = 1;
		clockText = null;
	}

	/** Show local clock */
	public static void useLocalClock() {
		clockActive = true;
		clockMode = 2;
		clockText = null;
	}

	/** Stop showing the clock. */
	public static void stopClock() {
		clockActive = false;
		clockText = null;
	}

	/**
	 * Returns the clock as zero padded hours and minutes, rebuilding it at most every 10 seconds
	 * unless clockText was cleared.
	 */
	private static String formatTime() {
		long currentTime = System.currentTimeMillis();

		// reuse the cached text for up to 10 seconds
		if (clockText != null && currentTime-clockLastUpdate < 10000L) {
			return clockText;
		}

		clockLastUpdate = currentTime;

		long h, m;

		clockBuffer.setLength(0);
		if (clockMode == 1) {
			// With base 3600 s and 125000 ms elapsed, seconds is 3725, minutes 62 and hours 1,
			// giving "01:02"; the modulo wraps hours past 24.
			long seconds = clockBaseSeconds + (System.currentTimeMillis()-clockStartMillis)/1000L;
			long minutes = seconds/60;
			long hours = minutes/60;
			m = minutes % 60;
			h = hours % 24;
		} else {
			Calendar c = Calendar.getInstance();
			h = c.get(Calendar.HOUR_OF_DAY);
			m = c.get(Calendar.MINUTE);
		}

		// Pads both fields to two digits, so h 7 and m 5 give "07:05".
		if (h < 10) {
			clockBuffer.append("0");
		}
		clockBuffer.append(h).append(":");
		if (m < 10) {
			clockBuffer.append("0");
		}
		clockBuffer.append(m);

		clockText = clockBuffer.toString();
		return clockText;
	}

	/**
	 * Left offset that centers the width of six digits in the given width.
	 */
	public static int centerOffset(int width) {
		// For a width of 100 and a digit width of 6 the result is (100-36)/2 = 32.
		return (width-OptionList.font.stringWidth("0")*6)/2;
	}

	public final void start() {
		// not used
	}

	/**
	 * Returns 1 to request a repaint once the text is more than 30 seconds old; formatTime
	 * rebuilds it because that age also exceeds its 10 second cache window.
	 */
	public final int step() {
		if (!clockActive || !showClock) {
			return 0;
		}

		long currentTime = System.currentTimeMillis();

		// update clock every 30 seconds
		if (currentTime-clockLastUpdate > 30000L) {
			formatTime();
			return 1;
		}

		return 0;
	}

	public SoftKeyScreen(Theme2 style, int width, int height, int attrs,
						 boolean showClock) {
		super(style, width, height, attrs, true);
		this.defaultHeight = height;
		this.leftSize = 1;
		// Calls the superclass version explicitly, because this class overrides getInnerWidth2 to
		// return rightSize.
		this.rightSize = super.getInnerWidth2();
		this.showClock = showClock;
		updateLayout();
	}

	/**
	 * An id of 0 removes the mapping for the key; passThrough looks mappings up by key code.
	 */
	public final void setKeyMapping(int key, int id) {
		if (keyMappings == null) {
			keyMappings = new Hashtable();
		}
		Integer keyCode = new Integer(key);
		if (id != 0) {
			keyMappings.put(keyCode, new Integer(id));
		} else {
			keyMappings.remove(keyCode);
		}
	}

	/**
	 * Both arguments are percentages of width: with width 200, left 10 and right 20, leftSize is
	 * 20 and rightSize is 200-(40+20) = 140.
	 */
	public final void setSoftKeyWidths(int left, int right) {
		leftSize = (width*left)/100;
		rightSize = width-((width*right)/100 + leftSize);
	}

	// 1 -- left soft key, otherwise right soft key
	public final OptionList getSoftKey(int which) {
		return which == 1 ? leftSoftKey : rightSoftKey;
	}

	/**
	 * After the slot changes, layout is recomputed so the panel leaves room for the strip or takes
	 * it back.
	 */
	public final void setSoftKey(OptionList softKey) {
		int count = softKey.getItemCount();
		if (softKey.ownerId == 1) {
			leftSoftKey = count > 0 ? softKey : null;
		} else {
			rightSoftKey = count > 0 ? softKey : null;
		}
		updateLayout();
	}

	/**
	 * With a default height of 300 and an item height of 20, the panel is 280 high while any soft
	 * key or the clock is shown.
	 */
	public final void updateLayout() {
		if (leftSoftKey != null || rightSoftKey != null || (clockActive && showClock)) {
			int height = defaultHeight-OptionList.getItemHeight();
			setHeight(height);
		} else {
			setHeight(defaultHeight);
		}
	}

	public final synchronized void clear() {
		super.clear();
		updateLayout();
	}

	/**
	 * True only when the item sits directly in the items of an enabled row; nested widgets are not
	 * searched.
	 */
	private boolean isInActiveGroup(Widget item) {
		if (item == null) {
			return false;
		}
		int count = rows.size();
		for (int i = 0; i < count; i++) {
			ItemRow group = (ItemRow) rows.elementAt(i);
			if (group.isEnabled()) {
				if (group.items.indexOf(item) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	// -- BEGIN scroll panel support

	public final void handleScroll(int keyCode, int repeatCount, int id) {
		// find topmost container
		Widget w = state;
		// Descends through nested panels of type 0 to the innermost state; scrolling continues
		// only when there is none or it has type 13.
		while (w != null && w.getType() == 0) {
			w = ((ScrollPanel) w).state;
		}
		if (w != null && w.getType() != 13) {
			return;
		}

		// cannot scroll when option list is visible
		if (leftSoftKey != null && leftSoftKey.isExpanded()) {
			return;
		}
		if (rightSoftKey != null && rightSoftKey.isExpanded()) {
			return;
		}

		// 3 -- scroll up, 4 -- scroll down
		if ((keyCode == 3) || (keyCode == 4)) {
			// The step is the view height less one small font line, capped by how much content
			// lies beyond that step.
			int height = getViewHeight() - Widget.smallFont.getHeight();
			height = Math.min(height, getContentHeight() - height);

			if (height <= 0) {
				return;
			}

			// scroll distance computed assuming 7 frames
			int dist = (height*repeatCount)/28;
			if (repeatCount == 1) {
				// The first step takes what rounding leaves over: 280 minus 10*27 gives 10.
				dist = height;
				for (int i = 2; i <= 7; i++) {
					dist -= (height*i)/28;
				}
			}

			if (keyCode == 3) {
				scrollUp(dist);
			} else {
				scrollDown(dist);
			}

			// On the first step, a focused widget that checkVisibility reports out of view loses
			// focus so a visible one can be chosen.
			if (repeatCount == 1) {
				if (focused != null && checkVisibility(focused) != 0) {
					setFocus(null, (byte) 0);
				}

				if (focused == null) {
					// Upward scrolling tries focusUp, then focusDown, then focusUp once more
					// before leaving nothing focused.
					if (keyCode == 3) {
						focusUp();
						if (focused == null) {
							focusDown();
							if (focused == null) {
								focusUp();
							}
						}
					} else {
						setFocus(findNextFocus(null), (byte) 0);
					}
				}
			}
		}
	}


	public final int passThrough(int keyCode) {
		Widget item = state;
		while (item != null && item.getType() == 0) {
			item = ((ScrollPanel) item).state;
		}
		// A nested state of any type other than 13 receives the key and its result is returned as
		// is.
		if (item != null && item.getType() != 13) {
			return item.passThrough(keyCode);
		}

		Integer handler;
		if (keyMappings != null && ((handler = (Integer) keyMappings.get(new Integer(keyCode))) != null)) {
			Widget target = findById(handler.intValue(), true);
			if (target != null && target.isAttached()) {
				// focus the target through all its parents, then press enter on it
				Widget parent = target;
				Widget container = this;
				Vector parents = new Vector();
				// Collects the target and each parent up to this panel, so the outermost child of
				// this panel ends up last.
				while (parent != container) {
					parents.addElement(parent);
					parent = parent.parent;
				}
				int length = parents.size();
				// Focus is set from the outside in, each container focusing its next child and
				// that child becoming the next container.
				for (int i = length-1; i >= 0; i--) {
					parent = (Widget) parents.elementAt(i);
					// only the outermost item must be in an enabled row
					boolean onTab = (i == length - 1) ? isInActiveGroup(parent) : true;
					if (!onTab) {
						break;
					} else {
						if (container instanceof ScrollPanel) {
							((ScrollPanel) container).setFocus(parent, (byte) 0);
							if (i == 0) {
								// reached the target; make each focus visible from the inside out
								for (int j = 1; j < length; j++) {
									((ScrollPanel) parents.elementAt(j)).ensureFocusVisible();
								}
								this.ensureFocusVisible();
								return super.passThrough(7);
							}
							container = parent;
						}
					}
				}
			} else if (target != null && target.getType() == 2) {
				dispatch(target);
				return keyCode;
			}
		}

		// An expanded option list takes every key until it closes.
		if (leftSoftKey != null && leftSoftKey.isExpanded()) {
			return leftSoftKey.handleKeyEvent(keyCode);
		} else if (rightSoftKey != null && rightSoftKey.isExpanded()) {
			return rightSoftKey.handleKeyEvent(keyCode);
		} else {
			// Keys 1 and 2 open the left and right soft key lists and return 0; without a list
			// they fall through.
			switch (keyCode) {
			case 1:
				if (leftSoftKey != null) {
					leftSoftKey.activate();
					return 0;
				}
				break;
			case 2:
				if (rightSoftKey != null) {
					rightSoftKey.activate();
					return 0;
				}
				break;
			}
		}

		// Any exception from the script is shown as a message, and the key still reaches the
		// superclass afterwards.
		if (scriptHandler != null) {
			if (scriptHandler.getFunction("onKeyPress") != null) {
				try {
					scriptHandler.executeScript("onKeyPress(" + keyCode + ")");
				} catch (Exception e) {
					Widget.display.showMessage(e.getMessage(), 0, null, null);
				}
			}
		}

		return super.passThrough(keyCode);
	}

	/**
	 * Gives the touch area of a soft key in pixels as text width plus 2 pixels on each side, so a
	 * 30 pixel label yields 34; the innermost state's labels take precedence over the option
	 * lists.
	 */
	private int getSoftKeyWidth(int ownerId) {
		Widget w = state;
		while (w != null && w.getType() == 0) {
			w = ((ScrollPanel) w).state;
		}
		String rightLabel = w != null ? w.getHint() : null;
		String leftLabel = w != null ? w.getTitle() : null;

		if (leftLabel != null || rightLabel != null) {
			if (ownerId == 1) {
				return leftLabel != null ? OptionList.font.stringWidth(leftLabel)+2+2 : 0;
			}
			return rightLabel != null ? OptionList.font.stringWidth(rightLabel)+2+2 : 0;
		}

		if (ownerId == 1) {
			// While either list is expanded, the left key shows UMidlet.strings[6] and the right
			// key has no area.
			if (rightSoftKey != null ? rightSoftKey.isExpanded() : false) {
				return OptionList.font.stringWidth(UMidlet.strings[6])+2+2;
			} else if (leftSoftKey != null) {
				if (leftSoftKey.isExpanded()) {
					return OptionList.font.stringWidth(UMidlet.strings[6])+2+2;
				} else {
					return OptionList.font.stringWidth(leftSoftKey.getText())+2+2;
				}
			}
		} else {
			if (leftSoftKey != null ? leftSoftKey.isExpanded() : false) {
				return 0;
			} else if (rightSoftKey != null) {
				if (rightSoftKey.isExpanded()) {
					return 0;
				} else {
					return OptionList.font.stringWidth(rightSoftKey.getText())+2+2;
				}
			}
		}
		return 0;
	}

	public final void paint(Graphics g, int x, int y, byte mode) {
		int width = this.width;
		int height = this.height;

		// Only mode 0 clears the background, using style.textColor.
		if (mode == 0) {
			// clear background
			g.setColor(style.textColor);
			g.fillRect(x, y, width, height);
		}

		if (backgroundImageName != null) {
			Image image = resources.getImage(backgroundImageName, this);

			if (image != null) {
				final int imageWidth = image.getWidth();
				final int imageHeight = image.getHeight();

				// Tile counts round up: width 240 with 100 pixel tiles gives 3 columns; height 300
				// with scrollOffset 30 gives 3 rows plus one, drawn from y-30.
				int hspan = width/imageWidth + (width%imageWidth > 0 ? 1 : 0);
				int vspan = height/imageHeight + (height%imageHeight > 0 ? 1 : 0) + (hasBackgroundImage ? (scrollOffset % imageHeight > 0 ? 1 : 0) : 0);

				int startY = y - (hasBackgroundImage ? (scrollOffset % imageHeight) : 0);

				for (int h = 0; h < hspan; h++) {
					for (int v = 0; v < vspan; v++) {
						g.drawImage(image, x + h*imageWidth, startY + v*imageHeight, Graphics.LEFT|Graphics.TOP);
					}
				}
			}
		}

		// The content is drawn over the background before the strip, so the strip stays on top.
		super.paint(g, x, y, mode);

		// draw soft keys
		Widget w = state;
		while (w != null && w.getType() == 0) {
			w = ((ScrollPanel) w).state;
		}
		String leftLabel = w != null ? w.getTitle() : null;
		String rightLabel = w != null ? w.getHint() : null;

		if (leftSoftKey != null || rightSoftKey != null
			|| leftLabel != null || rightLabel != null
			|| (clockActive && showClock)) {
			// The strip is placed against the display's bottom edge, so the clip is widened to the
			// whole display first.
			g.setClip(0, 0, Widget.display.width, Widget.display.height);

			// Colors come from the left list if present, else the right list, else this panel's
			// style.
			int bkg = leftSoftKey != null ? leftSoftKey.getBackgroundColor()
				: (rightSoftKey != null ? rightSoftKey.getBackgroundColor() : style.selectionColor);
			int border = leftSoftKey != null ? leftSoftKey.getBorderColor()
				: (rightSoftKey != null ? rightSoftKey.getBorderColor() : style.borderColor);
			int screenWidth = Widget.display.width;
			int y1 = Widget.display.height-OptionList.getItemHeight();
			g.setColor(bkg);
			g.fillRect(0, y1, screenWidth+1, OptionList.getItemHeight());
			g.setColor(border);
			g.drawLine(0, y1, screenWidth+1, y1);

			// States 3 and 5 mean a soft key is being pressed; its area is highlighted with the
			// scroll track color.
			if (touchState == 3 || touchState == 5) {
				g.setColor(leftSoftKey != null ? leftSoftKey.getOwner().scrollTrackColor
						   : (rightSoftKey != null ? rightSoftKey.getOwner().scrollTrackColor : style.scrollTrackColor));
				int w1 = getSoftKeyWidth(touchState == 3 ? 1 : 2);
				g.fillRect(touchState == 3 ? 0 : screenWidth - w1, y1+1, w1, OptionList.getItemHeight());
			}

			// Labels from the focused widget replace the clock and both soft keys.
			if (leftLabel != null || rightLabel != null) {
				g.setColor(leftSoftKey != null ? leftSoftKey.getOwner().shadowColor
						   : (rightSoftKey != null ? rightSoftKey.getOwner().shadowColor : style.shadowColor));
				g.setFont(OptionList.font);

				if (leftLabel != null) {
					g.drawString(leftLabel, 2, y1+1, Graphics.LEFT|Graphics.TOP);
				}
				if (rightLabel != null) {
					g.drawString(rightLabel, screenWidth-2, y1+1, Graphics.RIGHT|Graphics.TOP);
				}

			} else {
				if (clockActive && showClock) {
					g.setColor(leftSoftKey != null ? leftSoftKey.getOwner().shadowColor
							   : (rightSoftKey != null ? rightSoftKey.getOwner().shadowColor : style.shadowColor));
					g.setFont(OptionList.font);
					g.drawString(formatTime(), screenWidth/2, y1+1, Graphics.TOP|Graphics.HCENTER);
				}

				// Ends up true when either list is expanded, so only the expanded list is painted
				// and covers the strip.
				boolean leftExpanded = false;
				if (leftSoftKey != null) {
					if (rightSoftKey != null) {
						leftExpanded = rightSoftKey.isExpanded();
					}
					if (!leftExpanded) {
						leftSoftKey.paint(g, 1);
					}
					leftExpanded = leftSoftKey.isExpanded();
				}

				if (rightSoftKey != null && !leftExpanded) {
					rightSoftKey.paint(g, 2);
				}
			}
		}

		// render scripted popups
		if (scriptHandler != null) {
			scriptHandler.paint(g);
		}
	}

	/**
	 * Applies only without soft keys: the strip appears when the new focus has a title or hint and
	 * the full height returns when focus is cleared.
	 */
	public final void onFocusChanged(Widget newFocus) {
		if (leftSoftKey == null && rightSoftKey == null) {
			if (newFocus == null) {
				if (defaultHeight != height) {
					setHeight(defaultHeight);
					scrollDown(0);
				}
			} else if (newFocus.getTitle() != null || newFocus.getHint() != null) {
				setHeight(defaultHeight-OptionList.getItemHeight());
				ensureFocusVisible();
			}
		}
	}

	/**
	 * hasBackgroundImage is always set here, so any named background scrolls with the content.
	 */
	public final void setBackgroundImage(String name, boolean text) {
		this.backgroundImageName = name;
		hasBackgroundImage = true;
	}

	protected final int getInnerWidth2() {
		return rightSize;
	}

	protected final int getInnerLeft() {
		return leftSize;
	}

	public final void setCanvasImage(Image i) {
		// not used
	}

	// -- END scroll panel support

	/**
	 * Remove the group with the given id and all rows after it; returns the rows after the group.
	 */
	public final Vector removeGroupAt(int x) {
		int length = rows.size();
		for (int i = 0; i < length; i++) {
			ItemRow row = (ItemRow) rows.elementAt(i);
			if (row.getIntParam() == x) {
				Object[] params = row.getParams();
				int index = i+1;
				// Skips the whole run of rows for the group: with ids [5,5,7,8] and x 5, index
				// becomes 2 and rest holds the rows for 7 and 8.
				while (index < length && ((ItemRow) rows.elementAt(index)).getIntParam() == x) {
					index++;
				}

				// copy rest of vector into new one
				int size = length-index+1;
				Vector rest = new Vector(size);
				for (int j = index; j < length; j++) {
					rest.addElement(rows.elementAt(j));
				}

				// Truncating at i drops the group and all rows after it; the later rows survive
				// only in the returned vector.
				rows.setSize(i);

				beginGroup(((Integer) params[0]).intValue(),
						   ((Boolean) params[4]).booleanValue(),
						   params[3] != null ? ((Integer) params[3]).intValue() : -1,
						   (NinePatchImage) params[1],
						   ((Boolean) params[2]).booleanValue());

				return rest;
			}
		}

		return new Vector();
	}

	/**
	 * Close the current group and append the given item rows.
	 */
	public final void appendItems(Vector tail) {
		// Closes the group opened by removeGroupAt before putting the saved rows back.
		endGroup();

		int size = tail.size();
		rows.ensureCapacity(rows.size() + size);
		for (int i = 0; i < size; i++) {
			rows.addElement(tail.elementAt(i));
		}

		// If the focused widget is still in a row it is scrolled into view; otherwise the next
		// focusable widget takes focus.
		if (focused != null) {
			boolean inTab = false;
			int length = rows.size();
			for (int i = 0; i < length; i++) {
				ItemRow row = (ItemRow) rows.elementAt(i);
				if (row.items.indexOf(focused) >= 0) {
					inTab = true;
					break;
				}
			}

			if (inTab) {
				scrollDown(0);
				ensureFocusVisible();
			} else {
				scrollDown(0);
				setFocus(findNextFocus(null), (byte) 0);
			}
		}
	}

	/**
	 * Focus the widget with the given id through all of its parents.
	 */
	public final boolean focusById(int id) {
		// Returns false only when no widget has the id; a widget found but not attached returns
		// true without changing focus.
		Widget w = findById(id, true);
		if (w == null) {
			// didn't find item
			return false;
		}
		if (!w.isAttached()) {
			return true;
		}

		// build up parent hierarchy from target up to top of ui tree
		Vector parents = new Vector();
		// Walks to the root of the tree, and every ancestor is cast to ScrollPanel while focus is
		// set from the root down.
		while (w != null) {
			parents.addElement(w);
			w = w.parent;
		}

		// focus graph path down to target widget
		for (int i = parents.size()-1; i > 0; i--) {
			ScrollPanel parent = (ScrollPanel) parents.elementAt(i);
			parent.setFocus((Widget) parents.elementAt(i-1), (byte) 0);
			parent.ensureFocusVisible();
		}

		return true;
	}

	// touch screen tracking

	private static int touchState = 0; // 0 -- no touch, 3 -- left soft key, 4 -- soft key bar outside the keys, 5 -- right soft key
	/**
	 * Shared positions from the last press, used to tell a tap from a drag and to measure drag
	 * distance.
	 */
	private static int lastDragY = 0;
	private static int lastX = 0;
	private static int lastY = 0;

	// event: 1 -- pressed, 2 -- dragged, 3 -- released
	public final void handlePointerEvent(int event, int ex, int ey, boolean hidden) {
		boolean inDialog = false;
		// A press inside the bottom strip chooses a side by half the width, then becomes 4 when it
		// lands outside that key's area.
		if (event == 1 && !hidden && Widget.display.pointerY > Widget.display.height-OptionList.getItemHeight()) {
			// With width 240 and a right key area of 50 on a 240 wide display, pointerX 200 stays
			// 5 while pointerX 150 becomes 4.
			touchState = Widget.display.pointerX > width/2 ? 5 : 3;
			int soft = this.getSoftKeyWidth(touchState == 3 ? 1 : 2);
			if ((touchState == 3 && Widget.display.pointerX > soft)
				|| (touchState == 5 && Widget.display.pointerX < Widget.display.width-soft)) {
				touchState = 4;
			}
			inDialog = true;
		} else if (touchState == 3 || touchState == 5 || touchState == 4) {
			if (event == 3) {
				// A release below the panel on the side where the press began sends setTouchState
				// 1 for left or 2 for right.
				if (touchState != 4 && ey > getHeight()) {
					int side = ex > width/2 ? 5 : 3;
					int soft = this.getSoftKeyWidth(touchState == 3 ? 1 : 2);
					if ((touchState == 3 && Widget.display.pointerX > soft)
						|| (touchState == 5 && Widget.display.pointerX < Widget.display.width-soft)) {
						touchState = 4;
					}
					if (side == touchState) {
						if (side == 3) {
							Widget.display.setTouchState(1);
						} else {
							Widget.display.setTouchState(2);
						}
					}
				}
				touchState = 0;
			}
			inDialog = true;
		} else if (leftSoftKey != null && leftSoftKey.isExpanded()) {
			leftSoftKey.handlePointer(event, ex, ey, 1);
			inDialog = true;
		} else if (rightSoftKey != null && rightSoftKey.isExpanded()) {
			rightSoftKey.handlePointer(event, ex, ey, 2);
			inDialog = true;
		}
		if (inDialog) {
			// handled by the soft key bar or option lists only
		} else if (state == null && (ex < 0 || ex > getWidth2() || ey < 0 || ey > defaultHeight)) {
			System.out.println("out");
		} else if (event == 1) {
			if (!hidden) {
				super.handleKey(event, ex, ey);
			}
			// Stores the press position so a release at another position can be treated as the end
			// of a drag.
			lastY = ey;
			lastX = ex;
			lastDragY = ey;
		} else if (event == 2) {
			boolean handled = false;
			if (!hidden) {
				handled = super.handleKey(event, ex, ey);
			}
			if (!handled && height > 0) {
				int contentHeight = getContentHeight();
				// Finger movement is scaled by content to view height: 10 pixels with content 900
				// and height 300 scrolls 30; lastDragY moves only after a nonzero scroll, so small
				// moves add up.
				int scrolled = ((ey-lastDragY)*contentHeight)/height;
				if (scrolled != 0) {
					if (scrolled > 0) {
						scrollUp(scrolled);
					} else {
						scrollDown(-scrolled);
					}
					lastDragY = ey;
				}
			}
		} else if (event == 3) {
			// A release away from the press point ends a drag and is not passed on as a tap.
			if ((lastX != ex || lastY != ey)) {
				// was a drag
				touchState = 0;
				return;
			}
			super.handleKey(event, ex, ey);
		}
	}

	/**
	 * Find the style image used most by text and image labels and render it
	 * at the size of the first label using it.
	 */
	public final void activateMostCommon() {
		// Maps each buttonBorder of widgets of type 2 or 8 to its count and the size of the first
		// widget using it, less 3 by 2 pixels.
		Hashtable ts = new Hashtable();
		int length = rows.size();
		for (int i = 0; i < length; i++) {
			ItemRow row = (ItemRow) rows.elementAt(i);
			int size = row.items.size();
			for (int j = 0; j < size; j++) {
				Widget item = (Widget) row.items.elementAt(j);
				int type;
				if ((type = item.getType()) == 2
					|| type == 8) {
					NinePatchImage border = item.style != null ? item.style.buttonBorder : null;
					if (border != null) {
						int params[] = (int[]) ts.get(border);
						if (params != null) {
							params[0]++;
							ts.put(border, params);
						} else {
							ts.put(border, new int[] { 1, item.getWidth2() - 3, item.getHeight() - 2 });
						}
					}
				}
			}
		}

		int max = -1;
		NinePatchImage maxf = null;
		int renderX = 0;
		int renderY = 0;
		Enumeration e = ts.keys();
		while (e.hasMoreElements()) {
			// Only a strictly larger count replaces the choice, so ties keep whichever image
			// Hashtable enumeration returns first.
			if (maxf == null) {
				maxf = (NinePatchImage) e.nextElement();
				int params[] = (int[]) ts.get(maxf);
				max = params[0];
				renderX = params[1];
				renderY = params[2];
			} else {
				NinePatchImage f = (NinePatchImage) e.nextElement();
				int params[] = (int[]) ts.get(f);
				if (params[0] > max) {
					maxf = f;
					max = params[0];
					renderX = params[1];
					renderY = params[2];
				}
			}
		}

		if (maxf != null) {
			// Images are released first, then only the most used border is rendered at the
			// recorded size.
			NinePatchImage.releaseImages();
			maxf.render(renderX, renderY);
		}
	}

	public final ScriptContext getScriptHandler() {
		return scriptHandler;
	}

	public final void setScriptHandler(ScriptContext handler) {
		this.scriptHandler = handler;
	}

	/**
	 * Starts the script handler when the screen is shown; fireOnHide stops it, and paint draws it
	 * after the strip.
	 */
	public final void fireOnShow() {
		if (scriptHandler != null) {
			scriptHandler.start();
		}
	}

	public final void fireOnHide() {
		if (scriptHandler != null) {
			scriptHandler.stop();
		}
	}
}
