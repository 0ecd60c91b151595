package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uclient.Main.WidgetJobsTest.get;
import static uclient.Main.WidgetJobsTest.send;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.ChatEntry;
import unnamed.ChatView;
import unnamed.ItemList;

/** The chat view and entries, 43 updates, a message and an action sent back as 43. */
public class ChatJobTest {

  @Test
  public void chatShowsUpdatesAndSendsMessagesAndActions() throws Exception {
    WidgetJobsTest.h = new MidletHarness();
    MidletHarness h = WidgetJobsTest.h;
    h.accept();
    WidgetJobsTest.canvas = (GameCanvas)MidletHarness.display().getCurrent();
    send(2, 's', 1, -1, 'b', 0, 0, 0, 's', 4,
        'b', 25, 's', 70, -1, -1, -1, 'b', 2, "lobby", "", "", "", 'i', -1, 0xFFFFFF, // 25: chat, white text
        's', 0, 'l', 1, "me", 'b', 1, 's', 20, "",
        2, 'l', 2, 'i', 1, "ann", 'l', 3, 'i', 0, "bob", 's', 0, // users (id, level, name); no lines
        'b', 11, 's', -1, 'b', 1, 1, "", 1, 's', 7, "Kick", 'b', 12, 0, 's', 0, 'b', 0, // left: action on a user
        11, 's', -1, 'b', 2, 1, "", 1, 's', 8, "Clear", 'b', 15, 0, 's', 0, 'b', 0,
        26, 's', 71, -1, 'b', 1, "", "Hi from <n>ann", // 26: a chat entry
        1, 's', 1);
    WidgetJobsTest.waitForScreen(1);
    send(43, 's', 1, 70, 'b', 11, "hello", // 43: a message, a new user above ann, bob leaves
        43, 's', 1, 70, 'b', 2, 's', 1, 'l', 5, 'i', 2, "dan", 'b', 43, 's', 1, 70, 'b', 3, 's', 1, 'l', 3,
        'b', 43, 's', 1, 70, 'b', 13, "round 2", 'i', 0x203040, 0xFFFFFF, // event colours
        'b', 43, 's', 1, 70, 'b', 8, "draft", 46, "sync"); // the input line's text
    h.expect(123);
    h.in.readUTF();
    ChatView chat = (ChatView)WidgetJobsTest.current().findWidget(70, true);
    assertEquals("ann", ((ChatEntry)WidgetJobsTest.current().findWidget(71, true)).getName());
    assertEquals("[dan, ann]", get(chat, "userNames").toString());
    Vector lines = ((ItemList)get(chat, "chatList")).getItems();
    assertEquals("hello", get(lines.lastElement(), "text"));
    assertEquals("draft", get(get(chat, "inputField"), "displayText")); // the line is wide enough
    int[] px = MidletHarness.screen();
    assertTrue("event background", WidgetJobsTest.count(px, 0x203040) > 10000);
    assertTrue("white text", WidgetJobsTest.count(px, 0xFFFFFF) > 20);

    MidletHarness.key(-5); // fire: the chat takes the keys
    MidletHarness.key(-5); // fire again: the phone's editor opens for the input
    for (int i = 0; i < 100 && !(MidletHarness.display().getCurrent() instanceof TextBox); i++) {
      Thread.sleep(50);
    }
    TextBox box = (TextBox)MidletHarness.display().getCurrent();
    box.setString("hi all");
    MidletHarness.display().commandAction((Command)get(get(chat, "inputField"), "okCommand"), box); // OK
    h.expect(43);
    assertEquals(1, h.in.readShort());
    assertEquals(70, h.in.readShort());
    assertEquals(4, h.in.readByte());
    assertEquals("hi all", h.in.readUTF());

    for (int i = 0; i < 100 && MidletHarness.display().getCurrent() != WidgetJobsTest.canvas; i++) {
      Thread.sleep(50); // the editor hands the screen back
    }
    MidletHarness.key(UMidlet.leftSoftKey); // Kick: the user picker opens
    MidletHarness.key(-5); // the chat takes the keys again
    MidletHarness.key(-5); // dan, the first in the picker
    h.expect(43);
    assertEquals(1, h.in.readShort());
    assertEquals(70, h.in.readShort());
    assertEquals(5, h.in.readByte());
    assertEquals(12, h.in.readByte());
    assertEquals(7, h.in.readShort());
    assertEquals(5, h.in.readLong());
  }
}
