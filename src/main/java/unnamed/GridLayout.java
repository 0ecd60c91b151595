/*
 * Collects table cells row by row and turns them into outlined LabelView cells inside a Layout.
 * Callers open each row with newRow, fill it with addCell, then call attachTo once. attachTo flushes
 * the open row and derives column widths from the cells' measured sizes and the column specs. It
 * then moves width between columns until their summed heights are close, pads every cell to its
 * row's height and adds the nodes to the panel. relayoutRow re-pads the row of a cell whose content
 * changed.
 */
package unnamed;

import java.util.Vector;

public final class GridLayout
{
	private final int columns;
	private final Vector rows;
	/**
	 * Stays null until the first newRow, and addCell drops cells while it is null; attachTo sets
	 * it back to null after flushing it.
	 */
	private Vector currentRow = null;
	/**
	 * Read in attachTo: a positive entry is a percentage of the available width, and a negative
	 * entry marks a flexible column sized from its content.
	 */
	private final int[] columnSpecs;
	private final int borderColor;
	private final Theme theme;
	private final int width;
	
	/**
	 * The rows argument only sets the Vector's initial capacity and does not limit how many rows
	 * can be added.
	 */
	public GridLayout( Theme theme, int width, int rows, 
											int[] columnSpecs, int borderColor)
	{
		this.width = width;
		this.theme = theme;
		this.borderColor = borderColor;
		this.columns = columnSpecs.length;
		this.rows = new Vector( rows);
		this.columnSpecs = columnSpecs;
	}
	
	/**
	 * Pushes the open row, if there is one, onto rows and opens an empty one; attachTo pushes the
	 * last row left open.
	 */
	public final void newRow() 
	{
		if ( this.currentRow != null)
		{
			this.rows.addElement( this.currentRow);
		}
		this.currentRow = new Vector();
	}
	
	/**
	 * widthCode is the number of columns the cell spans, and a cell's column is the running sum of
	 * earlier widthCodes in its row, so a row whose widthCodes add up to more than columns indexes
	 * past the width arrays.
	 */
	public final void addCell( Object[] elements, int widthCode, int flags, int fillColor)
	{
		if ( this.currentRow == null)
			return;
		if ( elements == null)
			return;

		ElementGroup group = new ElementGroup( elements, widthCode, flags, fillColor);
		this.currentRow.addElement(group);
	}
	
