/*
 * Exercises the record store on the headless emulator's RMS: named records grouped by number,
 * images and bitmap fonts that reach a waiting handler once stored, a saved parameter, and records
 * that outlast close followed by a new instance. Waiter records the last message a handler gets,
 * so each test checks the type, key and data of what arrived after a get or getFont returned null.
 * Records left by one test can be seen by the next, since the store is only cleared in the first
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The store on MicroEmulator's RMS (memory record stores of a headless emulator). */
public class DisplayTest {

  @BeforeClass
  public static void startEmulator() {
    System.setProperty("java.awt.headless", "true");
    // Started on the test thread with no arguments, before any test asks for the store.
    org.microemu.app.Headless.main(new String[0]);
  }

  /** A w x h PNG whose left half is red and right half blue. */
  private static byte[] png(int w, int h) throws Exception {
    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        // Columns below w / 2 are red: for w = 4, columns 0 and 1 are red and 2 and 3 blue.
        img.setRGB(x, y, x < w / 2 ? 0xFFFF0000 : 0xFF0000FF);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Remembers the last message a handler got. */
  static class Waiter implements MessageHandler {
    int type;
    String key;
    Object data;
    /**
     * Each message overwrites the last, so only the most recent delivery is checked.
     */
    public void onMessage(int type, String key, Object data) {
      this.type = type;
      this.key = key;
      this.data = data;
    }
  }

  @Test
  public void storesAsksListsDeletesAndClearsRecordsOfAGroup() {
    Display store = Display.getInstance();
    assertTrue(store.storeNamed("a", new byte[] {1}, "audio/x-wav", true, false));
    assertTrue(store.storeNamed("b", new byte[] {2}, "audio/x-wav", true, false));
    // Records stored by name with this content type are found under group 2 and not group 1.
    assertTrue(store.hasRecord("a", 2));
    assertFalse(store.hasRecord("a", 1));
    Vector names = store.listRecords(2);
    assertEquals(2, names.size());
    assertTrue(names.contains("a") && names.contains("b"));

    store.deleteRecord("a", 2);
    assertFalse(store.hasRecord("a", 2));
    assertEquals(1, store.listRecords(2).size());

    // After clear the remaining record is gone and its group lists nothing.
    store.clear();
    assertFalse(store.hasRecord("b", 2));
    assertEquals(0, store.listRecords(2).size());
  }

  @Test
  public void imageFromPngComesBackAsImageOfItsSizeAndReachesItsWaiter() throws Exception {
    Display store = Display.getInstance();
    Waiter waiter = new Waiter();
    // A miss returns null and leaves the waiter to be told when the image arrives, as message type
    // 1 with the decoded Image.
    assertNull(store.get("pic", waiter));
    store.store("pic", png(7, 3), true, false);
    assertEquals(1, waiter.type);
    assertEquals("pic", waiter.key);
    assertEquals(7, ((Image) waiter.data).getWidth());

    Image image = store.get("pic", null);
    assertEquals(7, image.getWidth());
    assertEquals(3, image.getHeight());
  }

  @Test
  public void paramComesBackAfterTheStoreIsClosedAndOpenedAgain() {
    // Parameter -1 is saved, the store closed, and the value read back through a fresh instance.
    Display.getInstance().saveParam(-1, "session-1");
    Display.getInstance().close();
    assertEquals("session-1", Display.getInstance().loadParam(-1));
  }

  @Test
  public void storedRecordSurvivesANewStoreInstance() throws Exception {
    Display store = Display.getInstance();
    store.store("kept", png(4, 5), true, false);
    store.close();
    Display again = Display.getInstance();
    // close makes getInstance hand out a new object, so the record is read from storage rather
    // than from the old instance.
    assertTrue(again != store);
    assertTrue(again.hasRecord("kept", 1));
    assertEquals(5, again.get("kept", null).getHeight());
    // fetch finds only what the store holds; a miss is answered with an ack
    assertFalse(again.fetch(2, "missing"));
  }

  @Test
  public void fontReachesItsWaiterAndDrawsItsGlyph() throws Exception {
    Display store = Display.getInstance();
    Waiter waiter = new Waiter();
    // As with images, a miss returns null; the font later reaches the waiter as message type 4.
    assertNull(store.getFont("chat", waiter));
    // "a" is the red left half of a 4 x 2 image, "b" the blue right half
    store.storeFont("chat", true, "ab", (byte) 2, (short) 0, (byte) 0, new short[] {0, 2}, new short[] {0, 0},
        new byte[] {2, 2}, new byte[2], png(4, 2));
    assertEquals(4, waiter.type);
    BitmapFont font = (BitmapFont) waiter.data;
    assertEquals(2, font.getHeight());
    assertEquals(2, font.charWidth('b'));
    assertEquals(0, font.charWidth('z'));
    int[] argb = new int[4];
    // argb[3] is the last of the four cells and must come out opaque blue from the right half of
    // the source.
    font.renderChar('b', 0, argb, 2, 0, 0, 1);
    assertEquals(0xFF0000FF, argb[3]);

    store.close();
    // The font is still found after close, now without a waiter.
    assertEquals(2, Display.getInstance().getFont("chat", null).charWidth('a'));
  }
}
