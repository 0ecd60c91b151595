/*
 * A text label component. create picks CachedLabel or this plain kind from the static simpleRender
 * flag, which init (a drawing-speed test plus a pixel probe) or configure sets. A named label is
 * selectable and reports itself to its parent on activation. An unnamed label forwards
 * highlighting and activation along the children[0] chain. Highlighting sets bit 0x1000000 in
 * color, and paint reads that bit to fill a theme background.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public class LabelItem extends Component implements Dispatchable {

   /**
    * Shared by every label.
    */
   private static boolean simpleRender = false;
   protected Font font;
   protected String text;
   protected int color;
   private String name;
   /**
    * children[0] is followed to find a named label; the other children only take the highlight bit
    * from a named label.
    */
   private LabelItem[] children;


   protected LabelItem(final ItemText item, final Theme theme, final String text, final int color, final Font font) {
      super(item);
      this.text = text;
      // Masking to 24 bits starts the highlight bit cleared.
      this.color = color & 0xFFFFFF;
      this.font = font;
      this.theme = theme;
      // Measured once here. invoke updates the width when the text changes; the height never
      // changes.
      width = font.stringWidth(text);
      height = font.getHeight();
   }


   public static LabelItem create(final ItemText item, final Theme theme, final String text, final int color, final Font font) {
      // simpleRender is fixed by init or configure; labels made before that
      // call use the plain kind.
      return simpleRender
             ? (LabelItem)(new CachedLabel(item, theme, text, color, font))
             : new LabelItem(item, theme, text, color, font);
   }


   public final void setChildren(final LabelItem[] children) {
      this.children = children;
   }


   public void paint(final Graphics g, final int x, final int y, final byte state, final ClipRect clip) {
      if ((color & 0x1000000) != 0) {
         g.setColor(theme.getColor(11));
         g.fillRect(x, y, width, height);
      }

      g.setFont(font);
      // MIDP setColor ignores the high byte, so the highlight bit does not alter the text colour.
      g.setColor(color);
      // Anchoring at the bottom edge at y+height puts the text in the measured box.
      g.drawString(text, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
   }


   public final boolean isSelectable() {
      return name != null;
   }


   public final int handleKey(final int key) {
      return key;
   }


   public final void setName(final String name) {
      this.name = name;
   }


   public final String getUrl() {
      return name;
   }


   /**
    * Walks children[0] links to the first named label. It marks that label and its children from
    * index 1 on; the named label's children[0] is not marked. Example: unnamed A with child B
    * (named, children C, D, E) marks B, D and E. If the chain ends without a name, nothing is
    * marked.
    */
   public final void highlight() {
      LabelItem l = this;

      while (true) {
         if (l.name != null) {
            l.color |= 0x1000000;
            if (l.children != null) {
               for (int i = 1; i < l.children.length; i++) {
                  final LabelItem c = l.children[i];
                  c.color |= 0x1000000;
               }
            }

            return;
         }

         if (l.children == null) {
            return;
         }

         l = l.children[0];
      }
   }


   /**
    * Same walk as highlight, but it clears the highlight bit.
    */
   public final void unhighlight() {
      LabelItem l = this;

      while (true) {
         if (l.name != null) {
            l.color &= 0xfeffffff;
            if (l.children != null) {
               for (int i = 1; i < l.children.length; i++) {
                  final LabelItem c = l.children[i];
                  c.color &= 0xfeffffff;
               }
            }

            return;
         }

         if (l.children == null) {
            return;
         }

         l = l.children[0];
      }
   }


   public final boolean activate() {
      // An unnamed label passes the activation to its first child. Always returns false.
      if (name != null) {
         notifyParent(this);
      } else if (children != null) {
         notifyParent(children[0]);
      }

      return false;
   }


   public final int getType() {
      return 3;
   }


   public final int getLayer() {
      return 0;
   }


   public final int getHeight() {
      return height;
   }


   public String toString() {
      return super.toString();
   }


   protected final boolean hitTest(final int x, final int y) {
      // Edges count as inside. A label with neither a name nor children never hits.
      return !((name == null && children == null) || x < 0 || x > width || y < 0 || y > height);
   }


   /**
    * The id selects the operation. The text setter also recomputes the width. An unknown id throws
    * IllegalArgumentException.
    */
   public final Object invoke(final Context ctx, final String name, final int id, final Expression[] parms) {
      switch (id) {
         case -768728284: {
            final String t = parms[0].evaluate(ctx).toString();
            text = t;
            width = font.stringWidth(t);
            return null;
         }

         case 1589433776:
            return text;

         case 1984749436: {
            this.name = parms[0].evaluate(ctx).toString();
            return null;
         }

         default:
            throw new IllegalArgumentException();

      }

   }


   /**
    * Renders "1" through CachedLabel.render and scans its ARGB pixels. It returns true only if at
    * least one pixel is fully transparent and at least one visible pixel is neither pure black nor
    * pure white. The scan stops as soon as both are seen.
    */
   private static boolean detectAntialiasing() {
      final Font font = Font.getDefaultFont();
      final String text = "1";
      final Image img = CachedLabel.render(font.stringWidth(text), font.getHeight(), font, 0xFF, text);
      final int[] data = new int[img.getWidth() * img.getHeight()];
      img.getRGB(data, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      boolean single = false;
      boolean zero = false;
      for (int i = 0; i < data.length; ++i) {
         if ((data[i] & 0xFF000000) == 0) {
            zero = true;
         } else if ((data[i] & 0x00FFFFFF) == 0 || (data[i] & 0x00FFFFFF) == 0x00FFFFFF) {
            ;
         } else {
            single = true;
         }

         if (zero && single) {
            break;
         }
      }

      return single && zero;
   }


   /**
    * Without RGB support the plain kind is used. Otherwise a 20-character string is drawn 100
    * times. Only if that takes more than 150 ms does the pixel probe run, and its result becomes
    * simpleRender; for example 100 ms gives false without probing.
    */
   public static void init(final Graphics g) {
      if (UMidlet.isRgbSupported()) {
         boolean advanced = false;
         final String str = "12345678901234567890";
         g.setColor(0x00FFFFFF);
         g.setFont(Widget.font);
         final long t1 = System.currentTimeMillis();
         for (int i = 0; i < 100; ++i) {
            g.drawString(str, 0, 0, 0);
         }

         final long t2 = System.currentTimeMillis();
         if ((t2 - t1) > 150) {
            advanced = true;
         }

         if (advanced) {
            advanced = detectAntialiasing();
         }

         simpleRender = advanced;
      } else {
         simpleRender = false;
      }
   }


   /**
    * forceAnti false, or no RGB support, gives the plain kind. permanentAnti turns simpleRender on
    * without probing; otherwise the probe decides.
    */
   public static void configure(final boolean forceAnti, final boolean permanentAnti) {
      if (!forceAnti || !UMidlet.isRgbSupported()) {
         simpleRender = false;
      } else if (permanentAnti) {
         simpleRender = true;
      } else {
         simpleRender = detectAntialiasing();
      }
   }


   public static boolean isConfigured() {
      return simpleRender;
   }

}
