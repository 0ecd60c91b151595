/*
 * Writes screen 1 field by field with DataOutputStream instead of bytes(), and the screen carries
 * a script block 90 whose source sets global variables and key handlers. The test then sends
 * script commands (42 with a schedule byte), presses keys, confirms a dialog, and asks the script
 * to send its state. That reply is a 42 for screen 1 and kind 23, followed by a tagged value tree
 * that read() decodes. Finally, pressing button 12 brings a 100 whose one widget, 90, carries the
 * same state. Nothing here asks for an echo, so fixed sleeps give the MIDlet time between steps.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** A screen's script through the running MIDlet. */
public class ScriptJobTest {

  @Test
  public void screenScriptSeesKeysLinksConfirmAnd42AndGoesOutInState() throws Exception {
    MidletHarness h = new MidletHarness();
    h.accept();
    DataOutputStream out = h.out;
    DataInputStream in = h.in;
    out.writeByte(2);                             // screen 1 with a script (flags 1 + 2), 3 nodes
    out.writeShort(1);
    out.writeShort(-1);
    out.writeByte(3);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(3);
    out.writeByte(1);                             // button 11 with a script: link
    out.writeShort(11);
    out.writeShort(-1);
    out.writeByte(2);
    out.writeUTF("Bump");
    out.writeUTF("script:bump()");
    out.writeByte(23);                            // the script block, id 90
    out.writeShort(90);
    out.writeUTF("");
    out.writeByte(1);                             // button 12 naming it
    out.writeShort(12);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeUTF("Send");
    // Button 12 names one widget, the block 90, so its press carries that block's state.
    out.writeShort(1);
    out.writeShort(90);
    // keys and ups count every press and release the script sees, which is why later checks use
    // lower bounds.
    out.writeUTF("keys = 0; ups = 0; s = 'x'; list = util.newVector(); list.addElement('a');\n"
        + "function onKeyPress(k) { keys = keys + 1; return k; }\n"
        + "function onKeyUp(k) { ups = ups + 1; return k; }\n"
        + "function bump() { bumped = 10; }\n");
    out.writeByte(1);
    out.writeShort(1);
    out.flush();
    // With no 46 in this stream, a fixed wait lets the screen appear before any key is pressed.
    Thread.sleep(800);

    MidletHarness.key(-5);                     // fire on the link: bump()
    script(out, "now = 100;", 0);
    script(out, "later = 5;", 1);
    script(out, "window.confirm('Sure?', 'confirmed = 1;', 'confirmed = 0;');", 0);
    Thread.sleep(500);
    MidletHarness.key(-5);                     // the dialog's first button
    Thread.sleep(300);
    script(out, "util.sendToServer();", 0);
    // The reply to sendToServer: 42, screen 1 as a short, then kind 23.
    h.expect(42);
    assertEquals(1, in.readShort());
    assertEquals(23, in.readByte());
    Hashtable state = (Hashtable)read(in);
    assertEquals(10, state.get("bumped"));
    assertEquals(100, state.get("now"));
    assertEquals(5, state.get("later"));
    assertEquals(1, state.get("confirmed"));
    assertEquals("x", state.get("s"));
    assertEquals("a", ((Vector)state.get("list")).elementAt(0));
    // At least one press and one release must have reached the script's handlers by now.
    assertTrue(state.toString(), (Integer)state.get("keys") >= 1 && (Integer)state.get("ups") >= 1);

    MidletHarness.key(-2);                     // down to button 12: its 100 holds the state
    MidletHarness.key(-5);
    h.expectButtonState(1, 12, 90, 23);
    state = (Hashtable)read(in);
    // Two more key presses since the last check, so keys must be at least 1 plus 2, that is 3.
    assertTrue(state.toString(), (Integer)state.get("keys") >= 3);
  }

  /**
   * 42, screen 1, the code and the schedule byte, flushed at once because no sync follows.
   */
  static void script(DataOutputStream out, String code, int schedule) throws IOException {
    out.writeByte(42);
    out.writeShort(1);
    out.writeUTF(code);
    out.writeByte(schedule);
    out.flush();
  }

  /** A value as writeValue writes it: 1 string, 2 int, 3 table and 4 list (ended by 0). */
  static Object read(DataInputStream in) throws IOException {
    // Reads a signed byte; kind 0 gives null, which ends the enclosing table or list.
    int kind = in.readByte();
    if (kind == 1) {
      return in.readUTF();
    }
    if (kind == 2) {
      return in.readInt();
    }
    if (kind == 3) {
      Hashtable table = new Hashtable();
      // In a table each entry is a key and then its value, both read recursively, until a null
      // key.
      for (Object key; (key = read(in)) != null; ) {
        table.put(key, read(in));
      }
      return table;
    }
    if (kind == 4) {
      Vector list = new Vector();
      for (Object item; (item = read(in)) != null; ) {
        list.addElement(item);
      }
      return list;
    }
    // Any kind other than 0, 1, 2, 3 or 4 fails here.
    assertEquals("value kind", 0, kind);
    return null;
  }
}
