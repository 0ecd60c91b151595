/*
 * Paints a FrameContainer clipped to the item's bounds and lets scripts change it through invoke,
 * which matches the method name as a string and evaluates its arguments against the DataSource. A
 * name it does not know throws IllegalArgumentException. Touch presses and frame events go to the
 * container with the same coordinates used as both local and screen positions. The parent's clip
 * is restored after each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
 * Item hosting one root FrameContainer named "mainFrame", sized to the item. Scripts drive it through
 * invoke.
 */
public final class FrameView extends Item implements MethodInvoker {
	// Element list
	private FrameContainer elementList;

	public FrameView(int width, int height) {
		super(width, height);
		elementList = new FrameContainer("mainFrame", 
								0, 0,
								(short) width, (short) height);
	}

	public final void paint(Graphics g, int px, int py, byte flags, ClipRect parentClip) {
		ClipRect clipRect = parentClip.intersect(px, py, width, height);
		clipRect.applyClip(g);
		// Any exception from painting the children is discarded, so the rest of the screen paint
		// goes on.
		try {
			elementList.paint(g, px, py,
					clipRect);
		} catch (Exception ex) {
		}
		// The parent's clip is restored before the intersected rectangle is recycled.
		parentClip.applyClip(g);
		ClipRect.recycle(clipRect);
	}

	private void handleClick(int type, int x, int y) {
		// x and y are passed twice, as element and screen coordinates, with the screen's popup as
		// context.
		elementList.onEvent(getScreen().getPopup(), type, x, y, x, y);
	}
	
	public final int getType() {
		return 60;
	}
	
	public final Object invoke(DataSource ds, String methodName, Expression[] args) {
		if("add".equals(methodName)) {
			// args[0] must evaluate to an Element, or the cast throws ClassCastException.
			Element child = (Element)args[0].evaluate(ds);
			elementList.addChild(child);
			return null;
		} else if("set".equals(methodName)) {
			Element child = (Element)args[0].evaluate(ds);
			int index = ((Integer)args[1].evaluate(ds)).intValue();
			elementList.setChildAt(child, index);
			return null;
		} else if("remove".equals(methodName)) {
			Element child = (Element)args[0].evaluate(ds);
			elementList.removeChild(child);
			return null;
		} else if("get".equals(methodName)) {
			Object key = args[0].evaluate(ds);
			Element child = elementList.getChild(key);
			// An absent child comes back as NullValue.INSTANCE rather than null.
			return (child != null) ? child : NullValue.INSTANCE;
		} else if("getScrollX".equals(methodName)) {
			return UMidlet.toInteger(elementList.getX());
		} else if("setScrollX".equals(methodName)) {
			// The value is cut to a short, so 70000 becomes 4464.
			short x = ((Integer)args[0].evaluate(ds)).shortValue();
			elementList.setX(x);
			return null;
		} else if("getScrollY".equals(methodName)) {
			return UMidlet.toInteger(elementList.getY());
		} else if("setScrollY".equals(methodName)) {
			short y = ((Integer)args[0].evaluate(ds)).shortValue();
			elementList.setY(y);
			return null;
		} else if("prcsFrmEvent".equals(methodName)) {
			int type = ((Integer)args[0].evaluate(ds)).intValue();
			int x = ((Integer)args[1].evaluate(ds)).intValue();
			int y = ((Integer)args[2].evaluate(ds)).intValue();
			
			handleClick(type, x, y);
			return null;
		} else if("setFocusable".equals(methodName)) {
			return null;
		} else if("removeAll".equals(methodName)) {
			elementList.removeAllChildren();
			return null;
		} else if("getMainFrame".equals(methodName)) {
			return elementList;
		} else if("getWidth".equals(methodName)) {
			return UMidlet.toInteger(getWidth());
		} else if("getHeight".equals(methodName)) {
			return UMidlet.toInteger(getHeight());
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Releases the pressed state, then gives the key to the screen and returns its result.
	 */
	public final int resolveIndex(int key) {
		getScreen().releasePressed();
		return getScreen().handleKeyPress(key);
	}
	
	public final void activate() {
		super.activate();
		getScreen().releasePressed();
	}
	
	/**
	 * Always reports the press as handled. It is forwarded first, and a press outside the bounds
	 * releases the pressed state only when layout is set.
	 */
	public final boolean handlePress(int type, int x, int y) {
		handleClick(type, x, y);
		if (!containsPoint(x, y) && layout != null) {
			getScreen().releasePressed();
		}
		return true;
	}

	protected final boolean containsPoint(int x, int y) {
		// Bounds are inclusive, so x equal to width counts as inside.
		if (x < 0 || x > width || y < 0
				|| y > height) {
			return false;
		}
		return true;
	}
}
