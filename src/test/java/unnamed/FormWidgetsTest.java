/*
 * Runs form widgets on a ClockedMenuPanel without a server: a small MIDlet gives the headless
 * emulator a display, and a GameCanvas is set on Widget but never started. screenWith lays out
 * items and records in handed each item the screen's listener receives, so each test checks which
 * key or pointer events hand an item over and which only change its state. The text field test
 * drives the phone's TextBox through the emulator's display access, setting its string and firing
 * its OK or CANCEL command.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import uclient.Main.GameCanvas;
import uclient.Main.UMidlet;

/**
 * Form widgets on a screen: keys and pointer change their state, and the screen's
 * listener (GameCanvas.attach in the program) gets the item whose value goes out.
 */
public class FormWidgetsTest {

  /** Only gives the emulator a display. */
  public static class Host extends MIDlet {
    /**
     * Written on the emulator's thread in startApp and polled from the test thread, hence
     * volatile.
     */
    static volatile javax.microedition.lcdui.Display display;

    protected void startApp() {
      display = javax.microedition.lcdui.Display.getDisplay(this);
      // An empty canvas gives the display something current.
      display.setCurrent(new Canvas() {
        protected void paint(Graphics g) {
        }
      });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
  }

  /**
   * JUnit makes a new instance per test, so each test starts with an empty list.
   */
  private final Vector handed = new Vector();

  @BeforeClass
  public static void startEmulator() throws Exception {
    // Runs Host from the system class loader so it shares the statics the test reads.
    Thread t = new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--appclassloader", "system", Host.class.getName()}));
    t.setDaemon(true);
    t.start();
    // Waits up to 400 x 50 ms for startApp to set the display.
    for (int i = 0; i < 400 && Host.display == null; i++) {
      Thread.sleep(50);
    }
    UMidlet.display = Host.display;
    UMidlet.messages = new String[25];
    for (int i = 0; i < 25; i++) {
      UMidlet.messages[i] = "m" + i;
    }
    // Widgets need a canvas; this one is constructed with an address but start is never called.
    Widget.setCanvas(new GameCanvas("127.0.0.1:1"));
  }

  /** A screen holding the items, its listener recording what it is handed; the first has focus. */
  private ClockedMenuPanel screenWith(Widget[] items) {
    // A 176 x 220 screen; the listener stands in for the program's own listener.
    ClockedMenuPanel screen = new ClockedMenuPanel(Theme.defaultTheme, 176, 220, (byte)0, false);
    screen.setListener(item -> handed.addElement(item));
    for (int i = 0; i < items.length; i++) {
      screen.add(items[i]);
      // A null is added after each item.
      screen.add(null);
    }
    screen.layout();
    screen.setFocus(items[0]);
    return screen;
  }

  /** The item drawn focused. */
  private static int[] pixels(Widget item) {
    Image img = Image.createImage(item.getWidth(), item.getHeight());
    // Byte 1 draws the item focused, clipped to the whole screen.
    item.paint(img.getGraphics(), 0, 0, (byte)1, ClipRect.obtain(0, 0, 176, 220));
    int[] rgb = new int[item.getWidth() * item.getHeight()];
    img.getRGB(rgb, 0, item.getWidth(), 0, 0, item.getWidth(), item.getHeight());
    return rgb;
  }

  @Test
  public void buttonCheckBoxAndRadioItemsByKeys() {
    Theme theme = Theme.defaultTheme;
    CheckBox box = new CheckBox(theme, "box", false, true, 0, 150);
    ChoiceItem first = new ChoiceItem(theme, "a", true, 0, 150, 7);
    ChoiceItem second = new ChoiceItem(theme, "b", false, 0, 150, 8);
    LabeledTextItem button = new LabeledTextItem(theme, "go", 40, 100);
    button.setKeys(new int[] {21, 22, 11});
    ClockedMenuPanel screen = screenWith(new Widget[] {box, first, second, button});

    // Key 7 toggles the box and each toggle hands it over, so two presses leave two entries with
    // the box last.
    screen.handleKey(7);
    assertTrue(box.isChecked());
    screen.handleKey(7);
    assertFalse(box.isChecked());
    assertEquals(2, handed.size());
    assertSame(box, handed.elementAt(1));

    // a radio item checks itself, unchecks the others of its layout and sends nothing itself
    screen.setFocus(second);
    int[] unchecked = pixels(second);
    screen.handleKey(7);
    // The first radio now returns null and the second returns the value 8 it was built with.
    assertNull(first.getSelection());
    assertEquals(Integer.valueOf(8), second.getSelection());
    // Still 2: checking a radio hands nothing over.
    assertEquals(2, handed.size());
    assertFalse("a focused radio shows its dot", Arrays.equals(unchecked, pixels(second)));

    screen.setFocus(button);
    screen.handleKey(7);
    assertSame(button, handed.elementAt(2));
    assertNull(button.getUrl());
    // Keys given to the button come back unchanged.
    assertArrayEquals(new int[] {21, 22, 11}, button.getKeys());
  }

