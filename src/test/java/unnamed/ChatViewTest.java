package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.awaitScreen;
import static unnamed.Emulator.in;
import static unnamed.Emulator.out;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chat (widget 25) that a GameCanvas builds from what a server, played by the test over
 * loopback, sends; 43 updates it and the chat writes 43 back.
 */
public class ChatViewTest {

  @BeforeClass
  public static void connect() throws Exception {
    Emulator.connect();
  }

  @AfterClass
  public static void close() throws IOException {
    Emulator.close();
  }

  @Test(timeout = 30000)
  public void listsUsersSendsItsInputShowsMessagesAndActsOnAChosenUser() throws Exception {
    out.writeByte(2);                // screen 1 holding the chat (id 70)
    out.writeShort(1);
    out.writeShort(-1);
    out.writeByte(0);
    out.writeByte(0);
    out.writeByte(0);
    out.writeShort(1);
    out.writeByte(25);
    out.writeShort(70);
    out.writeShort(-1);              // themes
    out.writeShort(-1);
    out.writeShort(-1);
    out.writeByte(2);                // new lines at the end
    out.writeUTF("");                // font
    out.writeUTF("");                // input text
    out.writeUTF("function writeMessage(m, vars) { return 'me: ' + m; }");
    out.writeUTF("");                // event: text, background, text colour
    out.writeInt(-1);
    out.writeInt(-1);
    out.writeShort(0);               // variables
    out.writeLong(1);                // owner
    out.writeUTF("me");
    out.writeByte(1);                // glyph scale of the lines
    out.writeShort(50);              // at most 50 lines
    out.writeUTF("");                // no level icon
    out.writeShort(2);               // users: id, level, name
    out.writeLong(2);
    out.writeInt(0);
    out.writeUTF("ann");
    out.writeLong(3);
    out.writeInt(5);
    out.writeUTF("bob");
    out.writeShort(0);               // lines: user id, text
    out.writeByte(1);                // show screen 1
    out.writeShort(1);
    callback(2);                     // users: cid comes in with level 9
    out.writeShort(1);
    out.writeLong(4);
    out.writeInt(9);
    out.writeUTF("cid");
    callback(8);                     // input text
    out.writeUTF("hello");
    callback(1);                     // lines with their users
    out.writeShort(1);
    out.writeLong(3);
    out.writeUTF("<n>bob</n>: hi all");
    callback(11);                    // a line
    out.writeUTF("welcome");
    out.flush();

    ClockedMenuPanel screen = awaitScreen(1);
    ChatView chat = (ChatView) screen.findWidget(70, true);
    Vector lines = ((ItemList) field(chat, "chatList")).getItems();
    for (int i = 0; i < 100 && lines.size() < 2; i++) {
      Thread.sleep(50);
    }
    ChatEntry line = (ChatEntry) lines.elementAt(0);
    assertEquals("bob: hi all", line.getText());
    assertEquals("bob", line.getName());
    assertEquals(3, line.getUserId());
    assertEquals("welcome", ((ChatEntry) lines.elementAt(1)).getText());
    assertEquals("as wide as the list: one row", Widget.font.getHeight(), line.getHeight());
    // drawn 30 pixels lower (below a header), the view is the same picture 30 pixels lower
    int w = chat.getWidth();
    int h = chat.getHeight();
    int[] top;
    int[] lower;
    synchronized (screen) {
      top = shown(chat, 0);
      lower = shown(chat, 30);
    }
    assertArrayEquals(Arrays.copyOf(top, w * (h - 30)), Arrays.copyOfRange(lower, w * 30, w * h));

    // the input field hands its confirmed text to the chat
    chat.attach((TextField) field(chat, "inputField"));
    assertEquals("me: hello", ((ChatEntry) lines.elementAt(2)).getText());
    assertEquals(43, in.readByte());
    assertEquals(1, in.readShort());
    assertEquals(70, in.readShort());
    assertEquals(4, in.readByte());
    assertEquals("hello", in.readUTF());

    chat.commandAction(new Command(9, 12, false, "Kick", null, null));
    Vector users = ((ItemList) field(chat, "actionList")).getItems();
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < users.size(); i++) {
      names.append(((ChatEntry) users.elementAt(i)).getName()).append(' ');
    }
    assertEquals("cid bob ann ", names.toString());
    assertEquals(Widget.font.getHeight(), ((ChatEntry) users.elementAt(0)).getHeight());
    chat.handleKey(6);
    chat.handleKey(6);
    chat.handleKey(7);
    assertEquals(43, in.readByte());
    assertEquals(1, in.readShort());
    assertEquals(70, in.readShort());
    assertEquals(5, in.readByte());
    assertEquals(12, in.readByte());
    assertEquals(9, in.readShort());
    assertEquals(2, in.readLong());
  }

  /** The view drawn at y into an image of its size. */
  private static int[] shown(ChatView chat, int y) {
    int w = chat.getWidth();
    int h = chat.getHeight();
    Image img = Image.createImage(w, h);
    chat.paint(img.getGraphics(), 0, y, (byte) 0, ClipRect.obtain(0, 0, w, h));
    int[] rgb = new int[w * h];
    img.getRGB(rgb, 0, w, 0, 0, w, h);
    return rgb;
  }

  private static void callback(int kind) throws IOException {
    out.writeByte(43);
    out.writeShort(1);
    out.writeShort(70);
    out.writeByte(kind);
  }

  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
