package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Element base class
 */
public abstract class Element {

	// Position
	protected int posX;
	protected int posY;
	
	// Size
	protected int width;
	protected int height;
	
	// Visibility
	protected boolean visible = true;

	// Can component receive events
	protected boolean enabled = true;
	
	// Alignment
	protected byte alignment;
	
	/**
	 * Optional parent element
	 */
	protected FrameContainer parent;

	/**
	 * Optional tag used for identifier element
	 */
	protected Object tag;

	/**
	 * Get left X coordinate of element in parent containter
	 */
	public int getX() {
		return posX;
	}
	
	/**
	 * Get top Y coordinate of element in parent container
	 */
	public int getY() {
		return posY;
	}
	
	/**
	 * Paint the element.
	 */
	public abstract void paint(Graphics g, int rootX, int rootY,
			ClipRect clipRect);
	
	/**
	 * Receive key / touch event.
	 * @return True if the event was handled; false by default
	 */
	public boolean handleEvent(Context ctx, int action, int x,
			int y, int screenX, int screenY) {
		// Returning false leaves the event to other handlers. Subclasses that consume it override
		// this and return true.
		return false;
	}
	
}
