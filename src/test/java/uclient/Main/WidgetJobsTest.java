/*
 * One MIDlet serves three ordered tests, and start() keeps its canvas, so field() and
 * waitForScreen read that object directly. Tests send PNG images built by png(), then screen
 * commands through send(). They judge the result by counting exact colours in screen() grabs, by
 * reading canvas and widget fields through reflection, and by replies such as 106 and 123.
 * waitForScreen adds 300 ms after the switch, so a grab sees the finished screen.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ClockedMenuPanel;

/** Themes, frames and settings; tables, grids and other widgets; timed overlays; through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetJobsTest {
  static MidletHarness h;
  static GameCanvas canvas;

  @BeforeClass
  public static void start() throws Exception {
    h = new MidletHarness();
    h.accept();
    canvas = (GameCanvas)MidletHarness.display().getCurrent();
  }

  @Test
  public void a_styleSheetsFramesAndSettings() throws Exception {
    // The int is the length of the PNG bytes written straight after, outside bytes().
    send(3, "f.png", 'b', 1, 0, 'i', png(9, 9, 0xC00000, 0x00C000, 3).length); // 3: store the frame image
    h.out.write(png(9, 9, 0xC00000, 0x00C000, 3));
    // Every number after f.png is sent as a short, because 's' is set before them and stays set
    // until 'b'.
    send(21, 's', 1, "f.png", 0, 0, 3, 3, 3, 0, 3, 3, 6, 0, 3, 3, 6, 3, 3, 3, 6, 6, 3, 3, // 21: frame 1
        3, 6, 3, 3, 0, 6, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3,
        'b', 22, 's', 1, -1, 1, 9, 'i', 0x102030, // 22: sheet 1, background colour
        'b', 22, 's', 2, 1, 1, 25, 'i', 1, // sheet 2 inherits 1, frame 1 around texts
        'b', 27, 3, 2, "1", 7, "2", 9, "1", // 27: fast mode, zoom 2, skip animation
        2, 's', 1, 2, 'b', 0, 0, 0, 's', 1, 'b', 7, 's', 10, -1, "Framed", 'b', 1, 's', 1,
        'b', 2, 's', 2, -1, 'b', 0, 0, 0, 's', 1, button(11, "Default")); // screen 2 in /c.dat's theme
    waitForScreen(1);
    int[] px = MidletHarness.screen();
    // 0x102030 is the colour given to sheet 1; more than 10000 of the 38720 pixels (176 x 220)
    // must show it on a screen using sheet 2.
    assertTrue("inherited background", count(px, 0x102030) > 10000);
    // The PNG's border and centre colours must each appear, so the frame image was drawn around
    // the text.
    assertTrue("frame border", count(px, 0xC00000) > 100);
    assertTrue("frame centre", count(px, 0x00C000) > 100);
    // Private canvas fields, read through reflection.
    assertEquals(true, field("fastMode"));
    assertEquals(2, field("zoomLevel"));
    assertEquals(true, field("skipAnimation"));
    send(1, 's', 2);
    waitForScreen(2);
    assertTrue("focused button in /c.dat's colour", count(MidletHarness.screen(), 0x80A8E0) > 100);
  }

  @Test
  public void b_tablesGridsAndWidgets() throws Exception {
    // border equals fill, so the whole 8 x 8 tile is red: 64 pixels.
    send(41, 1, "t.png", 1, 0, 'i', png(8, 8, 0xFF0000, 0xFF0000, 0).length); // 41 kind 1: tile image
    h.out.write(png(8, 8, 0xFF0000, 0xFF0000, 0));
    send(2, 's', 3, -1, 'b', 0, 0, 0, 's', 7,
        'b', 8, 's', 50, 100, 20, 'i', 0xFFFFFF, 0, "t.png", 's', 80, 2, 'b', 0, 's', 0, 0, 8, 8, // 8: animation
        'b', 2, 2, // with the tile as header (at 80,2 from 0,0, 8x8), 2 frames, stop at the 2nd
        's', 300, 'b', 1, 1, 0, "One", 's', 2, 2, 'i', 0, 'b', 2, 0, 1,
        's', 300, 'b', 0, 1, 0, "Two", 's', 2, 2, 'i', 0, 'b', 2, 0, 1,
        20, 's', 51, 40, 12, 'i', 0xFFFFFF, -1, 's', -1, "", "", 'b', 1, "t.png", // 20: grid table
        1, 0, 's', 0, 0, 8, 8, 'b', 0, 's', 1, 0, 1000, 0, 1, 'b', 1, 0, 0xA0, 2, // part 0 at 10,2
        17, 's', 52, -1, 'b', 0, 2, 1, 25, 75, 1, 0, 'i', 0x00FF00, 'b', 1, 7, 's', 60, -1, "A", // 17: grid 25%/75%
        'b', 1, 0, 'i', -1, 'b', 1, 7, 's', 61, -1, "B",
        'b', 15, 's', 53, -1, 'b', 2, // 15: history of 2 lines
        16, 's', 54, -1, 'b', 50, 14, 's', 55, -1, 1, 'b', 24, 's', 56, 10, 8, // bar, themed item, spacer
        'b', 1, 's', 3);
    // This reply comes without any sync, once the animation reaches its stop frame; it names
    // screen 3 and widget 50.
    h.expect(106); // the animation reached its stop frame
    assertEquals(3, h.in.readShort());
    assertEquals(50, h.in.readShort());
    send(7, 's', 3, 50, 'b', 1, 0, 's', 1000, 'b', 0, 1, 0, "Updated", 's', 2, 2, 'i', 0, 'b', 2, 0, 1, // 7
        23, 's', 3, 53, "L1", 'b', 23, 's', 3, 53, "L2", 'b', 23, 's', 3, 53, "L3", 'b', 46, "sync");
    h.expect(123);
    assertEquals("sync", h.in.readUTF());
    ClockedMenuPanel s = current();
    // L1, L2 and L3 were added to a 2-line history, so only L3 and L2 remain, newest first.
    assertEquals("A B L3 L2", text(s)); // the history keeps its 2 newest lines
    // frames is an Object[] of frames; each frame is an Object[] whose first element has a text
    // field.
    Object[] frames = (Object[])get(s.findWidget(50, true), "frames");
    assertEquals("Updated", get(((Object[])frames[0])[0], "text"));
    for (int id = 54; id <= 56; id++) {
      assertTrue("widget " + id, s.findWidget(id, true) != null);
    }
    int[] px = MidletHarness.screen();
    // Exactly two unscaled copies of the 64-pixel tile give 128; scaling or a third copy breaks
    // the count.
    assertEquals("tile in the table's header and the grid table", 128, count(px, 0xFF0000));
    int green = 0; // the widest green run: the first column's 25 %
    for (int y = 0; y < 220; y++) {
      green = Math.max(green, count(Arrays.copyOfRange(px, y * 176, y * 176 + 176), 0x00FF00));
    }
    // 25 % of 176 is 44, and the widest green row must fall between 35 and 50.
    assertTrue("first column " + green, green > 35 && green < 50);
  }

  @Test
  public void c_toastAndTicker() throws Exception {
    send(2, 's', 4, -1, 'b', 0, 0, 0, 's', 1, 'b', 7, 's', 10, -1, "Overlays", 'b', 1, 's', 4);
    waitForScreen(4);
    int[] before = MidletHarness.screen();
    send(44, "toast", 's', -1, 0, 'b', 50, 30, 's', 1, 'b', 0, "Toast"); // 1 s, sent alone
    int[] shown = MidletHarness.screen();
    // Only rows 0 to 109 are compared, the part where the toast is shown.
    assertTrue("toast shown", !Arrays.equals(Arrays.copyOf(before, 176 * 110), Arrays.copyOf(shown, 176 * 110)));
    send(44, "ticker", 's', -1, 4, 'b', 0, 80, 's', 0, 'b', 1, "Ticker"); // pinned, scrolls in
    Thread.sleep(400);
    shown = MidletHarness.screen();
    // Rows 150 to 199 hold the ticker.
    assertTrue("ticker shown", !Arrays.equals(Arrays.copyOfRange(before, 176 * 150, 176 * 200),
        Arrays.copyOfRange(shown, 176 * 150, 176 * 200)));
    // The toast was given 1 s, and 400 ms plus 1200 ms have passed since it was sent.
    Thread.sleep(1200); // the toast has expired
    send(45, "ticker");
    Thread.sleep(300);
    // The whole grab must equal the one taken before any overlay, so both overlays must be gone.
    assertTrue("both gone", Arrays.equals(before, MidletHarness.screen()));
  }

  static Object[] button(int id, String text) {
    return new Object[] { 'b', 1, 's', id, -1, 'b', 0, text, 's', 0 };
  }

  /** An image w x h of colour fill, with a border of borderWidth pixels in colour border. */
  static byte[] png(int w, int h, int border, int fill, int borderWidth) throws Exception {
    // TYPE_INT_RGB has no alpha, so pixel colours are exact.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // For 9 x 9 with width 3, rows and columns 0 to 2 and 6 to 8 are border, leaving 9 centre
        // pixels; width 0 makes every pixel fill.
        img.setRGB(x, y, x < borderWidth || y < borderWidth || x >= w - borderWidth || y >= h - borderWidth ? border : fill);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /**
   * Exact matches only; screen() has already masked away alpha.
   */
  static int count(int[] px, int rgb) {
    int n = 0;
    for (int p : px) {
      n += p == rgb ? 1 : 0;
    }
    return n;
  }

  static Object field(String name) throws Exception {
    return get(canvas, name);
  }

  static Object get(Object o, String name) throws Exception {
    // getDeclaredField looks only at the runtime class, so a field declared in a superclass is not
    // found.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void waitForScreen(int id) throws Exception {
    for (int i = 0; i < 100 && canvas.getScreenId() != id; i++) {
      Thread.sleep(50);
    }
    assertEquals(id, canvas.getScreenId());
    // Waits 300 ms after the switch, so a grab sees the screen fully drawn.
    Thread.sleep(300);
  }

  static ClockedMenuPanel current() throws Exception {
    return (ClockedMenuPanel)field("currentScreen");
  }

  /** The words a screen shows, in order. */
  static String text(ClockedMenuPanel screen) throws Exception {
    Vector labels = new Vector();
    screen.collect(labels, 3);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < labels.size(); i++) {
      b.append(i > 0 ? " " : "").append(get(labels.elementAt(i), "text"));
    }
    return b.toString();
  }

  static void send(Object... values) throws Exception {
    // values goes to h.send as its own varargs array, not wrapped in another.
    h.send(values);
  }
}
