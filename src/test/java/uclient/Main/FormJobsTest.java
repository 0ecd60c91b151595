package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ClockedMenuPanel;
import unnamed.Metrics;
import unnamed.TextBlock;

/** Text and links, buttons and commands, form inputs and dialogs through the running MIDlet. */
public class FormJobsTest {
  static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6;
  static MidletHarness h;

  @BeforeClass
  public static void start() throws Exception {
    h = new MidletHarness();
    h.accept();
  }

  @Test
  public void textAndLinksSend101() throws Exception {
    show(4, 3, 'b', 7, 's', 10, -1, "<b>Bold</b> <i>words</i> and a <a href=\"news\">news</a> link.",
        'b', 4, 's', 11, -1, "pic", 'b', 0, 's', 0, 0, 0, 0, 'b', 0, 's', 20, 10, // image block 20x10
        'b', 1, 's', 12, -1, 'b', 2, "Page 2", "page2"); // button with a url
    assertEquals(20, ((TextBlock)screen(4).findWidget(11, true)).getWidth());
    key(FIRE); // the link has the focus
    expectLink(4, "news");
    key(DOWN, FIRE);
    expectLink(4, "page2");
  }

  @Test
  public void buttonsAndMenusSendTheNamedWidgetStates() throws Exception {
    show(5, 5, 'b', 1, 's', 11, -1, 'b', 0, "Send", 's', 3, 20, 25, 26,
        'b', 2, 's', 20, -1, "Sound", 'b', 1, 0, // checked checkbox
        'b', 22, 's', 25, -1, "Easy", 'b', 1, 'i', 1, // checked radio: its value goes out
        'b', 22, 's', 26, -1, "Hard", 'b', 0, 'i', 2, // unchecked radio: left out
        'b', 11, 's', -1, 'b', 1, 1, "Menu", 2, // left menu, two commands
        's', 1, "Save", 'b', 0, 1, 's', 1, 25, 'b', 0,
        's', 2, "More", 'b', 0, 0, 's', 0, 'b', 1, 's', 3, "Help", 'b', 0, 1, 's', 1, 20, 'b', 0);
    key(FIRE);
    expectUpdate(100, 5, 11, 2);
    expectState(20, 2, 1);
    expectState(25, 22, 1);
    key(LEFT_SOFT, FIRE); // Save
    expectUpdate(114, 5, 1, 1);
    expectState(25, 22, 1);
    key(LEFT_SOFT, DOWN, FIRE, FIRE); // More > Help
    expectUpdate(114, 5, 3, 1);
    expectState(20, 2, 1);
    send('b', 119, 's', 5, 'b', 11, 's', -1, 'b', 1, 1, "Later", 1, 's', 9, "Go", 'b', 0, 1, 's', 0, 'b', 0);
    key(LEFT_SOFT); // 119 replaced the left menu: a lone command runs at once
    expectUpdate(114, 5, 9, 0);
    int[] before = MidletHarness.screen();
    send('b', 119, 's', 5, 'b', 11, 's', -1, 'b', 1, 1, "Kit", 1, // a lone command with a submenu
        's', 4, "Tools", 'b', 0, 1, 's', 0, 'b', 1, 's', 6, "Hammer", 'b', 0, 1, 's', 0, 'b', 0);
    assertFalse("the bar is drawn anew", Arrays.equals(before, MidletHarness.screen()));
    assertEquals("Kit", ((Metrics)WidgetJobsTest.get(screen(5), "leftItem")).getLabel());
  }

  @Test
  public void formInputsSendTheirValues() throws Exception {
    show(6, 8, 'b', 2, 's', 20, -1, "Sound", 'b', 1, 1, // checked, notifies on toggle
        'b', 3, 's', 21, -1, 'b', 1, 's', 2, 0, 'i', 100, "Red", 101, "Green", // combo, closes on fire
        'b', 5, 's', 22, -1, 'b', 1, 's', 2, 'i', 200, "First", 201, "Second", // item list
        'b', 6, 's', 23, -1, "", 32, 'i', 0, "Player", 'b', 5, // text field, OK sends a changed text as 124
        'b', 21, 's', 24, -1, "", 40, 'b', 1, "Hi", "<b>{#c}</b>", "x", 1, // choice field: a snippet around the caret
        'b', 22, 's', 25, -1, "Easy", 'b', 1, 'i', 1, 'b', 22, 's', 26, -1, "Hard", 'b', 0, 'i', 2,
        'b', 11, 's', -1, 'b', 1, 1, "Menu", 1, 's', 1, "Save", 'b', 0, 1, 's', 7, 20, 21, 22, 23, 24, 25, 26, 'b', 0);
    key(FIRE);
    expect(102, 6, 20);
    assertEquals(0, h.in.readByte());
    key(DOWN, FIRE, DOWN, FIRE); // combo: open, next, choose
    expect(104, 6, 21);
    assertEquals(101, h.in.readInt());
    key(DOWN, FIRE, DOWN, FIRE); // item list: press, next, choose
    expect(103, 6, 22);
    assertEquals(1, h.in.readInt());
    key(DOWN, FIRE);
    edit("", Command.OK); // "Player" unchanged: nothing goes out
    key(FIRE);
    edit("Ann", Command.OK);
    expect(124, 6, 23);
    assertEquals("Ann", h.in.readUTF());
    key(DOWN, FIRE);
    edit("", Command.ITEM); // a snippet command of the choice field
    expect(124, 6, 24);
    assertEquals("x<b></b>", h.in.readUTF());
    key(DOWN, DOWN, FIRE); // radio Hard
    key(LEFT_SOFT); // a lone command runs at once
    expectUpdate(114, 6, 1, 6);
    expectState(20, 2, 0);
    expectState(21, 3, 101);
    expectState(22, 5, 1);
    expectState(23, 6, "Ann");
    expectState(24, 6, "x<b></b>");
    expectState(26, 22, 2);
  }

