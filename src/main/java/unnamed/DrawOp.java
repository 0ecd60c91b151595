/*
 * Holds one drawing command as a kind code and its Integer arguments, and replays it on a MIDP
 * Graphics. draw replays at the origin. drawAt adds offsetX and offsetY only to x and y positions,
 * never to widths, heights, angles or colors. For example, kind 3 with {10, 20, 5, 5} drawn at
 * offset (100, 50) outlines a 5 by 5 rectangle at (110, 70).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawOp {
    // 1 line, 2 color, 3 rectangle, 4 filled rectangle, 5 arc, 6 filled arc
    private byte kind;
    /**
     * Argument counts by kind: 4 for the line and both rectangles, 6 for both arcs, and 1 or 3 for
     * color.
     */
    private Object[] args;

    public DrawOp(byte kind, Object[] args) {
        this.kind = kind;
        this.args = args;
    }

    public final void draw(Graphics graphics) {
        this.drawAt(graphics, 0, 0);
    }

    public final void drawAt(Graphics graphics, int offsetX, int offsetY) {
        switch(this.kind) {
        case 1:
            graphics.drawLine(offsetX + ((Integer)this.args[0]).intValue(), offsetY + ((Integer)this.args[1]).intValue(), offsetX + ((Integer)this.args[2]).intValue(), offsetY + ((Integer)this.args[3]).intValue());
            return;
        case 2:
            // One argument is a packed RGB value; three are separate red, green and blue
            // components.
            if(this.args.length == 1) {
                graphics.setColor(((Integer)this.args[0]).intValue());
                return;
            }

            graphics.setColor(((Integer)this.args[0]).intValue(), ((Integer)this.args[1]).intValue(), ((Integer)this.args[2]).intValue());
            return;
        case 3:
            graphics.drawRect(offsetX + ((Integer)this.args[0]).intValue(), offsetY + ((Integer)this.args[1]).intValue(), ((Integer)this.args[2]).intValue(), ((Integer)this.args[3]).intValue());
            return;
        case 4:
            graphics.fillRect(offsetX + ((Integer)this.args[0]).intValue(), offsetY + ((Integer)this.args[1]).intValue(), ((Integer)this.args[2]).intValue(), ((Integer)this.args[3]).intValue());
            return;
        case 5:
            // Arguments 4 and 5 are the start angle and arc angle in degrees, as Graphics.drawArc
            // takes them.
            graphics.drawArc(offsetX + ((Integer)this.args[0]).intValue(), offsetY + ((Integer)this.args[1]).intValue(), ((Integer)this.args[2]).intValue(), ((Integer)this.args[3]).intValue(), ((Integer)this.args[4]).intValue(), ((Integer)this.args[5]).intValue());
            return;
        case 6:
            graphics.fillArc(offsetX + ((Integer)this.args[0]).intValue(), offsetY + ((Integer)this.args[1]).intValue(), ((Integer)this.args[2]).intValue(), ((Integer)this.args[3]).intValue(), ((Integer)this.args[4]).intValue(), ((Integer)this.args[5]).intValue());
        // Any other kind draws nothing.
        default:
        }
    }
}
