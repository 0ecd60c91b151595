/*
 * Abstract drawable element that holds a position, size, visibility, alignment, host, focus flag
 * and tag, and that subclasses paint at an offset within a clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Node {
	
	protected int x;
	
	protected int y;
	
	protected int width;
	
	protected int height;

	protected boolean visible = true;
	
	protected byte alignment;
	
	protected ViewHost context;
	
	protected boolean focusable = true;
	
	protected Object tag;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public abstract void paint(Graphics g, int offsetX, int offsetY, ClipRect clip);

	/**
	 * Returning false reports the event as not handled; subclasses override this to handle events.
	 */
	public boolean handleEvent(ScriptContext ctx, int targetType, int target, int eventType, int offsetX, int offsetY) {
		return false;
	}
}
