/*
 * Checks how Layout places widgets in rows. It covers wrapping, row breaks and alignment, the room
 * a panel's frame takes, and how a hidden child layout drops out of height, focus search and
 * lookups. Box supplies widgets of a fixed size that draw nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest {

  static final class Box extends Widget {
    private final boolean selectable;

    /**
     * The width and height go to Widget unchanged, so each test can predict offsets from these
     * numbers alone.
     */
    Box(int w, int h, boolean selectable) {
      super(w, h);
      this.selectable = selectable;
    }

    public int getType() {
      return 99;
    }

    public boolean isSelectable() {
      return selectable;
    }

    public void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
  }

  @Test
  public void itemsWrapWhenTheRowIsFullAndNullStartsARow() {
    Layout layout = new Layout(Theme.defaultTheme, 100, (byte)0);
    Box a = new Box(40, 10, false);
    Box b = new Box(40, 6, false);
    Box c = new Box(40, 10, false);
    layout.add(a);
    layout.add(b);
    layout.add(c);
    // A null entry ends the current row even though d would fit beside c (40 + 30 ≤ 100).
    layout.add(null);
    layout.setAlign((byte)1);
    Box d = new Box(30, 5, false);
    layout.add(d);

    int[] x = new int[1];
    // Rows seem bottom-aligned: the row is 10 high and b is 6, so b sits at y 4.
    assertEquals(4, layout.offsetOf(b, x));
    assertEquals(40, x[0]);
    // c would end at 120 in row 0, past the width of 100, so it wraps to row 1 at y 10.
    assertEquals(10, layout.offsetOf(c, x));
    assertEquals(0, x[0]);
    assertEquals(20, layout.offsetOf(d, x));
    // With align 1, d is pushed right: 100 - 30 = 70.
    assertEquals(70, x[0]);
    // Three rows of heights 10, 10 and 5.
    assertEquals(25, layout.getHeight());
    assertSame(layout, d.getParent());
    // 120 is a, b and c side by side (3 × 40), wider than the layout's 100.
    assertEquals(120, layout.getPreferredWidth());
  }

  @Test
  public void aPanelIsInsetByItsFrameOrBorder() {
    ColorSet frame = ColorSet.create(90, "none");
    frame.setPart(7, 0, 0, 1, 1);
    frame.setPart(1, 0, 0, 1, 2);
    frame.setPart(3, 0, 0, 3, 1);
    // Parts 7, 1, 3 and 5 give the insets checked below.
    frame.setPart(5, 0, 0, 1, 4); // left 1, top 2, right 3, bottom 4
    LabelView framed = new LabelView(Theme.defaultTheme, 100, (byte)0, frame, -1, false);
    framed.add(new Box(20, 10, false));
    framed.pack();
    assertEquals(100, framed.getWidth());
    // 100 - 1 (left) - 3 (right) = 96.
    assertEquals(96, framed.getContentWidth());
    // 2 (top) + 10 (the box) + 4 (bottom) = 16.
    assertEquals(16, framed.getHeight());
    // a plain border, not a rounded one, takes no room
    assertEquals(100, new LabelView(Theme.defaultTheme, 100, (byte)0, false).getContentWidth());
  }

  @Test
  public void hiddenChildLayoutTakesNoRoomAndNoFocus() {
    Layout screen = new Layout(Theme.defaultTheme, 100, (byte)0);
    LabelView child = screen.createChild(4, true, -1, null, false);
    Box inChild = new Box(20, 10, true);
    child.add(inChild);
    screen.addChild(child);
    Box below = new Box(20, 10, true);
    below.setId((short)9);
    screen.add(below);
    ClipRect view = ClipRect.obtain(0, 0, 100, 15);
    boolean[] stop = {false};

    // With nothing focused, the search enters the child and finds its selectable box.
    assertSame(inChild, screen.findNext(null, 0, view, stop));
    // Starting from the child itself, the search moves on to the next entry after it.
    assertSame(below, screen.findNext(child, 0, view, stop));
    assertSame(child, screen.findChild(4));
    assertEquals(20, screen.getHeight());

    screen.setChildShown(4, false);
    // Only below's row is left once the child is hidden.
    assertEquals(10, screen.getHeight());
    assertSame(below, screen.findNext(null, 0, view, stop));
    assertFalse(screen.containsEntry(inChild, true));
    assertTrue(screen.containsEntry(below, true));
    assertSame(below, screen.findWidget(9, true));

    screen.add(null);
    screen.add(new Box(20, 10, true));
    ClipRect top = ClipRect.obtain(0, 0, 100, 8);
    stop[0] = false;
    // The next box starts at y 10, outside the 8-pixel view, so the search returns null and sets
    // stop.
    assertNull(screen.findNext(below, 0, top, stop));
    assertTrue(stop[0]);
  }
}
