/*
 * A widget that wraps one FrameContainer of its own size. paint draws the frame, and an exception
 * thrown while painting is dropped. invoke maps numeric ids from scripts onto frame operations.
 * Pointer events go to the frame with the panel's script, and a press outside the widget clears
 * the panel focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class MainPanel extends Widget implements Dispatchable {

   private FrameContainer frame;

   public MainPanel(final int width, final int height) {
      super(width, height);
      // The sizes are narrowed to short, so values above 32767 wrap.
      frame = new FrameContainer("mainFrame", 0, 0, (short)width, (short)height);
   }

   public final void paint(final Graphics g, final int x, final int y, final byte state, final ClipRect clip) {
      final ClipRect inner = clip.intersect(x, y, width, height);
      inner.applyClip(g);
      try {
         frame.paint(g, x, y, clip);
      } catch (final Exception e) {
         // errors while painting the frame are ignored
      }

      clip.applyClip(g);
      ClipRect.recycle(inner);
   }


   private void sendFrameEvent(final int type, final int x, final int y) {
      // x and y are passed twice, as both position pairs.
      frame.handleEvent(getPanel().getScript(), type, x, y, x, y);
   }


   public final int getType() {
      return 18;
   }


   /**
    * An unknown id throws IllegalArgumentException. An argument cast to Integer or Element throws
    * ClassCastException if the argument evaluates to another type.
    */
   public final Object invoke(final Context ctx, final String name, final int id, final Expression[] parms) {
      switch (id) {
         case -1331417355:
            return UMidlet.toInteger(frame.getX());

         case -1331417354:
            return UMidlet.toInteger(frame.getY());

         case -1126567952:
            return null;

         case -934610812:
            // The argument must evaluate to a Element, or the cast throws ClassCastException.
            frame.removeChild((Element)parms[0].evaluate(ctx));
            return null;

         case -283783042:
            return frame;

         case 96417:
            frame.addChild((Element)parms[0].evaluate(ctx));
            return null;

         case 102230: {
            Element c;
            // Returns Undefined.VALUE rather than null when no child matches, so a script can
            // tell "not found" apart from a null result.
            if ((c = frame.findChild(parms[0].evaluate(ctx))) != null) {
               return c;
            }

            return Undefined.VALUE;
         }

         case 113762:
            // The second argument is the insert position given to addChild.
            frame.addChild((Element)parms[0].evaluate(ctx), ((Integer)parms[1].evaluate(ctx)).intValue());
            return null;

         case 474985501:
            return UMidlet.toInteger(getHeight());

         case 605387881:
            // shortValue keeps the low 16 bits: 70000 becomes 4464.
            frame.setOffsetX(((Integer)parms[0].evaluate(ctx)).shortValue());
            return null;

         case 605387882:
            frame.setOffsetY(((Integer)parms[0].evaluate(ctx)).shortValue());
            return null;

         case 1282345597:
            frame.removeAll();
            return null;

         case 1926297099:
            sendFrameEvent(((Integer)parms[0].evaluate(ctx)).intValue(), ((Integer)parms[1].evaluate(ctx)).intValue(), ((Integer)parms[2].evaluate(ctx)).intValue());
            return null;

         case 1968952336:
            return UMidlet.toInteger(getWidth());

         default:
            throw new IllegalArgumentException();

      }

   }


   public final int handleKey(final int key) {
      // The pressed state ends first, so the screen handles the key itself.
      getPanel().releasePressed();
      return getPanel().handleKey(key);
   }


   public final boolean handlePointer(final int type, final int x, final int y) {
      sendFrameEvent(type, x, y);
      // Type 2 never clears focus, and focus is cleared only while the panel has a parent. The
      // method returns true in every case.
      if (type != 2 && !hitTest(x, y) && parent != null) {
         getPanel().setFocus(null);
      }

      return true;
   }


   /**
    * Edges count as inside.
    */
   protected final boolean hitTest(final int x, final int y) {
      return x >= 0 && x <= width && y >= 0 && y <= height;
   }

}
