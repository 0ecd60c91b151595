package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/*
    ScrollPanel
    
    Widget container for flowing rows of Widget elements.

    Wraps children by width automatically, scrolling vertically between rows.
    Rows can be grouped, sharing a background color, a border and a checked
    (visible) state.
*/
public class ScrollPanel extends Widget
{
    /*
        Data
    */
    protected Vector rows = new Vector();                                       // Container for Rows
    private boolean clipped = true;                                              // If true, widget is clipped instead of expanding infinitely
    protected int scrollOffset = 0;                                             // Current scroll offset of children in pixels
    protected Widget focused = null;                                              // Widget to contain user focus
    protected Widget openChild = null;                                          // Child in-focus and expanding children
    private Object[] group = null;              // Params of the group being built (flags, borders, max width, bg color, checked)
    private int alignment = 0;                                              // Current row alignment (0 left, 1 right, 2 center)
    private Hashtable savedFocus = null;                                    // Focus saved per group while the group is unchecked
    
    
    /*
        Owner control
    */
    public final void setOwner(TextStyle owner) { style = owner; }
    public final TextStyle getOwner() { return style; }
    
    
    /*
        Constructor
    */
    public ScrollPanel(TextStyle owner, int width, int height, int alignment, boolean clipped)
    {
        // A clipped panel reserves 6 px for the scroll bar. For example, width 120 gives 114 px of
        // content, and getWidth2 adds the 6 back to report 120.
        super(clipped ? width-6 : width, height);
        style = owner;
        this.clipped = clipped;
        this.alignment = alignment;
    }
    
    
    /*
        Width control
    */
    public final void setWidth(int width) { this.width = width; }
    
    
    /*
        Rendering
    */
    public synchronized void paint(Graphics g, int x, int y, byte xformFlags)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int height = getHeight();
        
        // Clip to content area
        if (clipped)
            g.clipRect(x, y, width, height);
        
        // Iterate through rows
        int translateX = Integer.MIN_VALUE;     // Focused widget's x origin, painted at end of paint()
        int translateY = 0;                     // Focused widget's y origin
        Object[] prevParamRow = null;           // Params of the previous row
        int rowOriginY = y - scrollOffset;      // Y origin for current row
        int endY = y + height;                  // The last y-coordinate in view
        int contentHeight = 0;                  // Total content height, for the scroll bar
        int rowOriginX = getInnerLeft();
        int groupWidth = getInnerWidth2();
        int numRows = rows.size();
        int groupHeight = 0;
        int groupY = 0;
        boolean drawGroup = false;              // If true, paint group params at next non-null group element
        int i;
        for (i = 0; i < numRows; i++)
        {
            // If group is not checked, skip rows
            ItemRow row = (ItemRow)rows.elementAt(i);
            Object[] groupParams = row.getParams();
            // Rows of an unchecked group are neither painted nor counted. The while loop steps
            // over every consecutive row that shares the same params array, compared by identity.
            // The --i cancels the for loop's increment.
            if (groupParams != null && (Boolean)groupParams[4] == false)
            {
                while (i < numRows && ((ItemRow)rows.elementAt(i)).getParams() == groupParams)
                    ++i;
                --i;
                continue;
            }
        
            // Measure row height
            int rowHeight = row.getMaxHeight();
            contentHeight += rowHeight;
            
            // Start a new group block when the params change
            if (groupParams != prevParamRow)
            {
                drawGroup = true;
                prevParamRow = groupParams;
                groupY = rowOriginY;
                groupHeight = rowHeight;
            }
            else
                groupHeight += rowHeight;
            
            // If the bottom of row is in view, draw it
            if (rowOriginY + rowHeight > y)
            {
                // Get group params
                int rowX = x + rowOriginX;
                int actualWidth = groupWidth;
                if (groupParams != null)
                {
                    NinePatchImage borders = (NinePatchImage)groupParams[1];
                    // A fitContent group ignores the inner left margin and the inner width. Its
                    // rows start one pixel in from x and span the full width, so rowX - 1 below
                    // lands on x itself.
                    if ((Boolean)groupParams[2] == true)
                    {
                        rowX -= rowOriginX;
                        rowX += 1;
                        actualWidth = width;
                    }
                    
                    // Draw background and border if possible
                    if (drawGroup == true)
                    {
                        drawGroup = false;
                        Integer bgColor = (Integer)groupParams[3];
                        if (bgColor != null || borders != null)
                        {
                            // Measure group height
                            for (int j = i + 1; j < numRows; j++)
                            {
                                ItemRow testRow = (ItemRow)rows.elementAt(j);
                                if (testRow.getParams() == groupParams)
                                    groupHeight += testRow.getMaxHeight();
                                else
                                    break;
                            }
                            
                            // Fill background if possible
                            if (bgColor != null)
                            {
                                g.setColor(bgColor.intValue());
                                g.fillRect(rowX-1, groupY, actualWidth, groupHeight);
                            }
                        
                            // Draw border if possible
                            if (borders != null)
                                borders.draw(g, rowX-1, groupY, actualWidth, groupHeight-1);
                        }
                    }
                    
                    // Check for borders and update coords as necessary
                    if (borders != null)
                    {
                        rowX += borders.getLeftWidth();
                        actualWidth -= borders.getLeftWidth() + borders.getRightWidth();
                    }
                }
            
                // Align row
                int justification = row.alignment;
                if (justification == 1)
                    rowX += actualWidth - row.getContentWidth();
                else if (justification == 2)
                    rowX += (actualWidth - row.getContentWidth()) / 2;
                int numItems = row.items.size();
                for (int j = 0; j < numItems; j++)
                {
                    Widget item = (Widget)row.items.elementAt(j);
                    
                    // Reserve focused item for painting at end of paint()
                    if (focused != item)
                        item.paint(g, rowX, rowOriginY + (rowHeight - item.getHeight()), ((byte)0));
                    else
                    {
                        // The focused item is painted after all rows so it sits on top of its
                        // neighbours. Its coordinates are kept here. It gets state 2 while a child
                        // is open and 1 otherwise.
                        translateX = rowX;
                        translateY = rowOriginY + (rowHeight - item.getHeight());
                    }
                    rowX += item.getWidth2();
                }
            }
            rowOriginY += rowHeight;
            
            // Don't bother measuring anything below viewport
            if (rowOriginY > endY)
                break;
        }
        
        // The focused item is painted last; drop focus if it wasn't laid out
        if (focused != null)
        {
            // The sentinel still holding means the focused widget was not laid out in view. It may
            // be above or below the viewport or in an unchecked group, so focus is dropped.
            if (translateX == Integer.MIN_VALUE)
                setFocus(null, (byte)2);
            else
                focused.paint(g, translateX, translateY, openChild != null ? (byte)2 : (byte)1);
        }
        
