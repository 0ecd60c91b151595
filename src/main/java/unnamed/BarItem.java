package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bar of the given width filled from the left over fill pixels (widget 16), inside a frame
 * of the theme's colours with inset pixels around the fill.
 */
public final class BarItem extends Widget {

  private final int inset;
  private final int fill;

  public BarItem(Theme theme, int width, int inset, int fill) {
    super(width, font.getHeight() / 2 + 2 * inset);
    this.theme = theme;
    this.inset = inset;
    this.fill = fill;
  }

  public final int getType() {
    return 14;
  }

  public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
    g.setColor(theme.getColor(4));
    g.fillRect(x, y, width, height);
    g.setColor(theme.getColor(1));
    g.drawRect(x, y, width - 1, height - 1);
    g.setColor(theme.getColor(5));
    g.fillRect(x + inset, y + inset, Math.min(fill, width - 2 * inset), height - 2 * inset);
  }
}
