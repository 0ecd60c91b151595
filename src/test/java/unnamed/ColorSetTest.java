/*
 * Builds a nine-part frame from a 3 x 3 PNG holding one coloured pixel per part, stores it in the
 * display's image store, and checks that drawing the frame around a 10 x 8 box in a white 12 x 10
 * image puts each corner once, stretches each edge along its side, fills the centre and leaves the
 * pixels outside untouched. It needs the emulator started first, because the Image and Graphics
 * used for drawing come from it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ColorSetTest {

  // one pixel per part: 0 TL, 1 T, 2 TR, 3 R, 4 BR, 5 B, 6 BL, 7 L, 8 centre
  private static final int[] COLOR = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x800000, 0x008000, 0x000080};
  /**
   * Source pixel of each part, indexed like COLOR: part i sits at (AT[i][0], AT[i][1]) in the 3 x
   * 3 image, so each part is one pixel with its own colour.
   */
  private static final int[][] AT = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}, {1, 1}};

  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  @Test
  public void frameDrawnAroundABoxPaintsItsCornersAndEdges() throws Exception {
    // RGB without alpha, so the colours read back below can be compared after masking.
    BufferedImage parts = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 9; i++) {
      parts.setRGB(AT[i][0], AT[i][1], COLOR[i]);
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(parts, "png", png);
    // The image is stored in the store set as the widget image cache under the key the frame is
    // created from.
    Widget.imageCache = Display.getInstance();
    Widget.imageCache.store("nine", png.toByteArray(), false, false);

    ColorSet.reset();
    ColorSet frame = ColorSet.create(5, "nine");
    for (int i = 0; i < 9; i++) {
      // Each part is the 1 x 1 rectangle at its source pixel, which is why every border is one
      // pixel wide.
      frame.setPart(i, AT[i][0], AT[i][1], 1, 1);
    }
    Image target = Image.createImage(12, 10);
    Graphics g = target.getGraphics();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 12, 10);
    // The box spans x 1 to 10 and y 1 to 8: corners land at (1,1), (10,1), (10,8) and (1,8), the
    // edges fill the pixels between them, and row 0, column 11 and row 9 stay white.
    ColorSet.get(5).draw(g, 1, 1, 10, 8);
    int[] px = new int[12 * 10];
    target.getRGB(px, 0, 12, 0, 0, 12, 10);

    assertEquals(0xFFFFFF, at(px, 0, 0));
    assertEquals(0xFFFFFF, at(px, 11, 9));
    assertEquals(COLOR[0], at(px, 1, 1));
    assertEquals(COLOR[2], at(px, 10, 1));
    assertEquals(COLOR[4], at(px, 10, 8));
    assertEquals(COLOR[6], at(px, 1, 8));
    for (int x = 2; x <= 9; x++) {
      assertEquals("top " + x, COLOR[1], at(px, x, 1));
      assertEquals("bottom " + x, COLOR[5], at(px, x, 8));
      assertEquals("centre " + x, COLOR[8], at(px, x, 4));
    }
    for (int y = 2; y <= 7; y++) {
      assertEquals("left " + y, COLOR[7], at(px, 1, y));
      assertEquals("right " + y, COLOR[3], at(px, 10, y));
    }
    assertEquals(1, frame.getBorderLeft());
    assertEquals(1, frame.getBorderBottom());
  }

  private static int at(int[] px, int x, int y) {
    // Index by the image's width of 12, masking off alpha so only RGB is compared.
    return px[y * 12 + x] & 0xFFFFFF;
  }
}
