/*
 * One MIDlet serves both tests, started once in start() and sharing one connection, so each test
 * must read every reply it causes before it ends. NAME_ASCENDING fixes the order of a_ and b_.
 * Results are checked in two ways: by the client's replies (100 on a press, 109 on a size change,
 * 123 on an echo), and by reading the client's own objects through reflection (currentScreen,
 * LabelItem.text). press and tap act on the screen through the harness and then expect the 100
 * that follows. waitForScreen polls the canvas.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ClockedMenuPanel;

/** Screens, focus, keys, input and size change, and the compressed stream, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensJobTest {
  static MidletHarness h;

  @BeforeClass
  public static void start() throws Exception {
    h = new MidletHarness();
    h.accept();
  }

  /**
   * bytes() writes the returned array in place and keeps the type it leaves set, 's', for the
   * numbers after it; that is why each following group begins with 'b' again.
   */
  static Object[] button(int id, String text) {
    return new Object[] { 'b', 1, 's', id, -1, 'b', 0, text, 's', 0 };
  }

  @Test
  public void a_screensFocusKeysAndInput() throws Exception {
    h.sync('b', 27, 1, 2, "1", // fast mode: screens slide in
        2, 's', 1, -1, 'b', 2, 0, 0, 's', 3, // screen 1: 3 nodes
        'b', 7, 's', 10, -1, "Screen 1",
        'b', 10, 's', 30, 'b', 1, 'i', 0, 's', -1, 'b', 0, 's', 2, // container 30, 2 children
        button(31, "Next"), button(32, "Other"), button(33, "Old"),
        'b', 1, 's', 1, // show it
        'b', 29, 's', 1, 'b', 1, 9, 's', 31); // digit 1 presses 31
    // Polls the canvas for up to 5 s, as sync proves only that the bytes were read.
    waitForScreen(1);
    // '1' widens to key code 49; the 29 sent above tied that digit to button 31.
    press('1', 1, 31);
    h.sync('b', 20, 's', 1, 32, 'b', 9); // focus 32, input on
    press(-5, 1, 32);
    h.sync('b', 6, 's', 1, 30, 'b', 9); // container 30 off: the focus leaves it
    press(-5, 1, 33);
    h.sync('b', 5, 's', 1, 30, 'b', 9); // on again: 32 gets the focus back
    press(-5, 1, 32);
    h.sync('b', 4, 's', 1, 33, 'b', 7, 's', 34, -1, "New", // 33 replaced by text 34
        'b', 24, 's', 1, 30, 1, button(35, "Added"), // container 30 now holds 35
        'b', 2, 's', 2, -1, 'b', 0, 0, 0, 's', 0, 'b', 1, 's', 2, // screen 2 shown,
        'b', 19, 's', 2, 'b', 1, 's', 1, 'b', 1, 's', 2, // removed: showing it again does nothing,
        'b', 24, 's', 2, 0, 1, button(36, "Lost")); // and its changes are read and dropped
    // currentScreen is read right after the sync, so the replace and add commands must already be
    // applied by the time the 46 is answered.
    ClockedMenuPanel s = current();
    assertEquals(1, s.getId());
    assertTrue(s.visited); // slid in (fast mode)
    assertEquals("Screen 1 New", text(s));
    assertNotNull(s.findWidget(35, true));
    assertNull(s.findWidget(31, true));
    assertNull(s.findWidget(33, true));
    // The tap goes through the emulator's pointer, not through the panel, so it tests hit-testing
    // as well.
    tap(s, s.findWidget(35, true)); // a tap on the new button presses it
    expectButton(1, 35);
    h.sync('b', 9);
    // Called from the test thread, not the emulator's; each call must bring exactly one 109 with
    // the width first.
    canvas().sizeChanged(220, 176); // turned: 109 with the new size
    h.expect(109);
    assertEquals(220, h.in.readShort());
    assertEquals(176, h.in.readShort());
    canvas().sizeChanged(176, 220);
    h.expect(109);
    assertEquals(176, h.in.readShort());
    assertEquals(220, h.in.readShort());
    h.sync('b', 9);
  }

  @Test
  public void b_compressedSegments() throws Exception {
    // The screen bytes end with their own 46, so that synced() can prove the client acted on them
    // before the compressed segment was finished.
    byte[] screen = MidletHarness.bytes('b', 2, 's', 3, -1, 'b', 0, 0, 0, 's', 1, 'b', 7, 's', 50, -1, "Packed words",
        'b', 1, 's', 3, 'b', 46, "sync");
    // nowrap gives raw deflate data with no zlib header or checksum.
    Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
    h.out.write(37);
    // end is false, so only SYNC_FLUSH runs: every byte so far becomes decodable, but the stream
    // stays open.
    h.out.write(deflate(d, screen, false)); // sync-flushed: the client acts before the segment ends
    h.synced();
    assertEquals("Packed words", text(current()));
    h.out.write(deflate(d, new byte[] { 38 }, true)); // 38: the client keeps the window
    h.out.write(37);
    // A fresh deflater whose dictionary is every byte of the first segment (the screen plus 38).
    // Its output can then point back into that text, and it decodes only if the client kept that
    // window.
    d = new Deflater(Deflater.BEST_COMPRESSION, true);
    d.setDictionary(concat(screen, new byte[] { 38 }));
    byte[] replace = MidletHarness.bytes('b', 4, 's', 3, 50, 'b', 7, 's', 51, -1, "Packed words again", 'b', 39);
    h.out.write(deflate(d, replace, true)); // back-references into the first segment; 39 resets
    // An empty sync sends only 46 and sync, uncompressed, after the 39.
    h.sync(); // plain bytes again
    assertEquals("Packed words again", text(current()));
  }

  static void tap(ClockedMenuPanel s, Object widget) throws Exception {
    // Scans every second pixel of rows 0 to 199 and taps the first point where findEntryAt returns
    // the very same object; == compares identity.
    for (int y = 0; y < 200; y += 2) {
      for (int x = 0; x < 176; x += 2) {
        if (s.findEntryAt(x, y, true) == widget) {
          MidletHarness.tap(x, y);
          return;
        }
      }
    }
    throw new AssertionError("not on the screen: " + widget);
  }

  static void press(int key, int screen, int button) throws Exception {
    MidletHarness.key(key);
    expectButton(screen, button);
  }

  static void expectButton(int screen, int button) throws Exception {
    h.expect(100);
    assertEquals(screen, h.in.readShort());
    assertEquals(button, h.in.readShort());
    // A plain press names zero widgets, unlike the one-widget form read by expectButtonState.
    assertEquals(0, h.in.readShort());
  }

  /**
   * Each deflate call fills one 4096-byte buffer once, so the compressed output per call must fit
   * in it.
   */
  static byte[] deflate(Deflater d, byte[] b, boolean end) {
    d.setInput(b);
    byte[] buf = new byte[4096];
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    z.write(buf, 0, d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
    if (end) {
      d.finish();
      // finish writes the final block, so the client's inflater sees the segment end.
      z.write(buf, 0, d.deflate(buf));
    }
    return z.toByteArray();
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  static GameCanvas canvas() throws Exception {
    return (GameCanvas)MidletHarness.display().getCurrent();
  }

  static void waitForScreen(int id) throws Exception {
    for (int i = 0; i < 100 && canvas().getScreenId() != id; i++) {
      Thread.sleep(50);
    }
    assertEquals(id, canvas().getScreenId());
  }

  static ClockedMenuPanel current() throws Exception {
    Field f = GameCanvas.class.getDeclaredField("currentScreen");
    f.setAccessible(true);
    // currentScreen is private on GameCanvas and is read from whatever canvas the display shows
    // now.
    return (ClockedMenuPanel)f.get(canvas());
  }

  /** The words a screen shows (its labels), in order. */
  static String text(ClockedMenuPanel screen) throws Exception {
    Vector labels = new Vector();
    screen.collect(labels, 3);
    Field f = unnamed.LabelItem.class.getDeclaredField("text");
    f.setAccessible(true);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < labels.size(); i++) {
      b.append(i > 0 ? " " : "").append(f.get(labels.elementAt(i)));
    }
    return b.toString();
  }
}
