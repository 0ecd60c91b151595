package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A label whose text is drawn once into an image with a transparent background and then painted
 * as that image. LabelItem.create makes these when drawing text is slow (see LabelItem.init).
 */
final class CachedLabel extends LabelItem {

   private Image image;
   private String imageText;


   CachedLabel(final ItemText item, final Theme theme, final String text, final int color, final Font font) {
      super(item, theme, text, color, font);
   }


   public final void paint(final Graphics g, final int x, final int y, final byte state, final ClipRect clip) {
      if ((color & 0x1000000) != 0) {
         g.setColor(theme.getColor(11));
         g.fillRect(x, y, width, height);
      }

      // a script can set another text, which is rendered anew
      if (image == null || imageText != text) {
         image = render(font.stringWidth(text), height, font, color, text);
         imageText = text;
      }

      g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
   }


   /**
    * Draws text in color on a key background, then makes the key pixels transparent.
    */
   static Image render(int w, int h, final Font font, final int color, final String text) {
      w = Math.max(w, 1);
      h = Math.max(h, 1);
      final int key = (color & 0xFFFFFF) == 0 ? 0xFFFFFF : 0;
      final Image img = Image.createImage(w, h);
      final Graphics g = img.getGraphics();
      g.setColor(key);
      g.fillRect(0, 0, w, h);
      g.setFont(font);
      g.setColor(color);
      g.drawString(text, 0, h, Graphics.LEFT | Graphics.BOTTOM);
      final int[] data = new int[w * h];
      img.getRGB(data, 0, w, 0, 0, w, h);
      for (int i = 0; i < data.length; ++i) {
         data[i] = (data[i] & 0xFFFFFF) == key ? 0 : data[i] | 0xFF000000;
      }

      return Image.createRGBImage(data, w, h, true);
   }
}