  @Test
  public void dialogOptionsSend115AndTheOkDialogClosesLocally() throws Exception {
    show(7, 1, 'b', 1, 's', 11, -1, 'b', 0, "Ask", 's', 0);
    send('b', 14, 's', 7, -1, "Play again?", 'b', 3, 1, "Yes", 2, "No", 3, "Later"); // callback 7
    key(DOWN, FIRE);
    h.expect(115);
    send('b', 9);
    assertEquals(7, h.in.readShort());
    assertEquals(2, h.in.readByte()); // the option's id
    send('b', 14, 's', 0, -1, "Noted.", 'b', 0); // no options: the OK dialog
    key(FIRE, FIRE); // OK closes it without a message; the next fire presses Ask
    expectUpdate(100, 7, 11, 0);
  }

  /** Edits the TextBox now shown: sets its text (unless empty), then fires its first command of the type. */
  static void edit(String text, int commandType) throws Exception {
    Displayable d = null;
    for (int i = 0; i < 50 && !((d = MidletHarness.display().getCurrent()) instanceof TextBox); i++) {
      Thread.sleep(50);
    }
    assertTrue("TextBox shown", d instanceof TextBox);
    if (text.length() > 0) {
      ((TextBox)d).setString(text);
    }
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector)m.invoke(d)) {
      if (((Command)c).getCommandType() == commandType) {
        MidletHarness.display().commandAction((Command)c, d);
        break;
      }
    }
    Thread.sleep(300);
    if (commandType != Command.OK) {
      edit("", Command.OK);
    }
  }

  /** Keys, each pressed once the client has read all we sent (46 echo comes back as 123). */
  static void key(int... codes) throws Exception {
    for (int code : codes) {
      h.sync();
      MidletHarness.key(code);
    }
  }

  /** Reads the header of a client message and answers 9: the action disabled the input. */
  static void expect(int opcode, int screen, int widget) throws IOException {
    h.expect(opcode);
    send('b', 9);
    assertEquals(screen, h.in.readShort());
    assertEquals(widget, h.in.readShort());
  }

  static void expectLink(int screen, String url) throws IOException {
    h.expect(101);
    send('b', 9);
    assertEquals(screen, h.in.readShort());
    assertEquals(url, h.in.readUTF());
  }

  static void expectUpdate(int opcode, int screen, int event, int count) throws IOException {
    expect(opcode, screen, event);
    assertEquals(count, h.in.readShort());
  }

  static void expectState(int widget, int kind, Object value) throws IOException {
    assertEquals(widget, h.in.readShort());
    assertEquals(kind, h.in.readByte());
    assertEquals(value, value instanceof String ? h.in.readUTF() : kind == 2 ? h.in.readByte() : h.in.readInt());
  }

  static ClockedMenuPanel screen(int id) throws Exception {
    for (int i = 0; i < 100; i++) {
      GameCanvas c = (GameCanvas)MidletHarness.display().getCurrent();
      if (c.getScreenId() == id) {
        Thread.sleep(200);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("currentScreen");
        f.setAccessible(true);
        return (ClockedMenuPanel)f.get(c);
      }
      Thread.sleep(50);
    }
    throw new AssertionError("screen " + id + " not shown");
  }

  /** Defines screen id (theme -1, no flags) with the given layout nodes, and shows it. */
  static void show(int id, int nodes, Object... values) throws Exception {
    send('b', 2, 's', id, -1, 'b', 0, 0, 0, 's', nodes, values, 'b', 1, 's', id);
    screen(id);
  }

  static void send(Object... values) throws IOException {
    h.send(values);
  }
}
