package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget 23: an empty item whose state in 100/114 packets (kind 17) is the screen script's
 * variables.
 */
public final class ScriptBlock extends Widget {
  private String source;

  public ScriptBlock() {
    super(0, 0);
  }

  public final void setSource(String source) {
    this.source = source;
  }

  public final int getType() {
    return 17;
  }

  public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
  }
}
