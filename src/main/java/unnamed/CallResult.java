/*
 * Records one drawing operation as a type byte plus boxed Integer arguments, and replays it on a
 * Graphics context. drawAt shifts only the start coordinates by the given offsets, and draw
 * replays at offset zero. For example, a filled rect with arguments (10, 20, 30, 40) drawn at
 * offset (5, 5) covers 15,25 to 45,65.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CallResult {

   /** Drawing operation (1 line, 2 color, 3 rect, 4 filled rect, 5 arc, 6 filled arc) */
   private byte type;
   /** The arguments */
   private Object[] args;

   public CallResult(byte type, Object[] args) {
      this.type = type;
      this.args = args;
   }

   public final void draw(Graphics g) {
      drawAt(g, 0, 0);
   }

   public final void drawAt(Graphics g, int xoffs, int yoffs) {
      switch(type) {
         case 1:
            // Both endpoints of the line are shifted, since all four arguments here are
            // coordinates.
            g.drawLine(
               ((Integer) args[0]).intValue() + xoffs, ((Integer) args[1]).intValue() + yoffs,
               ((Integer) args[2]).intValue() + xoffs, ((Integer) args[3]).intValue() + yoffs
            );
            break;
         case 2:
            // A single argument is a packed RGB value; otherwise three separate red, green and
            // blue components are read.
            if(args.length == 1) {
               g.setColor(((Integer) args[0]).intValue());
            } else {
               g.setColor(
                  ((Integer) args[0]).intValue(),
                  ((Integer) args[1]).intValue(),
                  ((Integer) args[2]).intValue()
               );
            }
            break;
         case 3:
            // Only x and y take the offset, because width and height are sizes, not positions.
            g.drawRect(
               ((Integer) args[0]).intValue() + xoffs, ((Integer) args[1]).intValue() + yoffs,
               (Integer) args[2], (Integer) args[3]
            );
            break;
         case 4:
            g.fillRect(
               ((Integer) args[0]).intValue() + xoffs, ((Integer) args[1]).intValue() + yoffs,
               (Integer) args[2], (Integer) args[3]
            );
            break;
         case 5:
            // Arguments 4 and 5 are the start and arc angles, passed on without offset. A type
            // outside 1 to 6 draws nothing.
            g.drawArc(
               ((Integer) args[0]).intValue() + xoffs, ((Integer) args[1]).intValue() + yoffs,
               (Integer) args[2], (Integer) args[3], (Integer) args[4], (Integer) args[5]
            );
            break;
         case 6:
            g.fillArc(
               ((Integer) args[0]).intValue() + xoffs, ((Integer) args[1]).intValue() + yoffs,
               (Integer) args[2], (Integer) args[3], (Integer) args[4], (Integer) args[5]
            );
            break;
      }
   }

}
