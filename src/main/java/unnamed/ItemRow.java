/*
 * Holds a row of Widget items with an alignment and reports the row's total width and tallest
 * height. An optional parameter array supplies an integer at index 0 and an enabled flag at index
 * 4; a disabled row measures zero height.
 */
package unnamed;

import java.util.Vector;

public final class ItemRow {

	/**
	 * Untyped; every element must be a Widget or the measuring casts fail.
	 */
	public final Vector items = new Vector();
	public boolean fillHeight; 
	public final int alignment;
	
	/**
	 * When set, index 0 must hold an Integer and index 4 a Boolean.
	 */
	private Object[] params = null;
	
	public ItemRow(final int alignment, final boolean fillHeight) {
		this.fillHeight = fillHeight;
		this.alignment = alignment;
		this.params = null;
	}
	
	public ItemRow(final int alignment, final Object[] params) {
		this.fillHeight = true;
		this.alignment = alignment;
		this.params = params;
	}
	
	public final int getContentWidth() {
		int w = 0;
		final int size = items.size();
		for (int i = 0; i < size; ++i) {
			w += ((Widget)items.elementAt(i)).getWidth2();
		}
		return w;
	}
	
	public final int getMaxHeight() {
		if (params != null) {
			// A disabled row reports height 0, regardless of its items.
			if (!((Boolean) params[4]).booleanValue()) {
				return 0;
			}
		}
		int h = 0;
		final int size = items.size();
		for (int i = 0; i < size; ++i) {
			final Widget c = (Widget) items.elementAt(i);
			final int h2 = c.getHeight();
			if (h < h2) {
				h = h2;
			}
		}
		// An empty row with fillHeight still reserves one small-font line.
		if (size == 0 && fillHeight) {
			h = Widget.smallFont.getHeight();
		}
		return h;
	}
	
	public final void addItem(final Widget c) {
		items.addElement(c);
	}
	
	public final int getIntParam() {
		if (params != null) {
			return ((Integer) params[0]).intValue();
		} else {
			// -1 means no parameters are attached.
			return -1;
		}
	}
	
	public final boolean isEnabled() {
		if (params != null) {
			return ((Boolean) params[4]).booleanValue();
		} else {
			return true;
		}
	}
	
	public final Object[] getParams() {
		return params;
	}
	
	public final void setParams(final Object[] params) {
		this.params = params;
	}
	
}