	public final void attachTo( Layout panel)
	{
		if ( this.currentRow != null)
		{
			this.rows.addElement( this.currentRow);
			this.currentRow = null;
		}
		int size = rows.size();

		int[] minWidths = new int[columns];
		int[] maxWidths = new int[columns];
		// Reserves four pixels per column for cell padding, matching the padding added to each
		// cell below; for example 3 columns take 12 pixels off the width.
		int width = this.width - (2 * columns << 1);

		// step 1. first, determine the width of columns from cells spanning a single column
		for ( int i = 0; i < columns; i++)
		{
			// -1 means no single-column cell has set this column yet; later steps test for that
			// marker.
			minWidths[i] = -1;
			maxWidths[i] = -1;
		}
		for ( int i = 0; i < size; i++)
		{
			Vector row = (Vector) rows.elementAt(i);
			int count = row.size();
			int pos = 0; // position of column
			for ( int j = 0; j < count; j++)
			{
				ElementGroup group = (ElementGroup) row.elementAt(j);
				// Only single-column cells count here: minWidths keeps the largest minWidth()
				// and maxWidths the largest maxWidth() seen in each column.
				if ( group.widthCode == 1)
				{
					int w = group.minWidth();
					int x = group.maxWidth();
					if ( minWidths[pos] < w)
						minWidths[pos] = w;
					if ( maxWidths[pos] < x)
						maxWidths[pos] = x;
				}
				pos += group.widthCode;
			}
		}
		// step 2. second, distribute the width of cells spanning several columns
		for ( int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector) rows.elementAt(i);

			int count = row.size();
			int pos = 0; // position of column
			for ( int j = 0; j < count; j++)
			{
				ElementGroup group = (ElementGroup) row.elementAt(j);
				if ( group.widthCode > 1)
				{
					// determine the max width of these cells
					int w = group.minWidth();
					int w2 = group.maxWidth() / group.widthCode; // the minimum width is used
					int num = 0;
					for ( int k = pos; k < pos + group.widthCode; k++)
					{
						if ( minWidths[k] > 0)
						{
							w -= minWidths[k];
							w2 -= maxWidths[k];
						}
						else
							num++;
					}
					
					// The part of a spanning cell not covered by known columns is shared out.
					// Example: span 2, minWidth 50, column 0 already 20 and column 1 unknown
					// gives w 30 and num 1, so column 1 gets 30. When every spanned column is
					// known, the whole remainder goes to the last one.
					if ( w > 0)
					{
						// find the average width
						if ( w2 < 0)
							w2 = 0;
						if ( num > 0)
						{
							int avg = w / num;
							int avg2 = w2 / num;
							
							for ( int k = pos; k < pos + group.widthCode; k++)
							{
								if ( minWidths[k] < 0)
								{
									minWidths[k] = avg;
									maxWidths[k] = avg2;
								}
							}
						}
						else
						{
							minWidths[pos + group.widthCode - 1] += w;
							maxWidths[pos + group.widthCode - 1] += w2;
						}
					}
				}
				pos += group.widthCode;
			}
		}
		// step 3. determine the min sizes
		for ( int i = 0; i < columns; i++)
		{
			// Columns that no cell sized get 1, so each width is positive and the sum divided by
			// later is never zero.
			if ( minWidths[i] < 0)
			{
				minWidths[i] = 1;
				maxWidths[i] = 1;
			}
		}
		// step 4. use the column spec to determine the final widths
		int[] columnWidths = new int[columns];
		int sum = 0;
		int sumLeft = 0;
		for ( int i = 0; i < columns; i++)
		{
			// Example: width 200 and spec 25 give a fixed 50 pixels; other columns start at their
			// minimum width, which is added to sum.
			if ( columnSpecs[i] > 0)
				columnWidths[i] = columnSpecs[i] * width / 100;
			else
			{
				columnWidths[i] = minWidths[i];
				sum += columnWidths[i];
			}
			sumLeft += columnWidths[i];
		}
		if ( width != sumLeft)
		{
			// redistribute
			int avail = width - (sumLeft - sum);
			sumLeft = 0;
			int last = -1;
			for ( int i = 0; i < columns; i++)
			{
				if ( columnSpecs[i] < 0)
				{
					last = i;
					int w = avail * columnWidths[i] / sum;
					if ( w > maxWidths[i])
					{
						w = maxWidths[i];
					}
					avail -= w;
					sum -= columnWidths[i];
					columnWidths[i] = w;
				}
				sumLeft += columnWidths[i];
			}
			if ( last < 0)
				last = columns - 1;
			// Integer division and the maxWidths cap can leave pixels over or short; the last
			// flexible column, or failing that the final column, absorbs the difference so the
			// columns add up to width exactly.
			columnWidths[last] += (width - sumLeft);
		}
		// step 5. now determine the minimum height of rows
		// this is done by incrementally adjust the column width
				// then recomputing the maximum height of each row
		// the adjustment stops when the delta is at most one line of text
		boolean finished = false;
		boolean[] fixed = new boolean[columns];
		int[] rowHeights = new int[columns]; // height of each column
		// rowHeights holds one total per column, summed over all rows; stepSize is a tenth of the
		// width, for example 20 pixels when width is 200.
		int stepSize = width / 10; //	incremental adjustment size
		int lastMin = -1;
		int lastMax = -1;
		while ( !finished)
		{
			// clear the heights
			for ( int i = 0; i < columns; i++)
			{
				rowHeights[i] = 0;
			}
			for ( int i = 0; i < size; i++)
			{
				Vector row = (Vector) rows.elementAt(i);
				int count = row.size();
				int pos = 0;
				// now determine the total width of each cell, and its height
				for ( int j = 0; j < count; j++)
				{
					ElementGroup group = (ElementGroup) row.elementAt(j);
					int w = columnWidths[pos];
					for ( int k = 1; k < group.widthCode; k++)
					{
						w += columnWidths[pos + k];
					}
					// add four pixels of padding per spanned column
					// borderColor is passed in the cell's outline slot, and the cell draws its
					// rectangle when that byte is positive. Flag bit 1 maps to 2 (centre), bit 2 to
					// 1 (right), and anything else to 0.
					group.node = new LabelView( this.theme, 
											(byte) borderColor, w + 4 * group.widthCode, 
											(byte) ((group.flags & 1) > 0 ? 2 : 
												( (group.flags & 2) > 0 ? 1 :
												0)))
					{
						// a child replaced in a cell re-pads the cell's row
						public void replaceEntry( Widget old, Widget w)
						{
							super.replaceEntry( old, w);
							relayoutRow( this);
						}

						public void replaceWithTarget( Widget old, ItemText text)
						{
							super.replaceWithTarget( old, text);
							relayoutRow( this);
						}
					};
					
					group.node.setBackgroundColor(group.fillColor);
					int count2 = group.elements.length;
					for ( int k = 0; k < count2; k++)
					{
						Object obj = group.elements[k];
						if ( obj instanceof Widget)
						{
							Widget widget = (Widget) obj;
							widget.setWidth( w);
							group.node.add( widget);
						}
						else
						{
							// this is a text flow
							ItemText tf = (ItemText) obj;
							// resize it
							tf.clearItems();
							tf.attachTo( group.node);
						}
					}
					// contentHeight keeps the unpadded cell height for the padding step; a spanning cell
					// adds its full height to every column it covers.
					int h = group.node.getHeight();
					group.contentHeight = h;
					for ( int k = 0; k < group.widthCode; k++)
					{
						rowHeights[pos++] += h;
					}
				}
			}
			while ( true)
			{
				// find the minimum and maximum height columns
				int minCol = -1;
				int maxCol = -1;
				for ( int i = 0; i < columns; i++)
				{
					if ( fixed[i])
						continue;
					if ( minCol < 0)
					{
						minCol = i;
						maxCol = i;
						}
					else
					{
						if ( rowHeights[minCol] > rowHeights[i])
							minCol = i;
						
						if ( rowHeights[maxCol] < rowHeights[i])
							maxCol = i;
					}
				}
				// If the same two columns were just traded, moving more width will not help, so
				// the narrower-height column is frozen and the search repeats without it.
				if ( (lastMin == minCol && lastMax == maxCol) ||
					 (lastMax == minCol && lastMin == maxCol))
				{
					// no improvement is possible
					fixed[minCol] = true;
					continue;
				}
				// now, see if they can be fixed
				if ( (rowHeights[maxCol] - rowHeights[minCol]) <= Widget.font.getHeight())
				{
					// done
					finished = true;
					break;
				}
				else
				{
					// we need to shrink the minimum height one by minimum of stepSize or 
					// remaining shrinkable amount
					if ( columnWidths[minCol] > minWidths[minCol])
					{
						// Moves at most stepSize pixels from the shortest column to the tallest,
						// never taking the short column below its minimum width.
						// Example: widths 80 against natural 50 and a step of 20 move 20 pixels,
						// and the heights are measured again.
						int w = Math.min( columnWidths[minCol] - minWidths[minCol], stepSize);
						columnWidths[maxCol] += w;
						columnWidths[minCol] -= w;
						lastMin = minCol;
						lastMax = maxCol;
						break;
					}
					else
					{
						// cannot do anything here
						fixed[minCol] = true;
					}
				}
			}
		}
		// assemble the panel
		panel.add(null);
		// A null child placed before the first row and between rows acts as a separator in the
		// panel.
		for ( int i = 0; i < size; i++)
		{
			Vector row = (Vector) rows.elementAt(i);
			// determine the actual height of the row
			int height = 0;
			int count = row.size();
			for ( int j = 0; j < count; j++)
			{
				ElementGroup group = (ElementGroup) row.elementAt(j);
				if ( group.contentHeight > height)
					height = group.contentHeight;
			}
			for ( int j = 0; j < count; j++)
			{
				ElementGroup group = (ElementGroup) row.elementAt(j);
				int valign = group.verticalAlign();
				
				// updated group height
				if ( valign == 1)
					setPadding( group.node, 0, height - group.contentHeight);
				else if ( valign == 3)	
					setPadding( group.node, height - group.contentHeight, 0);
				else
				{
					// center
					int top = (height - group.contentHeight) / 2;
					// The spare height is split for centring, with the odd pixel going to the
					// bottom. Example: row height 30 and cell 21 give top 4 and bottom 5.
					int bottom = height - group.contentHeight - top; // compensate odd space
					setPadding( group.node, top, bottom);
				}
				// I don't need the elements here anymore
				group.elements = null;
				panel.add(group.node);
			}
			if ( i < (size - 1))
			{
				// add a separator
				panel.add(null);
			}
		}
	}
	
	/**
	 * Re-measures only the row that holds the given group and re-aligns all its cells to that
	 * row's new tallest height; does nothing when no row holds it.
	 */
	public final void relayoutRow( LabelView cell)
	{
		// find the row
		int size = rows.size();
		for ( int i = 0; i < size; i++)
		{
			Vector row = (Vector) rows.elementAt(i);
			int count = row.size();
			boolean found = false;
			for ( int j = 0; j < count; j++)
			{
				ElementGroup eg = (ElementGroup) row.elementAt(j);
				if ( eg.node == cell)
				{
					found = true;
					break;
				}
			}
			if ( found)
			{
				// relayout
				int height = 0;
				for ( int j = 0; j < count; j++)
				{
					ElementGroup eg = (ElementGroup) row.elementAt(j);
					// Padding is zeroed first so getHeight returns the bare content height before
					// the row height is taken again.
					setPadding( eg.node, 0, 0);
					eg.contentHeight = eg.node.getHeight();
					if ( eg.contentHeight > height)
						height = eg.contentHeight;
				}
				// now relayout padding
				for ( int j = 0; j < count; j++)
				{
					ElementGroup eg = (ElementGroup) row.elementAt(j);
					int valign = eg.verticalAlign();
					
					// updated group height
					if ( valign == 1)
						setPadding( eg.node, 0, height - eg.contentHeight);
					else if ( valign == 3)	
						setPadding( eg.node, height - eg.contentHeight, 0);
					else
					{
						// center
						int top = (height - eg.contentHeight) / 2;
						int bottom = height - eg.contentHeight - top; // compensate odd space
						setPadding( eg.node, top, bottom);
					}
				}
				break;
			}
		}
	}

	/**
	 * Pads a cell above and below its content, inside its 2-pixel outline margins.
	 */
	private static void setPadding( LabelView node, int top, int bottom)
	{
		node.setMargins( 2, 2 + top, 2, 2 + bottom);
	}
}
