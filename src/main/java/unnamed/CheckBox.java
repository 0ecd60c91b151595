/*
 * Draws a labelled box that activate toggles. The constructor fits the label between the given
 * widths less a fixed column for the box, wraps it in a LabelView, and takes the height from the
 * taller of label and box. paint draws an optional focus fill, the label to the right of the box,
 * and the box itself through drawCheck, which subclasses may override. onChildChanged and setWidth
 * recompute the size when the label reflows or the width must shrink.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A checkbox with a text label. Activating it toggles its state.
 */
public class CheckBox extends Widget {
    
    /**
     * Side of the box in pixels. padding is computed from it once, when the class loads, so a
     * later change to boxSize does not move the label.
     */
    static int boxSize = 15;
    static int padding = boxSize + 3;

    private LabelView contentView;
    private boolean notifyOnToggle;
    protected boolean checked;
    
    /**
     * Creates a new instance with the specified properties.
     * 
     * @param skin The theme to fetch the presentational properties of this 
     * instance from.
     * @param content The textual content of this instance.
     * @param checkedInitially The initial state of the checkbox.
     * @param isInteractive Whether toggling the checkbox notifies of the change.
     * @param minWidth The minimum width of this instance.
     * @param maxWidth The maximum width of this instance.
     */
    public CheckBox(Theme skin, String content, boolean checkedInitially, 
            boolean isInteractive, int minWidth, int maxWidth) {
        theme = skin;
        checked =  checkedInitially;
        notifyOnToggle = isInteractive;
        ItemText itemContent = new ItemText(0, content, skin);
        int nw = itemContent.getTotalWidth();
        // cwidth is the box column plus a 1-pixel margin on each side, 20 in all. Example: with
        // minWidth 100 and a 50-wide label, the label gets 80 and the checkbox ends up 100 wide;
        // with maxWidth 200 and a 300-wide label, the label gets 180.
        int cwidth = padding + 2;
        if (minWidth - cwidth > nw) {
            width = minWidth - cwidth;
        } else if (maxWidth - cwidth < nw) {
            width = maxWidth - cwidth;
        } else {
            width = nw;
        }
        contentView = new LabelView(skin, width, (byte) 0);
        itemContent.attachTo(contentView);
        contentView.setParent(this);
        // The height adds a 1-pixel margin above and below.
        height = Math.max(contentView.getHeight(), boxSize) + 2;
        width += cwidth;
    }
    
    /**
     * Three nested rectangles in colours 1 to 3, or 5 to 7 when position is non-zero, frame a fill
     * in colour 4. Theme colour 30 picks the mark: 0 draws a cross from offset lines in two
     * colours, and any other value draws a filled square. With boxSize 15, size ends at 5 for the
     * square, which is drawn at x+5.
     */
    protected void drawCheck(Graphics g, int x, int y, byte position) {
        boolean selected = position != 0;
        int inner3 = selected ? theme.getColor(5) 
                : theme.getColor(1);
        int inner2 = selected ? theme.getColor(6) 
                : theme.getColor(2);
        int inner1 = selected ? theme.getColor(7) 
                : theme.getColor(3);
        g.setColor(inner3);
        g.drawRect(x, y, boxSize - 1, boxSize - 1);
        g.setColor(inner2);
        g.drawRect(x + 1, y + 1, boxSize - 2 - 1, boxSize - 2 - 1);
        g.setColor(inner1);
        g.drawRect(x + 2, y + 2, boxSize - 4 - 1, boxSize - 4 - 1);
        g.setColor(theme.getColor(4));
        g.fillRect(x + 3, y + 3, boxSize - 6, boxSize - 6);
        if (checked) {
            int markStyle = theme.getColor(30);
            int size = Math.min(boxSize - 4 - 3, boxSize * 6 / 10);
            size--;
            if (markStyle == 0) {
                // Draw a cross mark
                x++;
                y++;
                x += 2;
                y += 1;
                g.setColor(inner3);
                g.drawLine(x + 4, y + 4, x + size, y + size);
                g.drawLine(x + 4, y + size, x + size, y + 4);
                size++;
                y--;
                x -= 3;
                g.setColor(inner2);
                g.drawLine(x + 4, y + 4, x + size, y + size);
                g.drawLine(x + 4, y + size, x + size, y + 4);
                x++;
                g.drawLine(x + 4, y + 4, x + size, y + size);
                g.drawLine(x + 4, y + size, x + size, y + 4);
                x++;
                g.drawLine(x + 4, y + size, x + size, y + 4);
            } else {
                size -= 2;
                g.setColor(inner2);
                g.fillRect(x + 5, y + 5, size, size);
            }
        }
    }
    
    public final void paint(Graphics g, int xOffset, int yOffset, 
            byte position, ClipRect clip) {
        boolean focused = position != 0;
        int contentWidth = width - 2;
        int contentHeight = height - 2;        
        // Skips the 1-pixel margin counted into width and height.
        xOffset++;
        yOffset++;
        if (focused) {
            int bg = theme.getColor(8);
            if (bg >= 0) {
                g.setColor(bg);
                g.fillRect(xOffset, yOffset, contentWidth, contentHeight);
            }
        }
        contentView.paint(g, xOffset + padding, 
                yOffset + (contentHeight - contentView.getHeight()) / 2, 
                (byte) 0, clip);
        drawCheck(g, xOffset, yOffset + (contentHeight - boxSize) / 2, position);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int handleKey(int keyCode) {
        return keyCode;
    }
    
    public int getType() {
        return 6;
    }

    /**
     * Gets the state of this checkbox.
     * @return Whether the checkbox is checked or not.
     */
    public final boolean isChecked() {
        return checked;
    }
    
    /**
     * Toggles the state of this checkbox.
     * @return Always false.
     */
    public boolean activate() {
        checked = !checked;
        if (notifyOnToggle) {
            notifyParent(this);
        }
        return false;
    }

    protected final void onChildChanged(Widget source, boolean growsVertically, 
            boolean changesLayout) {
        if (source == contentView) {
            height = Math.max(contentView.getHeight(), boxSize) + 2;
            updateLayout(false, true);
        }
    }

    /**
     * Only shrinks: it returns when the checkbox is already narrow enough or when maxWidth cannot
     * hold the box column. Otherwise the label is reflowed to the remaining width, and both
     * dimensions are rebuilt from it with the same box column and margins.
     */
    public final void setWidth(int maxWidth) {
        if (width <= maxWidth) {
            return;
        }
        int cwidth = width - contentView.getWidth();
        int cheight = height - contentView.getHeight();
        if (maxWidth - cwidth < 0) {
            return;
        }
        contentView = LabelView.resize(contentView, maxWidth - cwidth, (byte) 0);
        width = contentView.getWidth() + cwidth;
        height = contentView.getHeight() + cheight;
    }
    
    /**
     * The label's preferred width plus the box column, measured from the current size.
     */
    public final int getPreferredWidth() {
        int cwidth = width - contentView.getWidth();
        return contentView.getPreferredWidth() + cwidth;
    }
    
    protected final boolean hitTest(int x, int y) {
        return contains(x, y);
    }
}
