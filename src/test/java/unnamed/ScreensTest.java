package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.awaitScreen;
import static unnamed.Emulator.canvas;
import static unnamed.Emulator.in;
import static unnamed.Emulator.out;
import static unnamed.Emulator.press;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Screens, soft-key menus, dialogs and timed overlays, on a GameCanvas connected to a server
 * played by the test over loopback.
 */
public class ScreensTest {

  @BeforeClass
  public static void connect() throws Exception {
    Emulator.connect();
  }

  @AfterClass
  public static void close() throws IOException {
    Emulator.close();
  }

  @Test
  public void keysMoveTheFocusAndScroll() {
    ClockedMenuPanel screen = new ClockedMenuPanel(Theme.defaultTheme, 100, 120, (byte) 0, false);
    for (int i = 1; i <= 12; i++) {
      LabeledTextItem button = new LabeledTextItem(Theme.defaultTheme, "Item " + i, 60, 60);
      button.setId((short) i);
      screen.add(button);
      screen.add(null);
    }
    screen.layout();
    screen.refresh();
    assertEquals(1, screen.getFocusedEntry().getId());

    int id = 1;
    for (int n = 0; n < 100 && id < 12; n++) {
      screen.handleKey(6);
      int next = screen.getFocusedEntry().getId();
      assertTrue(next == id || next == id + 1);
      id = next;
    }
    assertEquals(12, id);
    assertTrue(screen.getScrollOffset() > 0);

    for (int n = 0; n < 100; n++) {
      screen.handleKey(5);
    }
    assertEquals(1, screen.getFocusedEntry().getId());
    assertEquals(0, screen.getScrollOffset());
  }

  @Test
  public void aSubmenuCommandReachesTheServerWithItsIdAndKeys() throws Exception {
    out.writeByte(2);                // screen 3: a checkbox (widget 7) and the left menu
    out.writeShort(3);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(2);
    out.writeByte(2);                // checkbox
    out.writeShort(7);
    out.writeShort(-1);
    out.writeUTF("Check");
    out.writeByte(1);
    out.writeByte(0);
    out.writeByte(11);               // menu: theme, left, no digits, title, 2 commands
    out.writeShort(-1);
    out.writeByte(1);
    out.writeByte(0);
    out.writeUTF("Menu");
    out.writeByte(2);
    writeCommand(5, "Go", 0);
    writeCommand(6, "More", 1);
    writeCommand(8, "Deep", 0);      // the sub-command of More
    out.writeByte(1);                // show screen 3
    out.writeShort(3);
    out.flush();
    ClockedMenuPanel screen = awaitScreen(3);

    synchronized (screen) {
      screen.handleKey(1);           // the left soft key opens the menu
      assertTrue(screen.canMoveFocus());
      screen.handleKey(6);           // More
      screen.handleKey(4);           // its submenu
      screen.handleKey(7);           // Deep
      assertFalse(screen.canMoveFocus());
    }
    assertEquals(114, in.readByte());
    assertEquals(3, in.readShort());
    assertEquals(8, in.readShort());
    assertEquals(1, in.readShort());
    assertEquals(7, in.readShort());
    assertEquals(2, in.readByte());
    assertEquals(1, in.readByte());
  }

  @Test
  public void aTapPicksTheMenuRowDrawnUnderIt() throws Exception {
    hardwareKeys("1");               // with keys and a pointer the bar is half as high again
    try {
      Metrics menu = new Metrics(Theme.defaultTheme, "Menu", 2, 1);
      menu.add(new Command(1, "Go", null, null));
      menu.add(new Command(2, "Stop", null, null));
      Metrics open = menu.getSubItem();
      int bottom = lowestSelectedRow(open);
      assertTrue(bottom > 0);
      open.handlePointer(1, 10, bottom); // on the selected row's last pixel row: it stays selected
      assertEquals(bottom, lowestSelectedRow(open));
    } finally {
      hardwareKeys("0");
    }
  }

  /** Setting 6 (27), then a size change, which measures the bar again. */
  private static void hardwareKeys(String on) throws IOException {
    out.writeByte(27);
    out.writeByte(1);
    out.writeByte(6);
    out.writeUTF(on);
    out.writeByte(46);
    out.writeUTF("keys");
    out.flush();
    assertEquals(123, in.readByte());
    assertEquals("keys", in.readUTF());
    canvas.setFullScreenMode(true);
  }

  /** The lowest y, in the menu's column 10, of the selected row's colour. */
  private static int lowestSelectedRow(Metrics menu) {
    Image image = background();
    menu.paint(image.getGraphics());
    int h = image.getHeight();
    int[] column = new int[h];
    image.getRGB(column, 0, 1, 10, 0, 1, h);
    for (int y = h - 1; y >= 0; y--) {
      if ((column[y] & 0xffffff) == Theme.defaultTheme.getColor(4)) {
        return y;
      }
    }
    return -1;
  }

  @Test
  public void aDialogOptionReachesItsCallback() throws Exception {
    out.writeByte(9);                // input on
    out.writeByte(14);               // dialog: callback 33, two options
    out.writeShort(33);
    out.writeShort(-1);
    out.writeUTF("Sure?");
    out.writeByte(2);
    out.writeByte(1);
    out.writeUTF("Yes");
    out.writeByte(2);
    out.writeUTF("No");
    out.flush();
    Thread.sleep(500);
    press(-2);                       // down to No
    press(-5);                       // fire
    assertEquals(115, in.readByte());
    assertEquals(33, in.readShort());
    assertEquals(2, in.readByte());
  }

  @Test
  public void aTimedOverlayDisappearsAfterItsTime() throws Exception {
    TimedOverlay.add(new TimedOverlay("toast", Theme.defaultTheme, 0, (byte) 50, (byte) 50, 1, false, "Hello"));
    assertTrue(paintsSomething());
    Thread.sleep(1100);
    TimedOverlay.update();           // the canvas's loop calls it too
    assertFalse(paintsSomething());
  }

  /** An image of the canvas's size in the colour 0x123456. */
  private static Image background() {
    Image image = Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight());
    Graphics g = image.getGraphics();
    g.setColor(0x123456);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    return image;
  }

  private static boolean paintsSomething() {
    Image image = background();
    int w = image.getWidth();
    int h = image.getHeight();
    TimedOverlay.paintAll(image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xffffff) != 0x123456) {
        return true;
      }
    }
    return false;
  }

  private static void writeCommand(int id, String name, int subCommands) throws IOException {
    out.writeShort(id);
    out.writeUTF(name);
    out.writeByte(0);                // type 0: a screen command
    out.writeByte(0);
    out.writeShort(1);               // keys: widget 7
    out.writeShort(7);
    out.writeByte(subCommands);
  }
}
