package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Empty room of a given size in a layout (widget 24).
 */
public final class Spacer extends Widget {

  public Spacer(int width, int height) {
    super(width, height);
  }

  public final int getType() {
    return 15;
  }

  public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
  }
}
