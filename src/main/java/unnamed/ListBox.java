/*
 * Scrollable single-selection list widget whose rows are text panels, drawn inside a three-line
 * frame with a scrollbar when the rows overflow. Rows and their ids live in two parallel Vectors
 * kept at the same index by addRow and clearRows. selected and scrollOffset track the highlight
 * and the pixel scroll position. Key codes in passThrough and pointer events in handleKey move the
 * selection, and ensureVisible adjusts scrollOffset so the selected row stays in view; paint reads
 * the same state to skip rows outside the view. activate remembers the selection so key code 2 can
 * later restore it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ListBox extends Widget {
	
	private Vector rows = new Vector();
	private Vector rowIds = new Vector();

	private int scrollOffset = 0;
	/**
	 * -1 only while the list has no rows.
	 */
	private int selected = -1;

	/**
	 * Selection captured by activate and restored by key code 2 in passThrough.
	 */
	private int lastSelected = -1;
	private boolean closeOnSelect = false;
	
	public ListBox( Theme2 style, boolean closeOnSelect, int width, int height ) {
		super( width, height + 2 + 2 );
		this.closeOnSelect = closeOnSelect;
		this.style = style;
	}

	public final void addRow( String text, int id ) {
		// Each row panel is 14 pixels narrower than the list; getInnerWidth adds the same 14 back
		// and onResize uses the same formula.
		ScrollPanel row = new ScrollPanel( style, width - 6 - 2 - 2 - 4, 0, 0, false );
		new TextFlow( text, style, row );
		row.setParent( this );
		rows.addElement( row );
		rowIds.addElement( new Integer( id ) );
		// The first row added becomes selected, so a non-empty list always has a selection.
		if ( selected < 0 ) {
			selected = 0;
		}
	}

	/**
	 * Static, so drag state, like mX and mY, is shared by every ListBox instance.
	 */
	private static int dragY = 0;

	/**
	 * state 0 draws unfocused, any other value focused, and 2 also pressed, which changes the fill
	 * and hides the selected row's outline. Example: with width 100 the frame is 97 wide and rows
	 * are clipped to a 93-pixel strip starting 3 pixels in.
	 */
	public final void paint( Graphics g, int offx, int offy, byte state ) {
		boolean focused = state != 0;
		boolean pressed = state == 2;

		int abColor = ( focused ? style.borderColor : style.textStyle );
		int bcColor = ( focused ? style.highlightColor : style.backgroundColor );
		int cdColor = ( focused ? style.accentColor : style.focusColor );
		int scrollBkColor = ( pressed || !focused ? style.scrollTrackColor : style.selectionColor );
		int scrollBarColor = style.selectionColor;
		int _width = width - 2 - 1;
		int _offx = offx + 1;
		int _offy = offy + 1;

		g.setColor( scrollBkColor );
		g.fillRect( _offx, _offy, _width, height );
		g.setColor( abColor );
		g.drawRect( _offx, _offy, _width, height );
		g.setColor( bcColor );
		g.drawRect( _offx + 1, _offy + 1, _width - 2, height - 2 );
		g.setColor( cdColor );
		g.drawRect( _offx + 2, _offy + 2, _width - 4, height - 4 );

		// The clip is saved so it can be restored after the rows are clipped to the inner area,
		// letting the scrollbar draw outside it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int _height = height - 2 - 2 - 1;
		int textWidth = _width - 2 - 2;
		_offx += 2;
		_offy += 3;

		g.clipRect( _offx, _offy, textWidth, _height );

		int contentHeight = totalRowsHeight();
		int total = rows.size();
		
		// ry starts scrollOffset pixels above the top; a row is drawn if any part of it lies below
		// the top edge, and the loop stops once ry passes the bottom.
		int ry = _offy - scrollOffset;
		for ( int i=0; i<total; ++i ) {
			ScrollPanel row = ( ScrollPanel )rows.elementAt( i );
			int rowHeight = row.getHeight();
			if ( ry > _offy || ry + rowHeight > _offy ) {
				if ( i == selected ) {
					g.setColor( scrollBarColor );
					g.fillRect( _offx + 1, ry, textWidth - 1, rowHeight );
					if ( !pressed && focused ) {
						g.setColor( style.scrollTrackColor );
						// The outline is 6 pixels narrower when the scrollbar is shown, so it does
						// not overlap the bar.
						g.drawRect( _offx + 1, ry, textWidth - 2 - ( _height < contentHeight ? 6 : 0 ), rowHeight );
					}
				}
				row.paint( g, _offx + 1 + 1, ry, ( byte )0 );
			}
			ry += rowHeight;
			if ( ry > _offy + _height ) {
				break;
			}
		}

		g.setClip( clipX, clipY, clipW, clipH );
		if ( _height < contentHeight ) {
			drawScrollBar( g, style, _offx + textWidth - 4 - 2, _offy, _height - 1, contentHeight, scrollOffset );
		}
	}

	public final boolean isAttached() {
		return true;
	}

	/**
	 * Finds the selected row's top relative to the view by summing earlier row heights, then
	 * scrolls just enough to show it. Example: rows 10 high, selected 5, scrollOffset 0 and height
	 * 40 give a 34-pixel view and a top of 50, so scrollOffset becomes 50 + 10 - 34 = 26. selected
	 * must be a valid row index.
	 */
	private void ensureVisible() {
		int contentHeight = height - 2 - 2 - 2;
		int localY = -scrollOffset;
		for ( int i=0; i<selected; ++i ) {
			ScrollPanel row = ( ScrollPanel )rows.elementAt( i );
			localY += row.getHeight();
		}
		int rowHeight = ( ( ScrollPanel )rows.elementAt( selected ) ).getHeight();
		if ( localY < 0 ) {
			scrollOffset += localY;
		} else if ( localY + rowHeight > contentHeight ) {
			scrollOffset += localY + rowHeight - contentHeight;
		}
	}

	/**
	 * Only the sign of delta matters: negative moves up one row and positive down one row, clamped
	 * at both ends; 0 just rescrolls to the current selection.
	 */
	private void moveSelection( int delta ) {
		if ( delta < 0 ) {
			if ( selected > 0 ) {
				--selected;
			}
		} else if ( delta > 0 ) {
			if ( selected < rows.size() - 1 ) {
				++selected;
			}
		}
		if ( selected >= 0 ) {
			ensureVisible();
		}
	}

	/**
	 * Key code 2 reverts to the selection held at activation and dismisses; 5 and 6 move one row
	 * up or down; 7 dismisses and, if closeOnSelect is set and a row is selected, dispatches this
	 * list. Every code is returned unchanged.
	 */
	public final int passThrough( int keyCode ) {
		switch ( keyCode ) {
		case 2:
			setSelected( lastSelected );
			if ( parent != null ) {
				parent.onDismiss();
			}
			break;
		case 5:
			moveSelection( -smallFont.getHeight() );
			break;
		case 6:
			moveSelection( smallFont.getHeight() );
			break;
		case 7:
			if ( parent != null ) {
				parent.onDismiss();
			}
			if ( closeOnSelect && selected >= 0 ) {
				dispatch( this );
			}
			break;
		}
		return keyCode;
	}

	public final int getType() {
		return 4;
	}

	/**
	 * -1 for no selection cannot be told apart from a row added with id -1.
	 */
	public final int getSelectedId() {
		if ( selected >= 0 && selected < rows.size() ) {
			return ( ( Integer )rowIds.elementAt( selected ) ).intValue();
		} else {
			return -1;
		}
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * On an empty list index is clamped to 0 and then to -1, so selected stays -1 and
	 * moveSelection skips scrolling.
	 */
	public final void setSelected( int index ) {
		if ( index < 0 ) {
			index = 0;
		}
		if ( index >= rows.size() ) {
			index = rows.size() - 1;
		}
		selected = index;
		moveSelection( 0 );
	}

	private int totalRowsHeight() {
		int result = 0;
		for ( int i=0, end=rows.size(); i<end; ++i ) {
			ScrollPanel row = ( ScrollPanel )rows.elementAt( i );
			result += row.getHeight();
		}
		return result;
	}

	public final int getHeight() {
		return height + 2;
	}

	public final void clearRows() {
		rows.removeAllElements();
		rowIds.removeAllElements();
		scrollOffset = 0;
		selected = -1;
	}

	public final void activate() {
		super.activate();
		lastSelected = selected;
	}

	public final String getHint() {
		return UMidlet.strings[ 2 ];
	}
	
	/**
	 * Only shrinking is handled: a width equal or larger, or one leaving no room for text, changes
	 * nothing. Each row gets a new narrower panel and its TextFlow is cleared and attached to it;
	 * width is updated only after all rows are rebuilt.
	 */
	public final void onResize( int newWidth ) {
		if ( width <= newWidth ) {
			return;
		}
		
		int textWidth = newWidth - 6 - 2 - 2 - 4;
		if ( textWidth <= 0 ) {
			return;
		}

		int total = rows.size();
		for ( int i=0; i<total; ++i ) {
			ScrollPanel panel = new ScrollPanel( style, textWidth, 0, 0, false );

			Widget child = ( ( ScrollPanel )rows.elementAt( i ) ).getFirstChild();
			if ( child != null ) {
				BaseWidget bw = ( BaseWidget )child;
				TextFlow tf = bw.content;
				tf.clearItems();
				tf.attach( panel );
				rows.setElementAt( panel, i );
			}
		}
		width = newWidth;
	}

	public final int getInnerWidth() {
		int w = 0;

		for ( int i=0, end=rows.size(); i<end; ++i ) {
			ScrollPanel panel = ( ScrollPanel )rows.elementAt( i );

			Widget child = panel.getFirstChild();
			if ( child != null ) {
				BaseWidget bw = ( BaseWidget )child;
				TextFlow tf = bw.content;
				w = Math.max( w, tf.getMaxWidth() );
			}
		}

		// The widest row text plus the same 14 pixels addRow subtracts from each panel.
		return w + 2 + 2 + 2 + 4 + 2 + 2;
	}

	/**
	 * Hit test in widget-local coordinates, shifted by the 1-pixel offset paint also applies; the
	 * edges count as inside.
	 */
	protected final boolean contains( int x, int y ) {
		x -= 1;
		y -= 1;
		int _width = width - 2 - 1;
		int _height = height - 2;
		if ( x<0 || x>_width || y<0 || y>_height ) {
			return false;
		}
		return true;
	}

	private static int mX = 0;
	private static int mY = 0;

	/**
	 * act 1 records the press point, act 2 scrolls by dragging and returns, and act 3 acts only on
	 * a release at the press point. Rows are hit-tested with the same 4-pixel inset and skip rules
	 * as paint.
	 */
	public final boolean handleKey( int act, int px, int py ) {
		if ( act == 1 ) {
			mX = px;
			mY = py;
			dragY = py;
		}

		int contentHeight = height - 2 - 2 - 1;

		if ( act == 2 ) {
			int h = totalRowsHeight();
			// Scales finger movement by content height over view height. Example: 200 pixels of
			// rows in a 50-pixel view and a 5-pixel drag down give p = 20, so scrollOffset drops
			// by 20, then is clamped to 0..150. dragY moves only when p is non-zero, so small
			// steps add up instead of being lost.
			int p = ( py - dragY ) * h / contentHeight;
			if ( p != 0 ) {
				scrollOffset -= p;
				dragY = py;
				if ( scrollOffset < 0 ) {
					scrollOffset = 0;
				}
				if ( scrollOffset > h - contentHeight ) {
					scrollOffset = Math.max( 0, h - contentHeight );
				}
			}
			return true;
		}

		int textWidth = width - 2 - 1 - 2 - 2;
		int index = -1;

		int localY = 2 + 2 - scrollOffset;
		for( int i=0, total=rows.size(); i<total; ++i ) {
			ScrollPanel row = ( ScrollPanel )rows.elementAt( i );
			int rowHeight = row.getHeight();
			if ( localY > 2 + 2 || localY + rowHeight > 2 + 2 ) {
				if ( px >= 2 + 2 && px <= 2 + 2 + textWidth - 1 ) {
					if ( py >= localY && py <= localY + rowHeight ) {
						index = i;
						break;
					}
				}
			}
			localY += rowHeight;
			if ( localY > 2 + 2 + contentHeight ) {
				break;
			}
		}

		if ( act == 1 ) {
			if ( index >= 0 ) {
				selected = index;
				ensureVisible();
			}
		} else if ( act == 3 ) {
			// Any movement between press and release counts as a drag, not a tap.
			if ( mX != px || mY != py ) {
				return true;
			}
			// Tapping the already selected row raises key code 7, the code passThrough handles by
			// dismissing and dispatching.
			if ( index == selected ) {
				display.notifyKey( 7 );
			}
		}

		return true;
	}

}
