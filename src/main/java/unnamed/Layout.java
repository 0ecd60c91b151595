package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Items in rows: each item goes to the right of the one before, and the row wraps when the next
 * item does not fit the content width. add(null) starts a new row. A child layout takes a row of
 * its own, which is shown or hidden by the child's id. Items in a row stand on its bottom line;
 * a row is aligned left (0), right (1) or centred (2).
 */
public class Layout extends Widget {

  private Vector rows = new Vector();
  byte align;
  /** Shown when added by addChild (createChild's flag). */
  boolean shown = true;

  public Layout(Theme theme, int width, byte align) {
    super(width, 0);
    this.theme = theme;
    this.align = align;
  }

  public int getType() {
    return 0;
  }

  public final Theme getTheme() {
    return theme;
  }

  protected int getMarginLeft() {
    return 0;
  }

  protected int getMarginTop() {
    return 0;
  }

  protected int getMarginRight() {
    return 0;
  }

  protected int getMarginBottom() {
    return 0;
  }

  public final int getContentWidth() {
    return width - getMarginLeft() - getMarginRight();
  }

  /** The width taken in the last row, so a paragraph knows the room left in it. */
  public final int getLastRowWidth() {
    if (rows.isEmpty()) {
      return 0;
    }
    Container row = (Container)rows.lastElement();
    return row.hasAttributes() ? 0 : row.getContentWidth();
  }

  public int getHeight() {
    int h = getMarginTop() + getMarginBottom();
    for (int i = 0; i < rows.size(); i++) {
      h += ((Container)rows.elementAt(i)).getMaxHeight();
    }
    return h;
  }

