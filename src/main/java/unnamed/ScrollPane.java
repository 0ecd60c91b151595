/*
 * A scrollable canvas of GraphicElement items kept in up to ten layer lists indexed by item.layer,
 * with tagged items also looked up by tag. paint draws layers from 0 upward inside a clip, shifted
 * by the scroll offset, so later layers and later items cover earlier ones. Hit-testing walks the
 * same lists in reverse, so the item drawn on top is found first. Scripts add, replace, remove,
 * look up and scroll items through invoke.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends Widget implements Scriptable {

	private Hashtable namedItems = new Hashtable();

	/**
	 * Each slot holds a Vector created on first use, so an item's layer must lie in 0..9.
	 */
	private Object[] layers = new Object[10];

	private short scrollX = 0, scrollY = 0;

	public ScrollPane(int width, int height) {
		super(width, height);
	}

	public final void paint(Graphics g, int x, int y, byte invert) {
		// Store clip region.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int top = Math.max(clipY, y);
		// The clip starts at the lower of the old clip top and the pane top, and keeps the pane
		// bottom. With y 10, clipY 30 and height 100 it runs from 30 to 111.
		g.setClip(x, top, this.width + 1, this.height - (top - y) + 1);

		GraphicElement item;
		for (int layer = 0; layer < layers.length; layer++) {
			if (layers[layer] != null) {
				Vector layerItems = (Vector) layers[layer];
				for (int i = 0; i < layerItems.size(); i++) {
					item = (GraphicElement) layerItems.elementAt(i);
					if (!item.visible) continue;

					item.draw(g, this.scrollX + x, this.scrollY + y);
				}
			}
		}

		// Restore clip region.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void addItem(GraphicElement item) {
		if (this.layers[item.layer] == null) this.layers[item.layer] = new Vector();
		((Vector) this.layers[item.layer]).addElement(item);

		// Only tagged items are indexed by name, and a later item with the same tag replaces the
		// earlier entry.
		if (item.tag != null) this.namedItems.put(item.tag, item);

		item.parent = this;
	}

	public final void removeItem(GraphicElement item) {
		((Vector) this.layers[item.layer]).removeElement(item);
		if (item.tag != null) this.namedItems.remove(item.tag);
	}

	private void highlightAt(int type, int x, int y) {
		// Checks from the top layer down and from the last added item back, the reverse of paint
		// order. Only event type 1 runs the hit item's script handler.
		for (int layerIdx = layers.length - 1; layerIdx >= 0; layerIdx--) {
			if (layers[layerIdx] == null) continue;
				GraphicElement item;
				Vector vector;
				for (int i = (vector = ((Vector) layers[layerIdx])).size() - 1; i >= 0; i--) {
					item = (GraphicElement) vector.elementAt(i);
					if (item.getX() <= x && x <= item.getX() + item.getWidth()
						&& item.getY() <= y && y <= item.getY() + item.getHeight()) {
						if (type == 1) item.runHandler(Widget.display.getCurrentScreen().getScriptHandler());
						// Only the topmost item of this layer is hit.
						break;
					}
				}
		}
	}

	public final int passThrough(int dir) {
		return dir;
	}

	public final int getType() {
		return 60;
	}

	public final Object invoke(ScriptContext context, String method, Expression[] args) {
		if ("add".equals(method)) {
			GraphicElement item = (GraphicElement) args[0].evaluate(context);
			this.addItem(item);
			return null;
		}

		if ("set".equals(method)) {
			GraphicElement item = (GraphicElement) args[0].evaluate(context);
			// The index counts within the item's own layer list, not across the whole pane.
			int index = ((Integer) args[1].evaluate(context)).intValue();

			if (this.layers[item.layer] == null) this.layers[item.layer] = new Vector();
			Vector layerItems = (Vector) this.layers[item.layer];
			// An index past the layer's items appends the item instead.
			if (index < layerItems.size()) layerItems.setElementAt(item, index);
			else layerItems.addElement(item);
			item.parent = this;
			return null;
		}

		if ("remove".equals(method)) {
			GraphicElement item = (GraphicElement) args[0].evaluate(context);
			this.removeItem(item);
			return null;
		}

		if ("get".equals(method)) {
			Object key = args[0].evaluate(context);

			ScrollPane item = this;
			GraphicElement graphic;
			if ((graphic = (GraphicElement) item.namedItems.get(key)) != null) return graphic;
			// A missing tag returns NullValue.NULL rather than a Java null.
			return NullValue.NULL;
		}

		if ("getScrollX".equals(method)) {
			return new Integer(this.scrollX);
		}

		if ("setScrollX".equals(method)) {
			// The Integer is narrowed to short, so 40000 becomes -25536.
			short value = ((Integer) args[0].evaluate(context)).shortValue();
			this.scrollX = value;
			return null;
		}

		if ("getScrollY".equals(method)) {
			return new Integer(this.scrollY);
		}

		if ("setScrollY".equals(method)) {
			short value = ((Integer) args[0].evaluate(context)).shortValue();
			this.scrollY = value;
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}

	public final boolean isAttached() {
		return true;
	}

	public final void activate() {
		super.activate();

		if (this.parent != null) this.parent.onDismiss();
	}

	/**
	 * Pointer events 1 and 3 are consumed, and hit-testing takes off the scroll offset that paint
	 * adds. Event 3 outside the pane also dismisses the parent.
	 */
	public final boolean handleKey(int key, int x, int y) {
		if (key == 1) {
			this.highlightAt(key, x - this.scrollX, y - this.scrollY);
			return true;
		}

		if (key == 3) {
			this.highlightAt(key, x - this.scrollX, y - this.scrollY);
			if (!contains(x, y)) {
				if (this.parent != null) this.parent.onDismiss();
			}
			return true;
		}

		return false;
	}

	protected final boolean contains(int x, int y) {
		if (x < 0 || x > this.width  ) return false;
		if (y < 0 || y > this.height ) return false;

		return true;
	}
}
