/*
 * Replays one recorded drawing operation onto a Graphics: a byte opcode chooses the primitive and
 * an array of boxed Integer arguments supplies its values. paint is paintAt with a zero offset, so
 * one stored command can be drawn at its own coordinates or shifted anywhere.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawCommand
{
    public DrawCommand(byte opcode, Object args[])
    {
        this.opcode = opcode;
        this.args = args;
    }

    public final void paint(Graphics g)
    {
        paintAt(g, 0, 0);
    }

    public final void paintAt(Graphics g, int dx, int dy)
    {
        // Only positions take the offset; rectangle and arc sizes and arc angles stay as stored.
        // For example, line (0,0,10,10) at dx=5, dy=2 runs from (5,2) to (15,12). Any opcode other
        // than 1 to 6 draws nothing.
        switch(opcode)
        {
        case 3:
            g.drawRect(((Integer)args[0]).intValue() + dx, ((Integer)args[1]).intValue() + dy, ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue());
            return;

        case 4:
            g.fillRect(((Integer)args[0]).intValue() + dx, ((Integer)args[1]).intValue() + dy, ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue());
            return;

        case 1:
            g.drawLine(((Integer)args[0]).intValue() + dx, ((Integer)args[1]).intValue() + dy, ((Integer)args[2]).intValue() + dx, ((Integer)args[3]).intValue() + dy);
            return;

        case 2:
            // One argument is read as a packed RGB value, otherwise the first three as red, green
            // and blue.
            if(args.length == 1)
                g.setColor(((Integer)args[0]).intValue());
            else
                g.setColor(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
            return;

        case 5:
            g.drawArc(((Integer)args[0]).intValue() + dx, ((Integer)args[1]).intValue() + dy, ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue(), ((Integer)args[5]).intValue());
            return;

        case 6:
            g.fillArc(((Integer)args[0]).intValue() + dx, ((Integer)args[1]).intValue() + dy, ((Integer)args[2]).intValue(), ((Integer)args[3]).intValue(), ((Integer)args[4]).intValue(), ((Integer)args[5]).intValue());
            return;
        }
    }

    private byte opcode;
    private Object args[];
}