  /** The widest line when nothing wraps. */
  public int getPreferredWidth() {
    int best = 0;
    int line = 0;
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      if (row.hasAttributes()) {
        best = Math.max(best, row.itemAt(0).getPreferredWidth());
        line = 0;
        continue;
      }
      if (row.showEmpty) {
        line = 0;
      }
      line += row.getContentWidth();
      best = Math.max(best, line);
    }
    return best + getMarginLeft() + getMarginRight();
  }

  public void setWidth(int width) {
    if (this.width > width) {
      applyWidth(width);
    }
  }

  public final Vector getItems() {
    return rows;
  }

  public final Container getRow(int index) {
    return (Container)rows.elementAt(index);
  }

  public final byte getAlign() {
    return align;
  }

  public final int getLineAlignment(int row) {
    return ((Container)rows.elementAt(row)).type;
  }

  /** Later items use the alignment, from a new row on. */
  public void setAlign(byte align) {
    this.align = align;
    if (rows.isEmpty()) {
      return;
    }
    Container last = (Container)rows.lastElement();
    if (last.isEmpty() && !last.hasAttributes()) {
      rows.setElementAt(new Container(align, last.showEmpty), rows.size() - 1);
    } else {
      rows.addElement(new Container(align, true));
    }
  }

  /** Adds an item; null starts a new row (twice gives an empty line). */
  public void add(Widget w) {
    if (w == null) {
      rows.addElement(new Container(align, true));
      return;
    }
    place(w);
    w.setParent(this);
  }

  private void place(Widget w) {
    Container row = rows.isEmpty() ? null : (Container)rows.lastElement();
    if (row == null || row.hasAttributes()
        || !row.isEmpty() && row.getContentWidth() + w.getWidth() > getContentWidth()) {
      row = new Container(align, false);
      rows.addElement(row);
    }
    row.add(w);
  }

  /** A child layout on a row of its own. */
  public void addChild(Layout child) {
    Boolean on = child.shown ? Boolean.TRUE : Boolean.FALSE;
    Container row = new Container(align, new Object[] {new Integer(child.getId()), on, on});
    row.add(child);
    rows.addElement(row);
    child.setParent(this);
  }

  /** A child layout (not added yet) with this layout's theme and width. */
  public LabelView createChild(int id, boolean shown, int bgColor, ColorSet frame, boolean rounded) {
    LabelView child = new LabelView(theme, getContentWidth(), align, frame, bgColor, rounded);
    child.setId((short)id);
    child.shown = shown;
    return child;
  }

  public LabelView findChild(int id) {
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      if (row.hasAttributes()) {
        Layout child = (Layout)row.itemAt(0);
        if (child.getId() == id && child instanceof LabelView) {
          return (LabelView)child;
        }
        LabelView found = child.findChild(id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Shows or hides the child layout with the id. */
  public void setChildShown(int id, boolean shown) {
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      if (row.hasAttributes()) {
        Layout child = (Layout)row.itemAt(0);
        if (child.getId() == id) {
          child.shown = shown;
          row.setEnabled(shown);
          onVisibilityChanged(true);
          return;
        }
        child.setChildShown(id, shown);
      }
    }
  }

  public void removeAll() {
    rows.removeAllElements();
  }

  /** Places the items again, for items that changed their size. */
  public void layout() {
    Vector old = rows;
    rows = new Vector();
    byte saved = align;
    for (int i = 0; i < old.size(); i++) {
      Container row = (Container)old.elementAt(i);
      if (row.hasAttributes()) {
        rows.addElement(row);
        continue;
      }
      align = row.type;
      if (row.showEmpty) {
        rows.addElement(new Container(row.type, true));
      }
      for (int j = 0; j < row.count(); j++) {
        place(row.itemAt(j));
      }
    }
    align = saved;
    onVisibilityChanged(true);
  }

  /** A new width: paragraphs are wrapped anew, wider items narrowed. */
  public void applyWidth(int width) {
    this.width = width;
    Vector old = rows;
    rows = new Vector();
    byte saved = align;
    ItemText text = null;
    for (int i = 0; i < old.size(); i++) {
      Container row = (Container)old.elementAt(i);
      if (row.hasAttributes()) {
        ((Layout)row.itemAt(0)).applyWidth(getContentWidth());
        rows.addElement(row);
        text = null;
        continue;
      }
      align = row.type;
      if (row.showEmpty && !isBreakOf(text, old, i, true)) {
        rows.addElement(new Container(row.type, true));
      }
      for (int j = 0; j < row.count(); j++) {
        Widget w = row.itemAt(j);
        ItemText t = w instanceof Component ? ((Component)w).target : null;
        if (t != null) {
          // the paragraph lays all its pieces out again at the new width
          if (t != text) {
            text = t;
            t.clearItems();
            t.attachTo(this);
          }
          continue;
        }
        text = null;
        w.setWidth(getContentWidth());
        place(w);
      }
    }
    align = saved;
    onVisibilityChanged(true);
  }

  /**
   * Whether the row break at index i is one the paragraph makes itself: a break inside the
   * paragraph being laid out, or (first) the break its first piece starts with.
   */
  private static boolean isBreakOf(ItemText text, Vector rows, int i, boolean first) {
    Widget next = null;
    for (int k = i; k < rows.size() && next == null; k++) {
      Container row = (Container)rows.elementAt(k);
      if (row.hasAttributes()) {
        return false;
      }
      if (!row.isEmpty()) {
        next = row.itemAt(0);
      }
    }
    if (!(next instanceof Component) || ((Component)next).target == null) {
      return false;
    }
    ItemText t = ((Component)next).target;
    if (t == text) {
      return true;
    }
    Container row = (Container)rows.elementAt(i);
    return first && t.startsWithBreak() && !row.isEmpty() && row.itemAt(0) == next;
  }

  /** The layout measures itself again and tells its parent when its height changed. */
  protected void onVisibilityChanged(boolean heightChanged) {
    int h = getHeight();
    if (h != height) {
      height = h;
      updateLayout(false, true);
    }
  }

  protected void onChildChanged(Widget child, boolean widthChanged, boolean heightChanged) {
    layout();
  }

  public void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
    clip.applyClip(g);
    int rowY = y + getMarginTop();
    int content = getContentWidth();
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      int h = row.getMaxHeight();
      if (h == 0) {
        continue;
      }
      if (rowY >= clip.getBottom()) {
        break;
      }
      if (rowY + h > clip.getTop()) {
        int itemX = x + getMarginLeft() + offsetOf(row, content);
        for (int j = 0; j < row.count(); j++) {
          Widget w = row.itemAt(j);
          int itemY = rowY + h - w.getHeight();
          if (clip.intersects(itemX, itemY, w.getWidth(), w.getHeight())) {
            paintEntry(g, itemX, itemY, w, clip);
          }
          itemX += w.getWidth();
        }
      }
      rowY += h;
    }
  }

  /** Paints one item; the screen on top paints them all (it keeps the focused one for last). */
  public void paintEntry(Graphics g, int x, int y, Widget entry, ClipRect clip) {
    Layout p = getParent();
    if (p != null) {
      p.paintEntry(g, x, y, entry, clip);
    } else {
      entry.paint(g, x, y, (byte)0, clip);
    }
  }

  private static int offsetOf(Container row, int content) {
    if (row.hasAttributes()) {
      return 0;
    }
    if (row.type == 1) {
      return content - row.getContentWidth();
    }
    if (row.type == 2) {
      return (content - row.getContentWidth()) / 2;
    }
    return 0;
  }

  /** Number of the items (shown or not), child layouts counted as one. */
  private int count() {
    int n = 0;
    for (int i = 0; i < rows.size(); i++) {
      n += ((Container)rows.elementAt(i)).count();
    }
    return n;
  }

  /**
   * The items in order with their places; items of hidden rows get no entry (null).
   */
  private Widget[] entries(int[] xs, int[] ys) {
    Widget[] ws = new Widget[xs.length];
    int n = 0;
    int rowY = getMarginTop();
    int content = getContentWidth();
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      int h = row.getMaxHeight();
      int itemX = getMarginLeft() + offsetOf(row, content);
      for (int j = 0; j < row.count(); j++) {
        Widget w = row.itemAt(j);
        if (h > 0) {
          ws[n] = w;
          xs[n] = itemX;
          ys[n] = rowY + h - w.getHeight();
        }
        n++;
        itemX += w.getWidth();
      }
      rowY += h;
    }
    return ws;
  }

  /** The y of a child in this layout; its x goes into xOut[0] when given. */
  public int offsetOf(Widget child, int[] xOut) {
    int n = count();
    int[] xs = new int[n];
    int[] ys = new int[n];
    Widget[] ws = entries(xs, ys);
    for (int i = 0; i < n; i++) {
      if (ws[i] == child) {
        if (xOut != null) {
          xOut[0] = xs[i];
        }
        return ys[i];
      }
    }
    if (xOut != null) {
      xOut[0] = 0;
    }
    return 0;
  }

  /**
   * -1 when the item (ending at bottom) lies above the view from top of the given height, 1 when
   * it lies below, 0 when it shows at least in part.
   */
  public static int compareVisibility(Widget w, int bottom, int top, int height) {
    if (bottom <= top) {
      return -1;
    }
    if (bottom - w.getHeight() >= top + height) {
      return 1;
    }
    return 0;
  }

  /**
   * The next selectable item after cursor (from the start when null) that shows in the view;
   * y is this layout's top in the view. stop[0] is set when the search passed the view's bottom.
   */
  public Widget findNext(Widget cursor, int y, ClipRect view, boolean[] stop) {
    int n = count();
    int[] xs = new int[n];
    int[] ys = new int[n];
    Widget[] ws = entries(xs, ys);
    int i = 0;
    if (cursor != null) {
      while (i < n && ws[i] != cursor) {
        i++;
      }
      i++;
    }
    for (; i < n; i++) {
      Widget w = ws[i];
      if (w == null) {
        continue;
      }
      int top = y + ys[i];
      if (top >= view.getBottom()) {
        stop[0] = true;
        return null;
      }
      if (w.isSelectable()) {
        if (top + w.getHeight() > view.getTop()) {
          return w;
        }
      } else if (w instanceof Layout) {
        Widget found = ((Layout)w).findNext(null, top, view, stop);
        if (found != null || stop[0]) {
          return found;
        }
      }
    }
    return null;
  }

  /** As findNext, backwards; stop[0] is set when the search passed the view's top. */
  public Widget findPrevious(Widget cursor, int y, ClipRect view, boolean[] stop) {
    int n = count();
    int[] xs = new int[n];
    int[] ys = new int[n];
    Widget[] ws = entries(xs, ys);
    int i = n - 1;
    if (cursor != null) {
      while (i >= 0 && ws[i] != cursor) {
        i--;
      }
      i--;
    }
    for (; i >= 0; i--) {
      Widget w = ws[i];
      if (w == null) {
        continue;
      }
      int top = y + ys[i];
      if (top + w.getHeight() <= view.getTop()) {
        stop[0] = true;
        return null;
      }
      if (w.isSelectable()) {
        if (top < view.getBottom()) {
          return w;
        }
      } else if (w instanceof Layout) {
        Widget found = ((Layout)w).findPrevious(null, top, view, stop);
        if (found != null || stop[0]) {
          return found;
        }
      }
    }
    return null;
  }

  /** The selectable item under the point (in this layout's coordinates), or null. */
  public Widget findEntryAt(int x, int y, boolean recursive) {
    int n = count();
    int[] xs = new int[n];
    int[] ys = new int[n];
    Widget[] ws = entries(xs, ys);
    for (int i = 0; i < n; i++) {
      Widget w = ws[i];
      if (w == null || x < xs[i] || x >= xs[i] + w.getWidth() || y < ys[i] || y >= ys[i] + w.getHeight()) {
        continue;
      }
      if (w.isSelectable() && w.hitTest(x - xs[i], y - ys[i])) {
        return w;
      }
      if (recursive && w instanceof Layout) {
        return ((Layout)w).findEntryAt(x - xs[i], y - ys[i], true);
      }
      return null;
    }
    return null;
  }

  public Widget findWidget(int id, boolean recursive) {
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      for (int j = 0; j < row.count(); j++) {
        Widget w = row.itemAt(j);
        if (!row.hasAttributes() && w.getId() == id) {
          return w;
        }
        if (recursive && w instanceof Layout) {
          Widget found = ((Layout)w).findWidget(id, true);
          if (found != null) {
            return found;
          }
        }
      }
    }
    return null;
  }

  /** Adds the items of the type to out, those in child layouts too. */
  public void collect(Vector out, int type) {
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      for (int j = 0; j < row.count(); j++) {
        Widget w = row.itemAt(j);
        if (w.getType() == type) {
          out.addElement(w);
        }
        if (w instanceof Layout) {
          ((Layout)w).collect(out, type);
        }
      }
    }
  }

  /** Whether the item is in this layout, in a shown row (recursive: in a shown child layout too). */
  public boolean containsEntry(Widget w, boolean recursive) {
    for (int i = 0; i < rows.size(); i++) {
      Container row = (Container)rows.elementAt(i);
      if (!row.isEnabled()) {
        continue;
      }
      for (int j = 0; j < row.count(); j++) {
        Widget item = row.itemAt(j);
        if (item == w) {
          return true;
        }
        if (recursive && item instanceof Layout && ((Layout)item).containsEntry(w, true)) {
          return true;
        }
      }
    }
    return false;
  }

  public void replaceEntry(Widget old, Widget w) {
    replace(old, w, null);
  }

  /** Puts the paragraph's pieces where old is. */
  public void replaceWithTarget(Widget old, ItemText text) {
    replace(old, null, text);
  }

  /**
   * old (with the other pieces of its paragraph) makes room for w or for the pieces of text;
   * what follows is placed again behind them.
   */
  private void replace(Widget old, Widget w, ItemText text) {
    int r = 0;
    int index = -1;
    for (; r < rows.size(); r++) {
      if ((index = ((Container)rows.elementAt(r)).indexOf(old)) >= 0) {
        break;
      }
    }
    if (index < 0) {
      return;
    }
    ItemText oldText = old instanceof Component ? ((Component)old).target : null;
    Container row = (Container)rows.elementAt(r);
    Vector tail = new Vector();
    Container rest = new Container(row.type, false);
    for (int j = index + 1; j < row.count(); j++) {
      rest.add(row.itemAt(j));
    }
    tail.addElement(rest);
    for (int k = r + 1; k < rows.size(); k++) {
      tail.addElement(rows.elementAt(k));
    }
    rows.setSize(r + 1);
    row.truncate(index);
    byte saved = align;
    align = row.type;
    if (text != null) {
      text.attachTo(this);
    } else {
      place(w);
      w.setParent(this);
    }
    for (int k = 0; k < tail.size(); k++) {
      Container c = (Container)tail.elementAt(k);
      if (c.hasAttributes()) {
        rows.addElement(c);
        continue;
      }
      align = c.type;
      if (c.showEmpty && !(oldText != null && isBreakOf(oldText, tail, k, false))) {
        rows.addElement(new Container(c.type, true));
      }
      for (int j = 0; j < c.count(); j++) {
        Widget item = c.itemAt(j);
        if (oldText == null || !(item instanceof Component) || ((Component)item).target != oldText) {
          place(item);
        }
      }
    }
    align = saved;
    if (oldText != null) {
      // the pieces of the old paragraph before old go as well, with rows left empty by them
      for (int k = r; k >= 0; k--) {
        Container c = (Container)rows.elementAt(k);
        boolean had = false;
        for (int j = c.count() - 1; j >= 0; j--) {
          Widget item = c.itemAt(j);
          if (item instanceof Component && ((Component)item).target == oldText) {
            c.removeAt(j);
            had = true;
          }
        }
        if (had && c.isEmpty()) {
          rows.removeElementAt(k);
        }
      }
    }
    onVisibilityChanged(true);
  }
}
