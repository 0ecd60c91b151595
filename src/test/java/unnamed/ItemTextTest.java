package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Hashtable;


import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Rich text with styled words and a link, wrapped in a layout. */
public class ItemTextTest {

  @BeforeClass
  public static void device() throws Exception {
    // fonts and images of MicroEmulator's device, without a MIDlet
    EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent component = new NoUiDisplayComponent();
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return component; }
      public InputMethod getDeviceInputMethod() { return input; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    DeviceFactory.setDevice(DeviceImpl.create(context, ItemTextTest.class.getClassLoader(),
        DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
  }

  @Test
  public void wrapsStyledWordsAndFindsTheLinkUnderAPoint() {
    Layout layout = new Layout(Theme.defaultTheme, 80, (byte)0);
    new ItemText(5, "<b>Bold words</b> and <i>some more</i> plain words <a href=\"next\">go on</a>",
        Theme.defaultTheme, layout);

    assertTrue(layout.getItems().size() > 2);
    LabelItem link = null;
    for (int r = 0; r < layout.getItems().size(); r++) {
      Container row = layout.getRow(r);
      assertTrue(row.getContentWidth() <= layout.getContentWidth());
      for (int i = 0; i < row.count(); i++) {
        LabelItem piece = (LabelItem)row.itemAt(i);
        assertEquals(5, piece.getId());
        if (piece.getUrl() != null) {
          link = piece;
        }
      }
    }
    assertTrue(((LabelItem)layout.getRow(0).itemAt(0)).font.isBold());

    int[] x = new int[1];
    int y = layout.offsetOf(link, x);
    assertSame(link, layout.findEntryAt(x[0] + 2, y + 2, true));
    assertEquals("next", link.getUrl());
    // a script's new text gives the link its width (its highlight and where a tap finds it)
    link.invoke(null, "setText", -768728284, new Expression[] {new ScriptString("go on and on")});
    assertEquals(link.font.stringWidth("go on and on"), link.getWidth());
    // plain words are no link
    assertNull(layout.findEntryAt(1, layout.offsetOf(layout.getRow(0).itemAt(0), null) + 2, true));
  }

  /** The pieces of the layout by their text. */
  private static Hashtable pieces(Layout layout) {
    Hashtable byText = new Hashtable();
    for (int r = 0; r < layout.getItems().size(); r++) {
      for (int i = 0; i < layout.getRow(r).count(); i++) {
        LabelItem piece = (LabelItem)layout.getRow(r).itemAt(i);
        byText.put(piece.text, piece);
      }
    }
    return byText;
  }

  @Test(timeout = 10000)
  public void readsDashedNamesUnquotedAndBareAttributesHashColorsAndSelfClosingTags() {
    Layout layout = new Layout(Theme.defaultTheme, 200, (byte)0);
    new ItemText(0, "<a data-x=\"1\" href=\"one\">a</a> <a href=two.htm>b</a> <a href=\"three\" hidden>c</a>"
        + " <font color=\"#0000ff\">d</font> <font color=ff0000>e</font><br/>f", Theme.defaultTheme, layout);
    assertEquals(2, layout.getItems().size());
    Hashtable shown = pieces(layout);
    assertEquals("one", ((LabelItem)shown.get("a")).getUrl());
    assertEquals("two.htm", ((LabelItem)shown.get("b")).getUrl());
    assertEquals("three", ((LabelItem)shown.get("c")).getUrl());
    assertEquals(0x0000ff, ((LabelItem)shown.get("d")).color);
    assertEquals(0xff0000, ((LabelItem)shown.get("e")).color);
  }

  @Test(timeout = 10000)
  public void runsLaidOutAgainKeepTheirLineBreaksAndALetterWiderThanTheViewIsAPiece() {
    Layout layout = new Layout(Theme.defaultTheme, 200, (byte)0);
    ItemText text = new ItemText(0, "aa<br>bb<br>cc", Theme.defaultTheme, layout);
    // laid out again from a run's first piece, the text still starts its lines there
    text.relayoutFrom(layout.getRow(1).itemAt(0));
    Layout again = new Layout(Theme.defaultTheme, 200, (byte)0);
    text.attachTo(again);
    assertEquals(3, again.getItems().size());
    // no later run starts a line: the run's old piece is not kept
    layout = new Layout(Theme.defaultTheme, 200, (byte)0);
    text = new ItemText(0, "aa<br>bb", Theme.defaultTheme, layout);
    text.relayoutFrom(layout.getRow(1).itemAt(0));
    again = new Layout(Theme.defaultTheme, 200, (byte)0);
    text.attachTo(again);
    assertEquals(1, again.getRow(1).count());
    // from a later piece of a wrapped run: its pieces go to the renderer again, the next line not
    layout = new Layout(Theme.defaultTheme, 40, (byte)0);
    text = new ItemText(0, "one two three<br>cc", Theme.defaultTheme, layout);
    text.relayoutFrom(layout.getRow(1).itemAt(0));
    Container last = layout.getRow(layout.getItems().size() - 1);
    assertEquals("three", ((LabelItem)last.itemAt(last.count() - 1)).text);
    // a view narrower than a letter gets one letter a piece
    layout = new Layout(Theme.defaultTheme, 1, (byte)0);
    new ItemText(0, "Wide", Theme.defaultTheme, layout);
    assertEquals(4, layout.getItems().size());
  }
}