  @Test
  public void comboBoxAndItemListSelectByKeysAndPointer() {
    Theme theme = Theme.defaultTheme;
    ComboBox empty = new ComboBox(theme, true, 120, 60);
    // Keys on an empty combo leave no selection, -1.
    empty.handleKey(5);
    empty.handleKey(6);
    assertEquals(-1, empty.getSelectedIndex());
    ComboBox combo = new ComboBox(theme, true, 120, 60);
    combo.add("a", 100);
    combo.add("b", 200);
    combo.add("c", 300);
    // select(0) picks the first entry; getSelectedIndex on a combo returns the value given to add,
    // so two moves down from a give 300.
    combo.select(0);
    ItemList list = new ItemList(theme, true, 120, 60);
    list.add("x", 1);
    list.add("y", 2);
    list.add("z", 3);
    ClockedMenuPanel screen = screenWith(new Widget[] {combo, list});

    screen.handleKey(7); // opens the popup: the combo takes the keys
    screen.handleKey(6);
    screen.handleKey(6);
    // 100, 200 and 300 are the values of a, b and c, not positions.
    assertEquals(300, combo.getSelectedIndex());
    // a press on the popup's first row (below the box) picks it, a tap there fires it
    combo.handlePointer(1, 10, combo.getHeight() + 5);
    assertEquals(100, combo.getSelectedIndex());
    // Action 3 at the same row is the tap, which the next key 7 turns into a hand-over.
    combo.handlePointer(3, 10, combo.getHeight() + 5);
    screen.handleKey(7); // the tap's key
    assertEquals(1, handed.size());
    assertSame(combo, handed.elementAt(0));
    assertEquals(100, combo.getSelectedIndex());
    int preferred = combo.getPreferredWidth();
    combo.setWidth(100); // its frame keeps its width
    // Setting a width does not change the preferred width.
    assertEquals(preferred, combo.getPreferredWidth());

    screen.setFocus(list);
    screen.handleKey(7);
    screen.handleKey(6);
    screen.handleKey(6);
    // ItemList's getSelectedIndex is a position: two moves down from x give 2, not the value 3.
    assertEquals(2, list.getSelectedIndex());
    // y 6 is inside the first row, which starts 4 pixels down, so the selection goes to position
    // 0.
    list.handlePointer(1, 10, 6); // the first row starts 4 pixels down
    assertEquals(0, list.getSelectedIndex());
    screen.handleKey(7);
    assertSame(list, handed.elementAt(1));
    assertEquals(0, list.getSelectedIndex());
  }

  @Test
  public void textFieldEditedInThePhonesTextBox() throws Exception {
    TextField field = new TextField(Theme.defaultTheme, "old", 20, 0, 120, 1);
    ClockedMenuPanel screen = screenWith(new Widget[] {field});
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();

    // Key 7 opens the field's TextBox.
    screen.handleKey(7);
    edit(display, field, "new", javax.microedition.lcdui.Command.OK);
    assertEquals("new", field.getText());
    assertEquals(1, handed.size());
    assertSame(field, handed.elementAt(0));

    screen.handleKey(7);
    // CANCEL keeps the old text and hands nothing over.
    edit(display, field, "dropped", javax.microedition.lcdui.Command.CANCEL);
    assertEquals("new", field.getText());
    assertEquals(1, handed.size());

    // a choice field's text longer than its size is cut, as a text field's
    ChoiceField choice = new ChoiceField(Theme.defaultTheme, "Say hello", 5, new String[] {"B"},
        new String[] {"<b>{#c}</b>"}, 120, 1);
    // Size 5 cuts the 9-character text to its first five characters.
    assertEquals("Say h", choice.getText());
  }

  /** Types text into the field's TextBox once it shows, then picks the command of that type. */
  private static void edit(DisplayAccess display, TextField field, String text, int commandType)
      throws InterruptedException {
    // Waits up to 100 x 20 ms for the field's TextBox to become current.
    for (int i = 0; i < 100 && display.getCurrent() != field.textBox; i++) {
      Thread.sleep(20);
    }
    Displayable box = display.getCurrent();
    assertSame(field.textBox, box);
    field.textBox.setString(text);
    Vector commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      javax.microedition.lcdui.Command c = ((CommandUI)commands.elementAt(i)).getCommand();
      if (c.getCommandType() == commandType) {
        // Fires every command of the requested type the box shows.
        display.commandAction(c, box);
      }
    }
    // Waits for the box to be replaced, so the text and hand-over have been applied before the
    // caller checks.
    for (int i = 0; i < 100 && display.getCurrent() == box; i++) {
      Thread.sleep(20);
    }
  }
}