        // Unclip
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // If clipped, draw a scroll bar based on the y offset and the total content height
        if (clipped)
        {
            // This adds the rows skipped by the early break, regardless of their group's checked
            // state. If the loop ran to the end, i equals numRows and nothing is added. The + 2
            // matches the padding getContentHeight adds for clipped panels.
            for (int j = i + 1; j < numRows; j++)
            {
                ItemRow row = (ItemRow)rows.elementAt(j);
                contentHeight += row.getMaxHeight();
            }
            Widget.drawScrollBar(g, style, x+width, y, this.height, contentHeight + 2, scrollOffset);
        }
    }
    
    
    /*
        Content width control
    */
    protected int getInnerLeft() { return 0; }
    protected int getInnerWidth2() { return width; }
    public final int getContentWidth()
    {
        int groupWidth = getInnerWidth2();
        if (group != null)
        {
            if ((Boolean)group[2] == true)
                groupWidth = width;
            if (group[1] != null)
            {
                NinePatchImage borders = (NinePatchImage)group[1];
                groupWidth -= borders.getLeftWidth() + borders.getRightWidth();
            }
        }
        return groupWidth;
    }
    
    
    /*
        Clipped state control
    */
    public boolean isAttached() { return clipped; }
    
    
    /*
        Alignment control
    */
    public final int getAlignment() { return alignment; }
    private final boolean hasGroup()
    {
        if (group != null)
            return true;
        return false;
    }
    public final void setAlignment(int alignment)
    {
        this.alignment = alignment;
        // Changing alignment starts a new row so that only later children use it. With no rows
        // yet, the first addChild creates one with the new alignment.
        if (rows.size() == 0)
            return;
        if (hasGroup())
            rows.addElement(new ItemRow(this.alignment, group));
        else
            rows.addElement(new ItemRow(this.alignment, true));
    }
    public void addChild(Widget child)
    {
        // A null child starts a new row
        if (child == null)
        {
            if (hasGroup())
                rows.addElement(new ItemRow(alignment, group));
            else
                rows.addElement(new ItemRow(alignment, true));
            return;
        }
        
        // If no rows, add a blank one
        if (rows.size() == 0)
        {
            if (hasGroup())
                rows.addElement(new ItemRow(alignment, group));
            else
                rows.addElement(new ItemRow(alignment, false));
        }

        // Append to the last row
        int lastRowIndex = rows.size()-1;
        ItemRow lastRow = (ItemRow)rows.elementAt(lastRowIndex);

        // Start a new row if the last one belongs to another group or the child doesn't fit
        int maxRowWidth = getContentWidth();
        if (hasGroup())
        {
            // If existing row isn't in the current group, create a new row
            boolean newRow = false;
            // A group row is identified by params identity. If the last row belongs to another
            // group, or to none, the child starts a new row even if it would fit.
            if (lastRow.getParams() != group)
                newRow = true;
            if (newRow == false)
            {
                // Wrap to a new row when the child doesn't fit
                if (lastRow.items.size() > 0 && lastRow.getContentWidth() + child.getWidth2() > maxRowWidth)
                {
                    // A wrapped row inside a group is created like an ungrouped wrap, then joined
                    // to the group by sharing its params array.
                    lastRow = new ItemRow(alignment, false);
                    lastRow.setParams(group);
                    rows.addElement(lastRow);
                }
            }
            else
            {
                lastRow = new ItemRow(alignment, group);
                rows.addElement(lastRow);
            }
        }
        else
        {
            // If existing row belongs to a group, add at next row
            boolean newRow = false;
            if (lastRow.getParams() != null)
                newRow = true;
            if (newRow == false)
            {
                // Wrap to a new row when the child doesn't fit
                if (lastRow.items.size() > 0 && lastRow.getContentWidth() + child.getWidth2() > maxRowWidth)
                {
                    lastRow = new ItemRow(alignment, false);
                    rows.addElement(lastRow);
                }
            }
            else
            {
                lastRow = new ItemRow(alignment, true);
                rows.addElement(lastRow);
            }
        }

        // Add item to row
        lastRow.addItem(child);
        child.setParent(this);
        // Only attached children take focus automatically, and only the first one while nothing is
        // focused. In a clipped panel the child must also be fully in view.
        if (focused == null && child.isAttached() && (clipped == false || checkVisibility(child) == 0))
            setFocus(child, (byte)0);
    }


    /*
        Group manipulation
    */
    public final void beginGroup(int flags, boolean checked, int bgColor, NinePatchImage borders, boolean fitContent)
    {
        // Build group params
        Object[] params = new Object[5];
        params[0] = new Integer(flags);
        params[1] = borders;
        params[2] = UMidlet.toBoolean(fitContent);
        // Only positive colors give a background. A value of 0 or below stores null, and the group
        // is then painted without a fill.
        params[3] = bgColor > 0 ? new Integer(bgColor) : null;
        params[4] = UMidlet.toBoolean(checked);
        group = params;
        
        // Add top separator if needed
        int separatorHeight;
        // group is set before the separator is added, so the separator becomes the group's first
        // row and lies inside its background and border.
        if (borders != null && (separatorHeight = borders.getTopHeight()) > 0)
            addChild(new Separator(width, separatorHeight));
    }
    public final void endGroup()
    {
        // Add bottom separator if needed
        NinePatchImage borders;
        int separatorHeight;
        // The bottom separator is added while group is still set, so it stays inside the group.
        // endGroup without a group only clears the field.
        if (group != null && (borders = (NinePatchImage)group[1]) != null && (separatorHeight = borders.getBottomHeight()) > 0)
            addChild(new Separator(width, separatorHeight));
        group = null;
    }
    public final void setGroupChecked(int flags, boolean checked)
    {
        // Update the checked state of the group
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            if (row.getIntParam() == flags)
            {
                Object[] groupParams = row.getParams();
                // All rows of a group share one params array, so writing the first matching row's
                // array updates the whole group.
                groupParams[4] = UMidlet.toBoolean(checked);
                break;
            }
        }
        
        // Restore focus saved when the group was unchecked
        if (checked == true)
        {
            if (savedFocus != null)
            {
                // Saved focus is keyed by the flags value. It is restored only if the widget is
                // still in a row of that group; otherwise the entry is just dropped.
                Integer id = new Integer(flags);
                Widget item;
                if ((item = (Widget)savedFocus.get(id)) != null)
                {
                    // Refocus the saved widget if it's still in the group
                    savedFocus.remove(id);
                    boolean focusable = false;
                    for (int i = 0; i < numRows && focusable == false; i++)
                    {
                        ItemRow row = (ItemRow)rows.elementAt(i);
                        if (row.getIntParam() == flags && row.items.indexOf(item) >= 0)
                            focusable = true;
                    }
                    if (focusable)
                        setFocus(item, (byte)0);
                }
            }
            ensureFocusVisible();
        }
        
        // Save focus if the focused widget is in the group being hidden
        else if (focused != null)
        {
            boolean found = false;
            for (int i = 0; i < numRows && found == false; i++)
            {
                ItemRow row = (ItemRow)rows.elementAt(i);
                if (row.getIntParam() == flags && row.items.indexOf(focused) >= 0)
                    found = true;
            }
            if (found)
            {
                if (savedFocus == null)
                    savedFocus = new Hashtable(5);
                // A focused widget inside a group being hidden is remembered under its flags and
                // unfocused, so checking the group again can give focus back.
                savedFocus.put(new Integer(flags), focused);
                setFocus(null, (byte)0);
            }
        }
        
        // If no widget is currently selected, find one
        if (focused == null)
            setFocus(findNextFocus(focused), (byte)0);
        // scrollDown(0) only clamps the offset, because hiding or showing a group can shrink or
        // grow the reachable content.
        scrollDown(0);
    }


    /*
        Children manipulation
    */
    public synchronized void clear()
    {
        setFocus(null, (byte)0);
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
            ((ItemRow)rows.elementAt(i)).items.removeAllElements();
        rows.removeAllElements();
        openChild = null;
        focused = null;
        scrollOffset = 0;
        alignment = 0;
        group = null;
    }

    
    /*
        Height control
    */
    public final void setClippedSize(boolean clipped, int height)
    {
        this.height = height;
        this.clipped = clipped;
    }
    protected final void setHeight(int height)
    {
        this.height = height;
    }
    public int getHeight()
    {
        if (clipped)
            return height;
        return getContentHeight();
    }
    public int getWidth2()
    {
        if (clipped)
            return width + 6;
        return width;
    }
    
    
    /*
        Manual scrolling
    */
    public final int scrollUp(int scroll)
    {
        // Returns the distance actually scrolled. For example, offset 5 and scroll 12 give -7, so
        // only 5 is scrolled and the offset becomes 0.
        scrollOffset -= scroll;
        if (scrollOffset < 0)
        {
            scroll += scrollOffset;
            scrollOffset = 0;
        }
        return scroll;
    }
    public final int scrollDown(int scroll)
    {
        // For example, content 300 and view 200 give a maximum of 100. From offset 95, a scroll of
        // 12 is cut to 5. When the content fits, the offset is reset to 0, which is why
        // scrollDown(0) serves as a clamp.
        int scrollMax = getContentHeight() - getHeight();
        if (scrollMax > 0)
        {
            scrollOffset += scroll;
            if (scrollOffset > scrollMax)
            {
                scroll -= scrollOffset - scrollMax;
                scrollOffset = scrollMax;
            }
            return scroll;
        }
        scrollOffset = 0;
        return 0;
    }
    
    
    /*
        Focus scrolling
    */
    protected final Widget findNextFocus(Widget current)
    {
        // Find current widget if possible, or set to first row
        int height = getHeight();
        int numRows = rows.size();
        int currentIndex = -1;
        int currentRow = 0;                                                     // Row of current widget
        // Coordinates are relative to the top of the view. Disabled rows neither match nor advance
        // y.
        int y = 0 - scrollOffset;                                               // Origin of current row in pixels
        if (current != null)
        {
            for (int i = 0; i < numRows; i++)
            {
                ItemRow row = (ItemRow)rows.elementAt(i);
                if (row.isEnabled() == false)
                    continue;
                currentIndex = row.items.indexOf(current);
                if (currentIndex >= 0)
                {
                    currentRow = i;
                    break;
                }
                y += row.getMaxHeight();
            }
        }
    
        // Seek next row until end of row or child found
        for (int i = currentRow; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            if (row.isEnabled() == false)
                continue;
                
            // Calculate row's height in pixels
            int rowHeight = row.getMaxHeight();
            int numChildren = row.items.size();
            boolean prevObscured = false;                                       // True once an attached child was out of view
            for (int j = currentIndex+1; j < numChildren; j++)
            {
                Widget item = (Widget)row.items.elementAt(j);
                if (item.isAttached() == false)
                    continue;
                int baseline = item.getBaseline();
                int halfHeight = item.getHalfHeight();

                // Focus the first attached child within the view, unless one before it was out of view
                int cursorBottom = y + rowHeight - baseline;
                int cursorTop = y + rowHeight - halfHeight;
                if (cursorBottom < height && cursorTop > 0)
                {
                    // An attached child that was out of view earlier in the same row blocks the
                    // search. null is returned instead of skipping past it.
                    if (prevObscured == false)
                        return item;
                    return null;
                }
                prevObscured = true;
            }
            
            // If row scrolled off screen, there are no more attached rows to focus on
            y += rowHeight;
            currentIndex = -1;
            if (y > height)
                break;
        }
        return null;
    }
    
    
    /*
        Move focus up & down
    */
    protected void focusUp()
    {
        int height = getHeight();

        // Measure from the bottom of the content; find current widget if possible
        int numRows = rows.size();
        int focusedRow = numRows-1;                                             // Find row of current widget if possible
        int currentIndex = -1;
        // The search measures upward from the bottom of the content. The 2 px padding of a clipped
        // panel is removed first. Walking up leaves y at the bottom of the focused widget's row,
        // or at the last row when nothing is focused.
        int y = getContentHeight() - scrollOffset;                              // Pixel offset of last row
        if (clipped)
            y -= 2;
        if (focused != null)
        {
            for (int i = focusedRow; i >= 0; i--)
            {
                ItemRow row = (ItemRow)rows.elementAt(i);
                if (row.isEnabled() == false)
                    continue;
                currentIndex = row.items.indexOf(focused);
                if (currentIndex >= 0)
                {
                    focusedRow = i;
                    break;
                }
                y -= row.getMaxHeight();
            }
        }
        int focusBottom = y;                                                    // Bottom of the focused widget's row

        // Seek next row until end of row or child found
        Widget toFocus = null;
        int state = 0;                                                          // 0: keep looking, 1: found, 2: needs scrolling
        boolean scrolled = false;
        for (int i = focusedRow; i >= 0; i--)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            if (row.isEnabled() == false)
                continue;

            // Calculate row's height in pixels
            int rowHeight = row.getMaxHeight();
            // A row whose top is above the view needs a scroll before anything in it can be
            // chosen. Rows entirely below the view are passed over.
            if (y - rowHeight < 0)
            {
                state = 2;
            }
            if (y - rowHeight > height)
            {
                y -= rowHeight;
                continue;
            }
            int numChildren = row.items.size();
            // -1 means this row was not the focused one, so the scan starts after its last item.
            if (currentIndex < 0)                                           // Since this child may be on a different row than current, set index
                currentIndex = numChildren;
            for (int j = currentIndex-1; j >= 0; j--)
            {
                Widget item = (Widget)row.items.elementAt(j);
                if (item.isAttached() == false)
                    continue;
                int baseline = item.getBaseline();
            
                // Scroll if the widget's top is above the view; focus it if its baseline is in view
                if (y - item.getHalfHeight() < 0)
                {
                    state = 2;
                    break;
                }
                if (y - baseline <= height)
                {
                    toFocus = item;
                    state = 1;
                    break;
                }
            }
            
            y -= rowHeight;
            
            // If nothing selected, scroll up once and look again
            if (state == 1)
                break;
            if (state == 2)
            {
                // Only one scroll per key press. ++i cancels the loop's decrement to revisit the
                // row. y gets back the row height subtracted above plus the distance actually
                // scrolled. currentIndex is kept, so the scan resumes after the focused item.
                if (scrolled == false)
                {
                    scrolled = true;
                    state = 0;
                    ++i;                                                    // Revisit this row after scrolling
                    int scrollOffset = scrollUp(Widget.smallFont.getHeight());
                    y += rowHeight + scrollOffset;
                    focusBottom += scrollOffset;
                    continue;
                }
                break;
            }
            currentIndex = -1;
        }
    
        // If at top, scroll up statically
        if (focusedRow == 0)
        {
            focusBottom += scrollUp(Widget.smallFont.getHeight());
        }
        if (toFocus != null)
            setFocus(toFocus, (byte)1);
        
        // Nothing new to focus: drop focus if the focused widget left the view
        else if (focused != null)
        {
            // After scrolling up, the focused widget may have dropped below the view. Focus is
            // dropped if its baseline is past the bottom.
            if (focusBottom - focused.getBaseline() > height)
                setFocus(null, (byte)0);
        }
    }
    protected void focusDown()
    {
        int height = getHeight();

        // Find current widget if possible
        int numRows = rows.size();
        int currentIndex = -1;
        int focusedRow = 0;                                                     // Row of current widget
        int y = 0 - scrollOffset;                                               // Origin of current row in pixels
        if (focused != null)
        {
            for (int i = 0; i < numRows; i++)
            {
                ItemRow row = (ItemRow)rows.elementAt(i);
                if (row.isEnabled() == false)
                    continue;
                currentIndex = row.items.indexOf(focused);
                if (currentIndex >= 0)
                {
                    focusedRow = i;
                    break;
                }
                y += row.getMaxHeight();
            }
        }
        // currentY is the bottom of the focused row, or of the first row when nothing is focused.
        // It is used to check whether focus scrolled off the top.
        int currentY = y + ((focusedRow >= 0 && focusedRow < rows.size()) ? ((ItemRow)rows.elementAt(focusedRow)).getMaxHeight() : 0);

        // Seek next row until end of row or child found
        Widget toFocus = null;
        int state = 0;                                                          // 0: keep looking, 1: found, 2: needs scrolling
        boolean scrolled = false;
        for (int i = focusedRow; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            if (row.isEnabled() == false)
                continue;
            
            // Calculate row's height in pixels
            int rowHeight = row.getMaxHeight();
            int numChildren = row.items.size();
            // y is now the row's bottom. Rows ending above the view are skipped.
            y += rowHeight;
            if (y < 0)
                continue;
            // Only the first attached item after the current one is tested. It is focused if its
            // cursor span is in view; otherwise one scroll is requested.
            for (int j = currentIndex+1; j < numChildren; j++)
            {
                Widget item;
                if ((item = (Widget)row.items.elementAt(j)).isAttached() == false)
                    continue;
                int baseline = item.getBaseline();
                int halfHeight = item.getHalfHeight();

                // Focus the next attached widget if it is in view; otherwise scroll
                if (y - baseline > height || y - halfHeight < 0)
                {
                    state = 2;
                }
                else
                {
                    toFocus = item;
                    state = 1;
                }
                break;
            }
            // A row reaching below the view with nothing chosen forces a scroll, so the next row
            // can come into view.
            if (y > height && state != 1)        // Make sure stuff fits onscreen
                state = 2;
            
            // If nothing selected and next row off-screen, scroll down once and look again
            if (state == 1)
                break;
            if (state == 2)
            {
                if (scrolled == false)
                {
                    state = 0;
                    scrolled = true;
                    // Only one scroll per press. --i cancels the increment. y drops back by the
                    // row height added above and by the distance scrolled, and currentY moves with
                    // the content.
                    --i;                                                    // Revisit this row after scrolling
                    int scrollOffset = scrollDown(Widget.smallFont.getHeight());
                    y -= rowHeight + scrollOffset;
                    currentY -= scrollOffset;
                    continue;
                }
                break;
            }
            currentIndex = -1;
        }
        if (toFocus != null)
            setFocus(toFocus, (byte)0);
        
        // Nothing new to focus: drop focus if the focused widget left the view
        else if (focused != null)
        {
            // After scrolling down, focus is dropped if the focused widget's top went above the
            // view.
            if (currentY - focused.getHalfHeight() < 0)
                setFocus(null, (byte)0);
        }
    }
    public int passThrough(int key)
    {
        // Pass to open child if needed
        if (openChild != null)
            return openChild.passThrough(key);
        
        // Handle non-opening keys
        switch (key)
        {
            // Key codes: 1 asks the parent to close this panel, 3 and 5 move up, 4 and 6 move
            // down, 7 opens the focused child. Other keys are ignored and all are returned as
            // given.
            case 1:
                if (parent != null)
                    parent.onDismiss();
                break;
                
            // Move focus up or down
            case 3:
            case 5:
                focusUp();
                break;
            case 4:
            case 6:
                focusDown();
                break;
                
            // Open the focused child
            case 7:
                if (focused != null)
                {
                    openChild = focused;
                    openChild.activate();
                }
                break;
        }
        return key;
    }
    
    
    /*
        Returns the content width of the last row if it belongs to the current
        group, 0 otherwise.
    */
    public final int getLastRowWidth()
    {
        if (rows.isEmpty())
            return 0;
        ItemRow lastRow = (ItemRow)rows.lastElement();
        if (lastRow.getParams() != group)
            return 0;
        return lastRow.getContentWidth();
    }
    
    
    /*
        Content height control
    */
    protected final int getContentHeight()
    {
        int numRows = rows.size();
        int contentHeight = 0;
        // Every row is summed; a row of an unchecked group adds 0 (getMaxHeight gives it none).
        for (int i = 0; i < numRows; i++)
            contentHeight += ((ItemRow)rows.elementAt(i)).getMaxHeight();
        if (clipped)
            contentHeight += 2;
        return contentHeight;
    }
    public final int getMaxRowWidth()
    {
        int maxRowWidth = 0;
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
            maxRowWidth = Math.max(maxRowWidth, ((ItemRow)rows.elementAt(i)).getContentWidth());
        return maxRowWidth;
    }
    
    
    /*
        Content query
    */
    public int getType() { return 0; }
    protected int getChildY(Widget child)
    {
        // Return height immediately if child is null
        if (child == null)
            return height;
    
        // Find row child is on, and sum height of previous rows
        int rowY = 0 - scrollOffset;
        int numRows = rows.size();
        ItemRow childRow = null;
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            if (row.isEnabled() == false)
                continue;
            int index = row.items.indexOf(child);
            if (index >= 0)
            {
                childRow = row;
                break;
            }
            rowY += row.getMaxHeight();
        }
        if (childRow == null)
            return 0;
            
        // Position child at bottom of row
        return rowY + childRow.getMaxHeight() - child.getHeight();
    }
    private int locateChild(Widget child, int[] outX)
    {
        // Return height immediately if child is null
        if (child == null)
            return height;
    
        // Find row child is on, and sum height of previous rows
        int rowY = 0 - scrollOffset;
        int numRows = rows.size();
        ItemRow row = null;
        for (int i = 0; i < numRows; i++)
        {
            ItemRow testRow = (ItemRow)rows.elementAt(i);
            if (testRow.isEnabled() == false)
                continue;
            int index = testRow.items.indexOf(child);
            if (index >= 0)
            {
                row = testRow;
                break;
            }
            rowY += testRow.getMaxHeight();
        }
        if (row == null)
            return 0;
            
        // Obtain X value if necessary
        if (outX != null)
        {
            // Align row
            int rowX = getInnerLeft();
            int groupWidth = getInnerWidth2();
            Object[] groupParams = row.getParams();
            int i = rowX + 0;
            int actualWidth = groupWidth;
            if (groupParams != null)
            {
                NinePatchImage borders = (NinePatchImage)groupParams[1];
                if ((Boolean)groupParams[2] == true)
                {
                    i -= rowX;
                    i += 1;
                    actualWidth = width;
                }
                if (borders != null)
                {
                    i += borders.getLeftWidth();
                    actualWidth -= borders.getLeftWidth() + borders.getRightWidth();
                }
            }
            int justification = row.alignment;
            if (justification == 1)
                i += actualWidth - row.getContentWidth();
            else if (justification == 2)
                i += (actualWidth - row.getContentWidth()) / 2;
            int numItems = row.items.size();
            for (int j = 0; j < numItems; j++)
            {
                Widget rowItem = (Widget)row.items.elementAt(j);
                if (rowItem == child)
                {
                    outX[0] = i;
                    break;
                }
                i += rowItem.getWidth2();
            }
        }
            
        // Get Y coord
        return rowY + row.getMaxHeight() - child.getHeight();
    }
    
    
    /*
        Returns 0 if the child is in view, 1 if below, -1 if above and 2 if it
        isn't in any enabled row.
    */
    protected final int checkVisibility(Widget child)
    {
        // Return 0 for a null child
        if (child == null)
            return 0;
    
        // Find row child is on, and sum height of previous rows
        int rowY = 0 - scrollOffset;
        int numRows = rows.size();
        ItemRow row = null;
        for (int i = 0; i < numRows; i++)
        {
            ItemRow testRow = (ItemRow)rows.elementAt(i);
            if (testRow.isEnabled() == false)
                continue;
            if (testRow.items.indexOf(child) >= 0)
            {
                row = testRow;
                break;
            }
            rowY += testRow.getMaxHeight();
        }
        if (row == null)
            return 2;
            
        // Position child at bottom of row
        int height = getHeight();
        // Below means the row bottom minus the baseline passes the view bottom. Above means the
        // row bottom minus the half height is above the view top. A null child counts as in view.
        int baseline = child.getBaseline();
        int halfHeight = child.getHalfHeight();
        int y = rowY + row.getMaxHeight();
        if (y - baseline > height)
            return 1;
        if (y - halfHeight < 0)
            return -1;
        return 0;
    }
    protected boolean contains(int x, int y)
    {
        // isAttached returns clipped, so only clipped panels accept pointer hits. The edges are
        // inclusive.
        if (isAttached() && x >= 0 && x <= getWidth2() && y >= 0 && y <= getHeight())
            return true;
        return false;
    }
    
    
    /*
        Close the open child
    */
    public final void onDismiss()
    {
        // openChild must be set when this is called. It is deactivated before the reference is
        // cleared.
        openChild.deactivate();
        openChild = null;
    }
    
    
    /*
        Dismiss expanded children
    */
    public final void dismiss(boolean up)
    {
        Widget open = openChild;
        onDismiss();
        // After closing, focus moves up or down as if the key had been pressed. If it stayed on
        // the same type 9 widget, that widget is opened again.
        if (up == true)
            passThrough(5);
        else
            passThrough(6);
        if (focused == open && open.getType() == 9)
            passThrough(7);
    }
    
    
    /*
        Collect children of a type, descending into nested panels
    */
    public final void collectByType(Vector out, int type)
    {
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            int numItems = row.items.size();
            for (int j = 0; j < numItems; j++)
            {
                Widget item = (Widget)row.items.elementAt(j);
                int itemType = item.getType();
                // Type 0 widgets are treated as ScrollPanels and searched, unless type 0 itself is
                // requested, in which case they are collected and not descended into.
                if (itemType == type)
                    out.addElement(item);
                else if (itemType == 0)
                    ((ScrollPanel)item).collectByType(out, type);
            }
        }
    }
    public final Widget findById(int id, boolean recursive)
    {
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)rows.elementAt(i);
            int numItems = row.items.size();
            for (int j = 0; j < numItems; j++)
            {
                Widget item = (Widget)row.items.elementAt(j);
                if (item.getId() == id)
                    return item;
                Widget found;
                // The search is depth-first in row order, and the first widget with the id wins.
                if (recursive && item.getType() == 0 && (found = ((ScrollPanel)item).findById(id, recursive)) != null)
                    return found;
            }
        }
        return null;
    }
    
    
    /*
        Focus control
    */
    protected final void setFocus(Widget focused, byte state)
    {
        // Refocusing the current widget does nothing, so it gets no repeated loseFocus and
        // gainFocus. An open child is closed before focus moves, and the old widget loses focus
        // before the new one gains it.
        if (focused == this.focused)
            return;
        if (this.openChild != null)
            onDismiss();
        if (this.focused != null)
            this.focused.loseFocus();
        this.focused = focused;
        if (this.focused != null)
            this.focused.gainFocus(state);
    }
    public boolean focusById(int id)
    {
        Widget item = findById(id, false);
        if (item == null)
            return false;
        // true means the id was found, even when the widget was not focused because it is not
        // attached.
        if (item.isAttached() == false)
            return true;
        setFocus(item, (byte)0);
        ensureFocusVisible();
        return true;
    }
    protected final void ensureFocusVisible()
    {
        if (focused == null)
            return;
        if (checkVisibility(focused) != 0)
        {
            // Scroll up if the focused widget is above the view, else down until it fits
            int childY = getChildY(focused);
            if (childY < 0)
            {
                // The widget's top is brought 2 px below the view top. For example, childY -10
                // scrolls by 12.
                scrollUp(2 - childY);
                return;
            }
            focused.getBaseline();
            int halfHeight = focused.getHalfHeight();
            int viewHeight = getViewHeight();
            // The widget is scrolled up until its half height ends 2 px inside the view. For
            // example, view 200, childY 190 and half height 16 scroll by 8.
            if (childY + halfHeight > viewHeight)
                scrollDown(childY + halfHeight - viewHeight + 2);
        }
    }
    
    
    /*
        Re-flow the rows from a child on, up to the next line break
    */
    public final void relayoutFrom(Widget child)
    {
        int savedAlignment = this.alignment;
        // This is only true when focus lies in a row strictly before the child's row. In every
        // other case focus is cleared while the rows are rebuilt, then restored below if the
        // widget is still in the panel.
        boolean focusAbove = false;                                             // True if the focused widget is in a row before the child
        int numRows = this.rows.size();
        int childRow = -1;
        int childIndex = 0;
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)this.rows.elementAt(i);
            if ((childIndex = row.items.indexOf(child)) >= 0)
            {
                childRow = i;
                // The child's group and alignment are copied into the building fields so that
                // addChild puts the re-added widgets back into the same group and justification.
                // They are reset after the re-add: group always to null, alignment to its saved
                // value.
                this.group = row.getParams();
                this.alignment = row.alignment;
                break;
            }
            if (this.focused != null && row.items.indexOf(this.focused) >= 0)
                focusAbove = true;
        }
        if (childRow < 0)
            return;
        Widget prevFocused = this.focused;
        if (focusAbove == false && this.focused != null)
            setFocus(null, (byte)0);
        // The height of an unclipped panel follows its content. It is remembered so that a change
        // after re-flowing can be pushed up to the parent.
        int oldHeight = 0;
        if (!clipped)
            oldHeight = getHeight();
        
        // Set aside the rows from the next line break on
        Vector items = new Vector();
        Vector tailRows = new Vector();
        // Rows from the first one after the child's row that carries lineBreak are set aside
        // untouched. Only the child's row and the wrapped rows before that break are re-flowed.
        for (int i = childRow + 1; i < numRows; i++)
        {
            ItemRow row = (ItemRow)this.rows.elementAt(i);
            if (!row.lineBreak)
                continue;
            for (int j = i; j < numRows; j++)
                tailRows.addElement((ItemRow)this.rows.elementAt(j));
            this.rows.setSize(i);
            break;
        }
        
        // Take out the child and everything after it
        for (int i = childRow; i < this.rows.size(); i++)
        {
            ItemRow row = (ItemRow)this.rows.elementAt(i);
            for (int j = childIndex; j < row.items.size(); j++)
                items.addElement((Widget)row.items.elementAt(j));
            if (childIndex == 0)
                row.items.removeAllElements();
            else
                row.items.setSize(childIndex);
            childIndex = 0;
        }
        // Drops the now empty rows after the child's row. The index stays at childRow + 1 because
        // each removal shifts the next row into that slot.
        int rowCount = this.rows.size();
        for (int i = childRow + 1; i < rowCount; i++)
            this.rows.removeElementAt(childRow + 1);
        
        // Add them again
        for (int i = 0; i < items.size(); i++)
        {
            Widget item = (Widget)items.elementAt(i);
            // Type 3 widgets with a non-null ItemGroup are not passed to addChild. The group's
            // attach call adds its members here, and the loop below skips every following entry
            // that is a GroupMember of the same ItemGroup. A type 3 widget with a null group falls
            // through to addChild.
            if (item.getType() == 3)
            {
                GroupWidget groupWidget = (GroupWidget)item;
                ItemGroup itemGroup = groupWidget.group;
                if (itemGroup != null)
                {
                    itemGroup.attach(this);
                    
                    // Skip the remaining members of the same group
                    Object next;
                    // The do-while always steps past the current item and then past each following
                    // member of the same group. The i-- cancels the for loop's increment, so the
                    // next pass starts at the first widget that is not a member.
                    do
                    {
                        i++;
                    } while (i < items.size() && (next = items.elementAt(i)) instanceof GroupMember && ((GroupMember)next).group == itemGroup);
                    i--;
                    continue;
                }
                addChild(item);
            }
            else
                addChild(item);
        }
        items.removeAllElements();
        for (int i = 0; i < tailRows.size(); i++)
            this.rows.addElement(tailRows.elementAt(i));
        this.group = null;
        this.alignment = savedAlignment;
        
        // Restore focus
        if (prevFocused != null)
        {
            if (findById(prevFocused.getId(), false) != prevFocused)
            {
                int newRowCount = this.rows.size();
                for (int i = 0; i < newRowCount; i++)
                {
                    ItemRow row = (ItemRow)this.rows.elementAt(i);
                    if (row.items.indexOf(prevFocused) >= 0)
                    {
                        setFocus(prevFocused, (byte)0);
                        ensureFocusVisible();
                        break;
                    }
                }
            }
            else
                focusById(prevFocused.getId());
        }
        
        // Let the parent re-flow if the unclipped height changed
        if (!clipped && oldHeight != getHeight() && parent != null)
            parent.relayoutFrom(this);
    }
    
    
    /*
        Replace or remove a child; a group member takes its whole group with it
    */
    public synchronized void replaceChild(Widget old, Widget replacement)
    {
        if (old == null)
            return;
        if (replacement != null)
            replacement.parent = this;
        int savedAlignment = this.alignment;
        int rowIndex = 0;
        // If old is not in the last row, indexOf leaves -1 here and nothing is changed.
        int itemIndex = 0;
        int numRows = this.rows.size();
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)this.rows.elementAt(i);
            if ((itemIndex = row.items.indexOf(old)) >= 0)
            {
                rowIndex = i;
                group = row.getParams();
                this.alignment = row.alignment;
                break;
            }
        }
        if (itemIndex < 0)
            return;
        // A group member takes all consecutive members of its ItemGroup with it, across rows. The
        // replacement, if any, goes where the first removed member stood.
        if (old instanceof GroupMember && ((GroupMember)old).group != null)
        {
            ItemGroup itemGroup = ((GroupMember)old).group;
            int startRow = rowIndex;
            int startIndex = itemIndex;
            
            // Remove consecutive members of the group
            boolean removing = true;
            while (removing)
            {
                if (rowIndex < numRows)
                {
                    ItemRow row = (ItemRow)this.rows.elementAt(rowIndex);
                    Widget item = (Widget)row.items.elementAt(itemIndex);
                    if (item instanceof GroupMember)
                    {
                        if (((GroupMember)item).group == itemGroup)
                            row.items.removeElementAt(itemIndex);
                        else
                            removing = false;
                    }
                    else
                        removing = false;
                    if (removing && itemIndex >= row.items.size())
                    {
                        itemIndex = 0;
                        rowIndex++;
                    }
                    continue;
                }
                removing = false;
            }
            
            // Drop emptied rows
            int i = startRow;
            // Rows emptied by the removal, and any other empty rows from startRow on, are dropped.
            while (i < this.rows.size())
            {
                ItemRow row = (ItemRow)this.rows.elementAt(i);
                if (row.items.size() == 0)
                {
                    this.rows.removeElementAt(i);
                    continue;
                }
                i++;
            }
            if (replacement == null)
            {
                // The re-flow starts from the widget that moved into the removed place, or from
                // the row's first widget when the group ended that row.
                if (startRow < this.rows.size())
                {
                    ItemRow row = (ItemRow)this.rows.elementAt(startRow);
                    if (startIndex < row.items.size())
                        relayoutFrom((Widget)row.items.elementAt(startIndex));
                    else
                        relayoutFrom((Widget)row.items.elementAt(0));
                }
            }
            else if (startRow >= this.rows.size())
                addChild(replacement);
            else
            {
                ItemRow row = (ItemRow)this.rows.elementAt(startRow);
                row.items.insertElementAt(replacement, startIndex);
                relayoutFrom(replacement);
            }
        }
        else
        {
            ItemRow row = (ItemRow)this.rows.elementAt(rowIndex);
            if (replacement == null)
            {
                row.items.removeElementAt(itemIndex);
                if (row.items.size() == 0)
                {
                    // Keep the removed row's line break on the next row
                    boolean lineBreak = row.lineBreak;
                    this.rows.removeElementAt(rowIndex);
                    if (rowIndex < this.rows.size())
                    {
                        ItemRow next = (ItemRow)this.rows.elementAt(rowIndex);
                        next.lineBreak = next.lineBreak || lineBreak;
                    }
                }
                else if (itemIndex < row.items.size())
                    relayoutFrom((Widget)row.items.elementAt(itemIndex));
                else
                    relayoutFrom((Widget)row.items.elementAt(0));
            }
            else
            {
                row.items.setElementAt(replacement, itemIndex);
                // A same-width replacement keeps the layout, so no re-flow is needed.
                if (old.getWidth2() != replacement.getWidth2())
                    relayoutFrom(replacement);
            }
        }
        scrollDown(0);
        if (focused == old)
            setFocus(replacement, (byte)0);
        ensureFocusVisible();
        // relayoutFrom has already cleared group. The restores here cover the paths that did not
        // re-flow.
        group = null;
        this.alignment = savedAlignment;
    }
    
    
    /*
        Replace a child (or the group it belongs to) with the widgets of a group
    */
    public synchronized void replaceWithGroup(Widget old, ItemGroup newGroup)
    {
        if (old == null)
            return;
        int savedAlignment = this.alignment;
        int rowIndex = 0;
        int itemIndex = 0;
        int numRows = this.rows.size();
        for (int i = 0; i < numRows; i++)
        {
            ItemRow row = (ItemRow)this.rows.elementAt(i);
            if ((itemIndex = row.items.indexOf(old)) >= 0)
            {
                rowIndex = i;
                group = row.getParams();
                this.alignment = row.alignment;
                break;
            }
        }
        if (itemIndex < 0)
            return;
        Vector tailRows = new Vector();                                         // Rows after the replaced content
        Vector rest = new Vector();                                             // Widgets following the replaced content in its row
        if (old instanceof GroupMember && ((GroupMember)old).group != null)
        {
            ItemGroup itemGroup = ((GroupMember)old).group;
            // Focus inside the old group is cleared before its members are removed.
            if (this.focused instanceof GroupMember && ((GroupMember)this.focused).group == itemGroup)
                setFocus(null, (byte)0);
            int startRow = rowIndex;
            int startIndex = itemIndex;
            
            // Remove consecutive members of the old group
            boolean removing = true;
            boolean rowEnded = false;                                           // True if the last removal emptied the rest of a row
            while (removing)
            {
                if (rowIndex >= numRows)
                {
                    removing = false;
                    continue;
                }
                ItemRow row = (ItemRow)this.rows.elementAt(rowIndex);
                if (row.items.size() == 0)
                {
                    // Reaching an empty row ends the removal and steps back to the last row that
                    // held members.
                    rowIndex--;
                    break;
                }
                Widget item = (Widget)row.items.elementAt(itemIndex);
                if (item instanceof GroupMember)
                {
                    if (((GroupMember)item).group == itemGroup)
                        row.items.removeElementAt(itemIndex);
                    else
                        removing = false;
                }
                else
                    removing = false;
                if (removing)
                {
                    if (itemIndex >= row.items.size())
                    {
                        itemIndex = 0;
                        rowIndex++;
                        rowEnded = true;
                        continue;
                    }
                    rowEnded = false;
                    continue;
                }
                // rowEnded means the last removal emptied the rest of a row and advanced rowIndex.
                // Stepping back leaves rowIndex on the last row touched.
                if (rowEnded)
                    rowIndex--;
            }
            int endRow = rowIndex;
            if (rowIndex == this.rows.size())
                endRow--;
            
            // Drop emptied rows; the first one stays unless the group stands alone
            boolean standalone = itemGroup.isStandalone();
            int firstRow = startRow;
            int firstIndex = startIndex;
            int i = firstRow;
            while (i <= endRow)
            {
                ItemRow row = (ItemRow)this.rows.elementAt(i);
                if (row.items.size() == 0)
                {
                    // The first emptied row is kept as the place where the new group starts,
                    // unless the group is standalone.
                    if (i == firstRow && !standalone)
                    {
                        i++;
                        continue;
                    }
                    this.rows.removeElementAt(i);
                    endRow--;
                    continue;
                }
                i++;
            }
            if (!standalone)
            {
                ItemRow row = (ItemRow)this.rows.elementAt(firstRow);
                int numItems = row.items.size();
                for (int j = firstIndex; j < numItems; j++)
                    rest.addElement(row.items.elementAt(j));
                row.items.setSize(firstIndex);
                ItemRow next;
                // With nothing left after the group on its first row, the next row is pulled into
                // rest. This happens when it is a wrapped row, or when it is a break row and the
                // removal did not end at a row end.
                if (rest.size() == 0 && firstRow + 1 < this.rows.size()
                        && (!(next = (ItemRow)this.rows.elementAt(firstRow + 1)).lineBreak || next.lineBreak && !rowEnded))
                {
                    int nextItems = next.items.size();
                    for (int j = 0; j < nextItems; j++)
                        rest.addElement(next.items.elementAt(j));
                    this.rows.removeElement(next);
                }
            }
            else
                firstRow--;
            int rowCount = this.rows.size();
            for (int j = firstRow + 1; j < rowCount; j++)
                tailRows.addElement(this.rows.elementAt(j));
            this.rows.setSize(firstRow + 1);
        }
        else
        {
            ItemRow row = (ItemRow)this.rows.elementAt(rowIndex);
            int numItems = row.items.size();
            for (int j = itemIndex + 1; j < numItems; j++)
                rest.addElement(row.items.elementAt(j));
            row.items.setSize(itemIndex);
            ItemRow next;
            if (rest.size() == 0 && rowIndex + 1 < this.rows.size() && !(next = (ItemRow)this.rows.elementAt(rowIndex + 1)).lineBreak)
            {
                int nextItems = next.items.size();
                for (int j = 0; j < nextItems; j++)
                    rest.addElement(next.items.elementAt(j));
                this.rows.removeElement(next);
            }
            int rowCount = this.rows.size();
            for (int j = rowIndex + 1; j < rowCount; j++)
                tailRows.addElement(this.rows.elementAt(j));
            ItemRow current = (ItemRow)this.rows.elementAt(rowIndex);
            // When the old widget was first in a wrapped row, that emptied row is dropped and the
            // new group continues the previous row.
            if (itemIndex == 0 && !current.lineBreak && rowIndex > 0)
                rowIndex--;
            this.rows.setSize(rowIndex + 1);
        }
        
        // Add the new group, then the widgets and rows set aside
        newGroup.attach(this);
        int lastRowIndex = this.rows.size() - 1;
        ItemRow lastRow = (ItemRow)this.rows.elementAt(lastRowIndex);
        // The set-aside widgets are appended to the new group's last row without width checks.
        // relayoutFrom(firstRest) wraps them afterwards.
        for (int j = 0; j < rest.size(); j++)
            lastRow.items.addElement(rest.elementAt(j));
        Widget firstRest = rest.size() > 0 ? (Widget)rest.elementAt(0) : null;
        for (int j = 0; j < tailRows.size(); j++)
            this.rows.addElement(tailRows.elementAt(j));
        rest.removeAllElements();
        tailRows.removeAllElements();
        if (firstRest != null)
            relayoutFrom(firstRest);
        scrollDown(0);
        ensureFocusVisible();
        group = null;
        this.alignment = savedAlignment;
    }
    
    
    /*
        First child in the panel, or null if empty
    */
    public final Widget getFirstChild()
    {
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
        {
            Vector items = ((ItemRow)rows.elementAt(i)).items;
            if (!items.isEmpty())
                return (Widget)items.firstElement();
        }
        return null;
    }
    public int getViewHeight()
    {
        return getHeight();
    }
    
    
    /*
        Pointer events: 1 press, 2 ignored, 3 release
    */
    public boolean handleKey(int key, int sysX, int sysY)
    {
        // Relay to open child
        if (openChild != null)
        {
            int[] x = new int[1];
            x[0] = 0;
            // An open child gets pointer events in its own coordinates, found from its position in
            // the row.
            int y = locateChild(openChild, x);
            return openChild.handleKey(key, sysX - x[0], sysY - y);
        }
        
        // Dismiss if out of range
        int height = getHeight();
        if ((sysY < 0 || sysY > height) ||
            (sysX < 0 || sysX > getWidth2()))
        {
            // A pointer outside this panel closes it in its ScrollPanel parent, but the event is
            // still processed here.
            if (parent instanceof ScrollPanel)
                ((ScrollPanel)parent).onDismiss();
        }

        if (key == 2)
            return false;
    
        // Find the element under the pointer
        Widget translated = null;
        int rowY = 0 - scrollOffset;
        int endY = height;
        int rowX = getInnerLeft();
        int groupWidth = getInnerWidth2();
        int numRows = rows.size();
        for (int i = 0; i < numRows; i++)
        {
            // If group is not checked, skip rows
            ItemRow row = (ItemRow)rows.elementAt(i);
            Object[] groupParams = row.getParams();
            if (groupParams != null && (Boolean)groupParams[4] == false)
            {
                while (i < numRows && ((ItemRow)rows.elementAt(i)).getParams() == groupParams)
                    ++i;
                --i;
                continue;
            }
        
            // Skip rows that aren't in view
            int rowHeight = row.getMaxHeight();
            if (rowY + rowHeight <= 0)
            {
                rowY += rowHeight;
                continue;
            }
            
            // Get group params
            int actualRowX = rowX + 0;
            int actualWidth = groupWidth;
            if (groupParams != null)
            {
                NinePatchImage borders = (NinePatchImage)groupParams[1];
                if ((Boolean)groupParams[2] == true)
                {
                    actualRowX -= rowX;
                    actualRowX += 1;
                    actualWidth = width;
                }
                if (borders != null)
                {
                    actualRowX += borders.getLeftWidth();
                    actualWidth -= borders.getLeftWidth() + borders.getRightWidth();
                }
            }
        
            // Align row
            int justification = row.alignment;
            if (justification == 1)
                actualRowX += actualWidth - row.getContentWidth();
            else if (justification == 2)
                actualRowX += (actualWidth - row.getContentWidth()) / 2;
            int numItems = row.items.size();
            for (int j = 0; j < numItems; j++)
            {
                Widget item = (Widget)row.items.elementAt(j);
                // The hit test mirrors paint's layout, with coordinates relative to the panel
                // instead of the screen.
                if (item.contains(sysX - actualRowX, sysY - (rowY + (rowHeight - item.getHeight()))) == true)
                {
                    translated = item;
                    break;
                }
                actualRowX += item.getWidth2();
            }
            if (translated != null)
                break;
            rowY += rowHeight;
            if (rowY > endY)   // Stop below the view
                break;
        }
        
        // On press, focus the element under the pointer
        if (key == 1)
        {
            // If a widget is clicked, select it now
            setFocus(translated, (byte)0);
            
            // If click relayed to a scrollpanel or scrollpane, open child
            if (translated instanceof ScrollPanel || translated instanceof ScrollPane)
                openChild = translated;
                
            // Relay the event to the opened child
            if (openChild != null)
            {
                if (openChild instanceof ScrollPanel || openChild.getType() == 9 || openChild instanceof ScrollPane)
                {
                    // Obtain x coordinate of child in row
                    int[] x = new int[1];
                    x[0] = 0;
                    int y = locateChild(openChild, x);
                    return openChild.handleKey(key, sysX - x[0], sysY - y);
                }
            }
        }
        // Releasing over the focused widget activates it
        else if (key == 3)
        {
            if (focused == translated && translated != null)
            {
                // A release over the already focused widget injects key 7, the code passThrough
                // treats as opening the focused child.
                Widget.display.injectKey(7);
                return true;
            }
        }
        return false;
    }
    
    
    /*
        Access elements
    */
    public final Vector getRows() { return rows; }
}
