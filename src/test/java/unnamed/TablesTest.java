package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table/animation item (widget 8), the grid layout (17) and the history (15), built
 * the way GameCanvas.readObject builds them.
 */
public class TablesTest {

  @BeforeClass
  public static void device() throws InterruptedException {
    Emulator.start();
  }

  /** Black pixels inside the given columns of the item's picture (its border left out). */
  private static int inkIn(Widget item, int fromX, int toX) {
    Image img = Image.createImage(item.getWidth() + 2, item.getHeight() + 4);
    Graphics g = img.getGraphics();
    item.paint(g, 0, 0, (byte)0, ClipRect.obtain(0, 0, img.getWidth(), img.getHeight()));
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    int n = 0;
    for (int y = 2; y < item.getHeight(); y++) {
      for (int x = Math.max(fromX, 1); x < toX; x++) {
        if ((rgb[y * img.getWidth() + x] & 0xffffff) == 0) {
          n++;
        }
      }
    }
    return n;
  }

  private static TableItem table(int stop) {
    // as readObject case 8: size, colours, frames with (duration, next, cells), text cells
    TableItem table = new TableItem(80, 20, 0xFFFFFF, 0x000000);
    table.setColumnCount(2);
    table.setColumn(0, 30, 1, 1);
    table.setTextCell(0, 0, "AAA", 2, 2, 0x000000, (byte)0, (byte)0, (byte)0, (byte)1);
    table.setColumn(1, 30, 0, 1);
    table.setTextCell(1, 0, "BBB", 44, 2, 0x000000, (byte)0, (byte)0, (byte)0, (byte)1);
    table.setSelection(stop);
    table.reset();
    return table;
  }

  @Test
  public void tablePaintsItsCellsAndMovesToTheNextFrame() throws Exception {
    TableItem table = table(0);
    assertTrue(inkIn(table, 0, 40) > 0);
    assertEquals(0, inkIn(table, 40, 79));
    Thread.sleep(60);
    assertEquals(1, table.update());
    assertEquals(0, inkIn(table, 0, 40));
    assertTrue(inkIn(table, 40, 79) > 0);
  }

  @Test
  public void animationReportsItsStopFrame() throws Exception {
    TableItem table = table(2);
    assertEquals(0, table.update());
    Thread.sleep(60);
    assertEquals(1, table.update());
    // frame 2 (index 1) shows: GameCanvas sends 106 on this 3
    assertEquals(3, table.update());
    assertEquals(0, table.update());
  }

  private static Object[] cell(int height) {
    return new Object[] { new Spacer(5, height) };
  }

  @Test
  public void gridPlacesCellsByColumnPercentagesAndSpans() {
    Theme theme = Theme.get(-1, null);
    // as readObject case 17: columns 25/25/50 % of 112 (4 pixels a column go to the cells' insets)
    GridLayout grid = new GridLayout(theme, 112, 2, new int[] { 25, 25, 50 }, (byte)1);
    grid.newRow();
    grid.addCell(cell(10), 1, 0, -1);
    grid.addCell(cell(10), 1, 0, -1);
    grid.addCell(cell(16), 1, 0, -1);
    grid.newRow();
    grid.addCell(cell(10), 2, 0, -1);
    grid.addCell(cell(10), 1, 0, -1);
    Layout screen = new Layout(theme, 112, (byte)0);
    grid.attachTo(screen);

    Vector cells = new Vector();
    screen.collect(cells, 0);
    assertEquals(5, cells.size());
    int[] widths = { 29, 29, 54, 58, 54 };
    int[] xs = { 0, 29, 58, 0, 58 };
    int[] heights = { 20, 20, 20, 14, 14 };
    int[] x = new int[1];
    for (int i = 0; i < 5; i++) {
      Widget w = (Widget)cells.elementAt(i);
      screen.offsetOf(w, x);
      assertEquals("width of cell " + i, widths[i], w.getWidth());
      assertEquals("x of cell " + i, xs[i], x[0]);
      // the cells of a row are padded to the row's height
      assertEquals("height of cell " + i, heights[i], w.getHeight());
    }
    // a child replaced in a cell re-pads its row
    LabelView third = (LabelView)cells.elementAt(2);
    third.replaceEntry(third.getRow(0).itemAt(0), new Spacer(5, 4));
    assertEquals(14, ((Widget)cells.elementAt(0)).getHeight());
    assertEquals(14, third.getHeight());
  }

  @Test
  public void historyKeepsItsNewestLinesUpToItsCapacity() {
    Theme theme = Theme.get(-1, null);
    ClockedMenuPanel screen = new ClockedMenuPanel(theme, 176, 220, (byte)0, false);
    // as readObject case 15 (mode = capacity) and opcode 23
    HistoryItem history = new HistoryItem(theme, 150, (byte)3);
    screen.add(history);
    for (int i = 1; i <= 4; i++) {
      history.setText("L" + i);
    }
    assertEquals(13, history.getType());
    StringBuffer shown = new StringBuffer();
    for (int i = 0; i < history.getItems().size(); i++) {
      Container row = history.getRow(i);
      for (int j = 0; j < row.count(); j++) {
        shown.append(((LabelItem)row.itemAt(j)).text).append(' ');
      }
    }
    assertEquals("L4 L3 L2 ", shown.toString());
  }
}
