/*
 * Provides a scrollable container for one table cell or one framed section. It draws either a
 * 2-pixel inset with an optional fill and border rectangle, or the theme's group border, and
 * shifts sizes, painting, hit tests and key coordinates by that inset. Up and down navigation
 * walks its ItemRows to find the next attached widget that is visible enough. When none is found,
 * focus goes back to the enclosing ScrollPanel through onDismiss and passThrough. Separator rows
 * added by addPadding give cells equal heights, and TableLayout updates them through setPadding
 * after child changes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Group extends ScrollPanel
{
	/**
	 * A negative value means no fill; paint only fills when this is zero or more.
	 */
	private int fillColor = -1; // no fill color
	private byte borderWidth;
	/**
	 * -1 until addChild receives an attached widget, then 1; clear resets it. isAttached depends
	 * on it, so the group only takes focus when it holds something focusable.
	 */
	private byte focusState = -1;
	/**
	 * Set by TableLayout.layout; while null, removeChild and replaceChild skip relayout.
	 */
	private TableLayout table;
	/**
	 * 1 for the inset cell style and 0 for the group border style; it selects the insets used
	 * in sizing, painting, contains and handleKey.
	 */
	private byte kind;

	/**
	 * Cell constructor: the content gets width minus 4 for the 2-pixel inset on each side, and the
	 * height argument is not used, so the panel starts with height 0.
	 */
	public Group( Theme2 theme, int borderWidth, int width, int height, int flags)
	{
		super( theme, width - 4, 0, flags, false);
		this.borderWidth = (byte) borderWidth;
		this.kind = 1;
	}

	/**
	 * Frame constructor: the content width excludes the group border's left and right insets
	 * when the theme has one.
	 */
	public Group( Theme2 theme, int width, int height, int flags)
	{
		super( theme, width - (theme.groupBorder == null ? 0 : 
				theme.groupBorder.getLeft() + theme.groupBorder.getRight()), height, flags, false);
		this.borderWidth = 0;
		this.kind = 0;
	}

	public final void setFillColor( int fillColor)
	{
		this.fillColor = fillColor;
	}

	public final void setTable( TableLayout table)
	{
		this.table = table;
	}
	
	/**
	 * After a child is removed or replaced inside a table, the row is re-padded so all its cells
	 * stay the same height.
	 */
	public final synchronized void removeChild( Widget widget, TextFlow tf)
	{
		super.removeChild( widget, tf);
		if ( this.table != null)
		{
			this.table.relayoutRow(this);
		}
	}

	public final synchronized void replaceChild( Widget from, Widget to)
	{
		super.replaceChild( from, to);
		if ( this.table != null)
		{
			this.table.relayoutRow(this);
		}
	}
	
	/**
	 * Adds the frame or the 4-pixel inset back onto the content width so callers get the outer
	 * size.
	 */
	public final int getWidth2()
	{
		if ( kind == 0)
		{
			if ( style.groupBorder == null)
				return super.getWidth2();
			else
				return super.getWidth2() + style.groupBorder.getLeft() + style.groupBorder.getRight();
		}
		else
			return super.getWidth2() + 4;
	}
	
	/**
	 * For the frame style this adds the top and bottom insets plus one pixel; paint uses height
	 * minus that pixel when drawing the border.
	 */
	public final int getHeight()
	{
		if ( kind == 0)
		{
			if ( style.groupBorder == null)
				return super.getHeight();
			else
				return super.getHeight() + style.groupBorder.getTop() + style.groupBorder.getBottom() + 1;
		}
		else
			return super.getHeight() + 4;
	}

	public final void measureWidth()
	{
		this.measuredWidth = this.getMaxRowWidth();
	}
	
	public final void paint( Graphics g, int x, int y, byte order)
	{
		if ( kind == 0)
		{
			if ( style.groupBorder != null)
			{
				// content is a group
				style.groupBorder.paintBorder(g, x, y, getWidth2(), getHeight() - 1);
				x += style.groupBorder.getLeft();;
				y += style.groupBorder.getTop();;
			}
		}
		else
		{
			int w = this.getWidth2();
			int h = this.getHeight();
			if ( fillColor >= 0)
			{
				g.setColor(fillColor);
				g.fillRect( x, y, w, h);
			}
			if ( borderWidth > 0)
			{
				g.setColor(style.borderColor);
				g.drawRect(x, y, w, h);
			}
			x += 2;
			y += 2;
		}
		// For order 0 the focus is cleared while the children paint and then restored.
		Widget oldFocus = focused;
		if ( order == 0)
			setFocus( null, (byte) 0);
		super.paint(g, x, y, order);
		if ( order == 0)
			setFocus( oldFocus, (byte) 0);
	}
	
	/**
	 * Measures upward from the bottom: finds the first row holding an attached widget and returns
	 * the height of all rows below it plus the bottom frame inset, or 0 when nothing is attached.
	 */
	public final int getBaseline()
	{
		int count = rows.size();
		for ( int i = 0; i < count; i++)
		{
			ItemRow row = (ItemRow) rows.elementAt(i);
			Vector items = row.items;
			int size = items.size();
			for ( int j = 0; j < size; j++)
			{
				Widget w = (Widget) items.elementAt(j);
				if ( w.isAttached())
				{
					int sum = 0;
					for ( int k = i + 1; k < count; k++)
					{
						ItemRow row2 = (ItemRow) rows.elementAt(k);
						sum += row2.getMaxHeight();
					}
					// we do this because it's bottom
					return ( sum + (style.groupBorder != null ? style.groupBorder.getBottom() : 0));
				}
			}
		}
		return 0;
	}
	
	/**
	 * Scans from the last row upward for the last attached widget and returns the row heights
	 * below its row plus its own half height and the bottom inset.
	 */
	public final int getHalfHeight()
	{
		int sum = 0;
		int rs = rows.size();
		// now, we find the last element
		for ( int i = rs - 1; i >= 0; i--)
		{
			ItemRow row = (ItemRow) rows.elementAt(i);
			Vector items = row.items;
			int size = items.size();
			for ( int j = size - 1; j >= 0; j--)
			{
				Widget w = (Widget) items.elementAt(j);
				if ( w.isAttached())
				{
					return sum + w.getHalfHeight()
							+ (style.groupBorder != null ? style.groupBorder.getBottom() : 0);
				}
			}
			sum += row.getMaxHeight();
		}
		return 0;
	}

	protected final void focusUp()
	{
		// The group counts as nested only when its parent reports type 0, and it is then treated
		// as a ScrollPanel.
		boolean hasParent = ((this.parent != null) && (this.parent.getType() ==0));
		int height = this.getHeight();
		int vis0 = 0;
		if ( hasParent)
		{
			// check the visible amount
			int pos = ((ScrollPanel)this.parent).getChildY(this);
			// vis0 is how much of this group sits above the parent's visible top; a widget must
			// lie below that line to be usable.
			if ( pos < 0)
				vis0 = -pos;
		}
		int count = rows.size();
		int position = count - 1;
		int row = -1;
		// offset tracks the bottom edge of the row being examined in view coordinates; it starts
		// at the content bottom and steps upward past each enabled row under the focused one.
		int offset = getContentHeight() - scrollOffset;
		if ( focused != null)
		{
			for ( int i = count - 1; i >= 0; i--)
			{
				ItemRow r = (ItemRow) rows.elementAt(i);
				if ( r.isEnabled())
				{
					int idx = r.items.indexOf(focused);
					if ( idx >= 0)
					{
						// row holds the focused widget's index within its ItemRow, so the search
						// below starts just left of it.
						row = idx;
						position = i;
						break;
					}
					else
					{
						offset -= r.getMaxHeight();
					}
				}
			}
		}
		Widget focus = null;
		byte state = 0;
		boolean firstTry = true;

		for ( int i = position; i >= 0; i--)
		{
			ItemRow r = (ItemRow) rows.elementAt(i);
			if ( r.isEnabled())
			{
				int h = r.getMaxHeight();
				if ( offset - h < vis0)
					state = 2;
				if ( offset - h <= height)
				{
					int size = r.items.size();
					if ( row < 0)
						row = size;
					for ( int j = row - 1; j >= 0; j--)
					{
						Widget item = (Widget) r.items.elementAt(j);
						if ( item.isAttached())
						{
							int bottom = item.getBaseline();
							// A candidate is accepted only when its half-height point is below
							// vis0 and its baseline lies within the group height; the nearest
							// attached widget that fails sets state 2 instead.
							if ( offset - item.getHalfHeight() >= vis0 && 
									offset - bottom <= height)
							{
								state = 1;
								focus = item;
							}
							else
								state = 2;
							break;
						}
					}
					offset -= h;
					row = -1;
					if ( state == 1)
						break;
					else if ( state == 2)
					{
						// On the first miss the same row is tried again after scrolling up one
						// small-font line, in the parent when nested or in this group otherwise;
						// offset is moved back by the row height plus the amount actually
						// scrolled.
						if ( firstTry)
						{
							firstTry = false;
							state = 0;
							i++;
							if ( hasParent)
							{
								// try to see if we can re-adjust the focus
								// scroll up
								int deficit = Widget.smallFont.getHeight(); // just scroll up a small 
																			// attempt
								offset += h + ((ScrollPanel)this.parent).scrollUp( deficit);
							}
							else
								offset += h + this.scrollUp( Widget.smallFont.getHeight());
						}
						else
							break;
					}
				}
				else
					offset -= h;
			}
		}
		// When no widget was found and nothing was blocked by scrolling, a nested group hands
		// navigation to its parent with passThrough 5. If the parent still focuses this group and
		// has no open child, focusFrom is called with type 2.
		if ( focus != null)
			this.setFocus( focus, (byte) 1);
		else if ( focus == null && state != 2 && hasParent)
		{
			this.parent.onDismiss();
			this.parent.passThrough( 5);
			ScrollPanel p = (ScrollPanel) this.parent;
			if ( p.focused == this && p.openChild == null)
				focusFrom( (byte) 2);
		}
	}

	protected final void focusDown()
	{
		int height = this.getHeight();
		// When nested, the usable height is cut to the part of the parent below this group's top.
		boolean hasParent = ((this.parent != null) && (this.parent.getType() ==0));
		if ( hasParent)
			// compute the largest possible height we can scroll down
			height = Math.min( height, 
					((ScrollPanel)this.parent).getHeight() - 
					((ScrollPanel)this.parent).getChildY(this));
		int position = 0;
		int row = -1;
		int count = rows.size();
		// Here offset is the top of the current row; adding h below turns it into that row's
		// bottom before the widgets are tested.
		int offset = 0 - scrollOffset; // offset of the row start
		if ( focused != null)
		{
			for ( int i = 0; i < count; i++)
			{
				ItemRow r = (ItemRow) rows.elementAt(i);
				if ( r.isEnabled())
				{
					int idx = r.items.indexOf(focused);
					if ( idx >= 0)
					{
						row = idx;
						position = i;
						break;
					}
					else
					{
						offset += r.getMaxHeight();
					}
				}
			}
		}
		Widget focus = null;
		boolean firstTry = true;
		byte state = 0; // nothing found yet
		for ( int i = position; i < count; i++)
		{
			ItemRow r = (ItemRow) rows.elementAt(i);
			if ( r.isEnabled())
			{
				int h = r.getMaxHeight();
				int size = r.items.size();
				offset += h;
				for ( int j = row + 1; j < size; j++)
				{
					Widget item = (Widget) r.items.elementAt(j);
					if ( item.isAttached())
					{
						int base = item.getBaseline();
						int top = item.getHalfHeight();
						// A candidate needs its baseline inside the usable height and its
						// half-height point at or below the top edge.
						if ( offset - base <= height && offset - top >= 0)
						{
							state = 1;
							focus = item;
						}
						else
							state = 2;
						break;
					}
				}
				row = -1;
				// A row that ends past the usable height counts as blocked even if a widget in it
				// qualified.
				if ( offset > height)
				{
					state = 2;
				}
				if ( state == 1)
				{
					// found focus
					break;
				}
				else if ( state == 2)
				{
					// shift the focus 
					if ( firstTry)
					{
						// i-- makes the loop revisit the same row after scrolling down one
						// small-font line; offset is reduced by the row height plus the amount
						// actually scrolled.
						state = 0; // not found anything
						firstTry = false;
						i--;
						// scroll down here
						if ( hasParent)
						{
							int deficit = Widget.smallFont.getHeight(); // just scroll down a small 
																		// attempt
							offset -= (h + ((ScrollPanel)this.parent).scrollDown( deficit));
						}
						else
							offset -= (h + this.scrollDown( Widget.smallFont.getHeight()));
					}
					else
						break;
				}
			}
		}
		// Mirrors focusUp: with no target and no blocked scroll, a nested group passes 6 to its
		// parent and may call focusFrom with type 2.
		if ( focus != null)
			this.setFocus( focus, (byte) 0);
		else if ( focus == null && state != 2 && hasParent)
		{
			this.parent.onDismiss();
			this.parent.passThrough( 6);
			ScrollPanel p = (ScrollPanel) this.parent;
			if ( p.focused == this && p.openChild == null)
				focusFrom( (byte) 2);
		}		
	}

	/**
	 * up returns the first attached widget scanning from the top row; otherwise it returns the
	 * last one scanning from the bottom; null when none is attached.
	 */
	protected final Widget findFocusable( boolean up)
	{
		int rsize = rows.size();
		if ( up)
		{
			for ( int i = 0; i < rsize; i++)
			{
				ItemRow row = (ItemRow) rows.elementAt(i);
				Vector items = row.items;
				int size = items.size();
				for ( int j = 0; j < size; j++)
				{
					Widget w = (Widget) items.elementAt(j);
					if ( w.isAttached())
						return w;
				}
			}
		}
		else
		{
			for ( int i = rsize - 1; i >= 0; i--)
			{
				ItemRow row = (ItemRow) rows.elementAt(i);
				Vector items = row.items;
				int size = items.size();
				for ( int j = size - 1; j >= 0; j--)
				{
					Widget w = (Widget) items.elementAt(j);
					if ( w.isAttached())
						return w;
				}
			}
		}
		return null;
	}

	/**
	 * Type 0 focuses the first focusable widget and type 1 the last; any other type leaves focus
	 * unchanged. The parent is always cast to ScrollPanel and sent passThrough 7, so it must be
	 * non-null.
	 */
	public final void focusFrom( byte type)
	{
		if ( type == 0)
			this.setFocus( findFocusable(true), type);
		else if ( type == 1)
			this.setFocus( findFocusable(false), type);
		// check for hand over
		ScrollPanel parent = (ScrollPanel) this.parent;
		parent.passThrough( 7);
	}
	
	public final void clearFocus()
	{
		this.setFocus( null, (byte) 2);
	}
	
	public final boolean isAttached()
	{
		if ( focusState > 0)
			return true;
		return false;
	}
	
	/**
	 * A group becomes attached as soon as any added child is attached; null children, used as
	 * separators, are skipped.
	 */
	public final void addChild( Widget w)
	{
		super.addChild(w);
		if ( w != null)
		{
			if ( w.isAttached())
			{
				// contains a focusable item
				focusState = 1;
			}
		}
	}
	
	public final void clear()
	{
		focusState = -1;
		super.clear();
	}
	
	/**
	 * Adds this group's own Y within a type-0 parent, so nested groups return a position relative
	 * to the outermost panel.
	 */
	protected final int getChildY( Widget item)
	{
		// get the absolute Y position of item in this group
		// so we need to add our position
		if ( ( parent != null) && (parent.getType() ==0))
			return ((ScrollPanel)parent).getChildY(this) + super.getChildY(item);
		return super.getChildY(item);
	}
	
	/**
	 * Climbs type-0 parents to the outermost panel, whose own ScrollPanel height is the view
	 * height.
	 */
	public final int getViewHeight()
	{
		// get heights of parents all the way to screen
		if ( ( parent != null) && (parent.getType() ==0))
			return ((ScrollPanel)parent).getViewHeight();
		return super.getHeight();
	}
	
	/**
	 * Each call inserts two more Separator rows, one at the top and one at the bottom, both using
	 * measuredWidth; later changes should go through setPadding.
	 */
	public final void addPadding( int top, int bottom)
	{
		// add a new row at top of the list with a padding
		Separator sep = new Separator( this.measuredWidth, top);
		ItemRow row;
		row = new ItemRow( 0, true);
		row.addItem(sep);
		rows.insertElementAt( row, 0);
		// now, add a padding at the bottom
		sep = new Separator( this.measuredWidth, bottom);
		row = new ItemRow( 0, true);
		row.addItem(sep);
		rows.addElement(row);
	}
	
	/**
	 * Only changes a first or last row whose first item has type 15, which is treated as a
	 * Separator. The bottom check needs at least two rows, so a single row is never treated as
	 * both top and bottom padding.
	 */
	public final void setPadding( int top, int bottom)
	{
		if ( rows.size() > 0)
		{
			ItemRow r = (ItemRow) rows.elementAt(0);
			if ( r.items.size() > 0)
			{
				Widget first = (Widget) r.items.elementAt(0);
				if ( first.getType() == 15)
				{
					Separator sep = (Separator) first;
					sep.setLength(top);
				}
			}
		}
		if ( rows.size() > 1)
		{
			ItemRow r = (ItemRow) rows.elementAt( rows.size() - 1);
			if ( r.items.size() > 0)
			{
				Widget last = (Widget) r.items.elementAt(0);
				if ( last.getType() == 15)
				{
					Separator sep = (Separator) last;
					sep.setLength(bottom);
				}
			}
		}		
	}
	
	/**
	 * Groups that are not attached never claim a point; otherwise the insets bound the accepted
	 * area, 2 pixels per side for the cell style.
	 */
	protected final boolean contains( int x, int y)
	{
		if ( isAttached() == false)
			return false;
		int sl = 0, sr = 0, st = 0, sb = 0;
		if ( kind == 0)
		{
			if ( style.groupBorder != null)
			{
				sl = style.groupBorder.getLeft();
				sr = style.groupBorder.getRight();
				st = style.groupBorder.getTop();
				sb = style.groupBorder.getBottom();
			}
		}
		else
		{
			sl = sr = st = sb = 2;
		}
		if ( x >= sl && x <= getWidth2() - sr && y >= st && y <= getHeight() - sb)
			return true;
		return false;
	}
	
	/**
	 * Coordinates are shifted by the left and top inset before the panel handles them, so children
	 * see positions relative to the content area.
	 */
	public final boolean handleKey( int type, int x, int y)
	{
		int insetX = 0;
		int insetY = 0;
		if ( kind == 0)
		{
			if ( style.groupBorder != null)
			{
				insetX = style.groupBorder.getLeft();
				insetY = style.groupBorder.getTop();
			}
		}
		else
		{
			insetX = 2;
			insetY = 2;
		}
		return super.handleKey( type, x - insetX, y - insetY);
	}

}
