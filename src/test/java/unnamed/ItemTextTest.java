package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;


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

/** Job 4: rich text with styled words and a link, wrapped in a layout. */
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
    // plain words are no link
    assertNull(layout.findEntryAt(1, layout.offsetOf(layout.getRow(0).itemAt(0), null) + 2, true));
  }
}
