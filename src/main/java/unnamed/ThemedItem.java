package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An activity mark in the theme's colours (widget 14): eight dots on a ring of one text line's
 * height, one lit dot moving on every value tenths of a second while the screen is shown. GameCanvas
 * runs it with the other Animatable items of its kind (12).
 */
public final class ThemedItem extends Widget implements Animatable {

  private final int period;
  private int step;
  private long stepTime;

  public ThemedItem(Theme theme, int value) {
    super(font.getHeight(), font.getHeight());
    this.theme = theme;
    this.period = Math.max(value, 1) * 100;
  }

  public final int getType() {
    return 12;
  }

  public final void reset() {
    step = 0;
    stepTime = System.currentTimeMillis();
  }

  public final int update() {
    long now = System.currentTimeMillis();
    if (now - stepTime < period) {
      return 0;
    }
    stepTime = now;
    step = (step + 1) & 7;
    return 1;
  }

  public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
    // dot centres on a ring, clockwise from the top: x and y in eighths of the radius
    final int[] dx = { 0, 6, 8, 6, 0, -6, -8, -6 };
    final int[] dy = { -8, -6, 0, 6, 8, 6, 0, -6 };
    int dot = Math.max(width / 5, 2);
    int r = (width - dot) / 2;
    int cx = x + width / 2;
    int cy = y + height / 2;
    for (int i = 0; i < 8; i++) {
      g.setColor(theme.getColor(i == step ? 5 : 1));
      g.fillArc(cx + dx[i] * r / 8 - dot / 2, cy + dy[i] * r / 8 - dot / 2, dot, dot, 0, 360);
    }
  }
}
