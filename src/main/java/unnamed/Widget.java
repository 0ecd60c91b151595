package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.GameCanvas;

/**
 * Base of every item a screen shows. An item sits in a Layout (its parent), draws itself with
 * paint, and hands its activation to the listener of the screen it is on.
 */
public abstract class Widget {

  /** The canvas the items are shown on. */
  public static GameCanvas canvas;
  /** The store the items take their images from. */
  public static Display imageCache;
  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public Theme theme;
  protected int width;
  protected int height;
  public Widget parent;
  protected short id;

  public Widget() {
  }

  public Widget(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static void setCanvas(GameCanvas canvas) {
    Widget.canvas = canvas;
    Metrics.initSizes(canvas);
  }

  public abstract int getType();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = (short)id;
  }

  /** The screen this item is on, or null while it is on none. */
  public ClockedMenuPanel getPanel() {
    Widget w = this;
    while (w != null && !(w instanceof ClockedMenuPanel)) {
      w = w.parent;
    }
    return (ClockedMenuPanel)w;
  }

  /** The layout holding this item; null when the parent is no layout (or there is none). */
  public Layout getParent() {
    return parent instanceof Layout ? (Layout)parent : null;
  }

  public void setParent(Widget parent) {
    this.parent = parent;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** Narrows the item to at most the given width where it can; a fixed item keeps its size. */
  public void setWidth(int width) {
  }

  public int getPreferredWidth() {
    return width;
  }

  public void setTheme(Theme theme) {
    this.theme = theme;
  }

  /** state: 0 normal, 1 focused, 2 focused and pressed. */
  public abstract void paint(Graphics g, int x, int y, byte state, ClipRect clip);

  public boolean isSelectable() {
    return false;
  }

  public void highlight() {
  }

  public void unhighlight() {
  }

  /** Fire on the focused item; true when it becomes the pressed item that takes the keys. */
  public boolean activate() {
    return false;
  }

  /** The pressed state ends. */
  public void dismiss() {
  }

  /** Returns the key, or 0 when the key was used up. */
  public int handleKey(int key) {
    return key;
  }

  public boolean handlePointer(int type, int x, int y) {
    return false;
  }

  protected boolean hitTest(int x, int y) {
    return contains(x, y);
  }

  protected final boolean contains(int x, int y) {
    return x >= 0 && x < width && y >= 0 && y < height;
  }

  public Command[] getLeftCommands() {
    return null;
  }

  public Command[] getRightCommands() {
    return null;
  }

  public void commandAction(Command command) {
  }

  /** Hands source to the listener of the nearest LabelView above that has one. */
  public void notifyParent(Widget source) {
    for (Widget w = parent; w != null; w = w.parent) {
      if (w instanceof LabelView && ((LabelView)w).getListener() != null) {
        ((LabelView)w).getListener().attach(source);
        return;
      }
    }
  }

  /** Tells the parent that this item changed its size. */
  public void updateLayout(boolean widthChanged, boolean heightChanged) {
    if (parent != null) {
      parent.onChildChanged(this, widthChanged, heightChanged);
    }
  }

  protected void onChildChanged(Widget child, boolean widthChanged, boolean heightChanged) {
  }

  /** A 6 pixel wide bar; nothing when the content fits. */
  public static void drawScrollbar(Graphics g, Theme theme, int x, int y, int height, int contentHeight, int offset) {
    if (contentHeight <= height || height <= 0) {
      return;
    }
    g.setColor(theme.getColor(4));
    g.fillRect(x, y, 6, height);
    g.setColor(theme.getColor(1));
    g.drawRect(x, y, 5, height - 1);
    int thumb = Math.max(height * height / contentHeight, 4);
    int thumbY = y + (height - thumb) * offset / (contentHeight - height);
    g.setColor(theme.getColor(5));
    g.fillRect(x + 1, thumbY, 4, thumb);
  }

  public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
    g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** text cut to fit width, ending in "..." when cut (Metrics, TextField; all pass false). */
  public static String truncate(String text, Font f, int width, boolean unused) {
    if (f.stringWidth(text) <= width) {
      return text;
    }
    int n = text.length();
    while (n > 0 && f.stringWidth(text.substring(0, n)) + f.stringWidth("...") > width) {
      n--;
    }
    return text.substring(0, n) + "...";
  }
}
