package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of text (widget 26; a line of a chat and a user of its picker in ChatView; the body of
 * a LabeledTextItem with a font). The characters that the bitmap font named fontKey holds are
 * drawn as its glyphs, each glyph pixel a scale x scale square; the others in the default font.
 * Tags: <left>, <center>, <right> set the alignment; <n> starts the name of the user the text is
 * about, which runs to the next tag or the end; <br> breaks the line; other tags are left out.
 * Lines wrap at maxWidth; a negative maxWidth keeps each line whole. The icon (a user's level)
 * is drawn before the text when showIcon is set; its room is kept either way, so names line up.
 */
public final class ChatEntry extends Widget implements MessageHandler {

  private final String fontKey;
  /** the text without its tags */
  private final String text;
  private String name = "";
  private byte align;
  private final int scale;
  private final Image icon;
  private final boolean showIcon;
  private BitmapFont glyphs;
  private int maxWidth;
  private String[] lines;
  private int lineHeight;
  private long userId;
  private int textColor = -1;
  private String statusText = "";

  public ChatEntry(Theme theme, int maxWidth, String fontKey, String markup, byte scale,
      Image icon, boolean showIcon) {
    this.theme = theme;
    this.maxWidth = maxWidth;
    this.fontKey = fontKey;
    this.scale = Math.max(1, scale);
    this.icon = icon;
    this.showIcon = showIcon;

    StringBuffer plain = new StringBuffer();
    int nameStart = -1;
    int i = 0;
    while (i < markup.length()) {
      int end = markup.charAt(i) == '<' ? markup.indexOf('>', i) : -1;
      String tag = end > i ? markup.substring(i + 1, end) : null;
      if (tag == null || !isTag(tag)) {
        plain.append(markup.charAt(i++));
        continue;
      }
      if (nameStart >= 0) {
        name = plain.toString().substring(nameStart);
        nameStart = -1;
      }
      if (tag.equals("left")) {
        align = 0;
      } else if (tag.equals("right")) {
        align = 1;
      } else if (tag.equals("center")) {
        align = 2;
      } else if (tag.equals("n")) {
        nameStart = plain.length();
      } else if (tag.equals("br")) {
        plain.append('\n');
      }
      i = end + 1;
    }
    text = plain.toString();
    if (nameStart >= 0) {
      name = text.substring(nameStart);
    }

    if (fontKey != null && fontKey.length() > 0) {
      glyphs = Display.getInstance().getFont(fontKey, this);
    }
    layout();
  }

  /** A word of letters, or / and one. */
  private static boolean isTag(String tag) {
    int start = tag.startsWith("/") ? 1 : 0;
    if (tag.length() <= start || tag.length() > 10) {
      return false;
    }
    for (int i = start; i < tag.length(); i++) {
      char c = tag.charAt(i);
      if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
        return false;
      }
    }
    return true;
  }

  public static int getScreenWidth() {
    return canvas.getScreenWidth();
  }

  public static int getScreenHeight() {
    return canvas.getScreenHeight();
  }

  private int iconRoom() {
    return icon != null ? icon.getWidth() + 2 : 0;
  }

  private int charWidth(char c) {
    int w = glyphs != null ? glyphs.charWidth(c) : 0;
    return w > 0 ? w * scale : font.charWidth(c);
  }

  private int stringWidth(String s) {
    int w = 0;
    for (int i = s.length() - 1; i >= 0; i--) {
      w += charWidth(s.charAt(i));
    }
    return w;
  }

  /** Breaks a line at the last space that fits in room (or before the char that does not fit). */
  private void wrap(String line, int room, Vector out) {
    while (maxWidth >= 0) {
      int w = 0;
      int space = -1;
      int cut = -1;
      for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);
        if (c == ' ') {
          space = i;
        }
        w += charWidth(c);
        if (w > room && i > 0) {
          cut = space > 0 ? space : i;
          break;
        }
      }
      if (cut < 0) {
        break;
      }
      out.addElement(line.substring(0, cut));
      line = line.substring(line.charAt(cut) == ' ' ? cut + 1 : cut);
    }
    out.addElement(line);
  }

  private void layout() {
    int room = maxWidth - iconRoom();
    Vector out = new Vector();
    int start = 0;
    for (int nl; (nl = text.indexOf('\n', start)) >= 0; start = nl + 1) {
      wrap(text.substring(start, nl), room, out);
    }
    wrap(text.substring(start), room, out);
    if (statusText.length() > 0) {
      wrap(statusText, room, out);
    }
    lines = new String[out.size()];
    out.copyInto(lines);

    lineHeight = Math.max(font.getHeight(), glyphs != null ? glyphs.getHeight() * scale : 0);
    int widest = 0;
    for (int i = 0; i < lines.length; i++) {
      widest = Math.max(widest, stringWidth(lines[i]));
    }
    width = iconRoom() + widest;
    height = Math.max(lines.length * lineHeight, icon != null ? icon.getHeight() : 0);
  }

  /** Lays the text out again and tells the parent when the size changed. */
  private void relayout() {
    int w = width;
    int h = height;
    layout();
    if (w != width || h != height) {
      updateLayout(w != width, h != height);
    }
  }

  public final void setWidth(int width) {
    if (maxWidth >= 0 && width != maxWidth) {
      maxWidth = width;
      relayout();
    }
  }

  /** The widest line unwrapped. */
  public final int getPreferredWidth() {
    int widest = stringWidth(statusText);
    int start = 0;
    for (int nl; (nl = text.indexOf('\n', start)) >= 0; start = nl + 1) {
      widest = Math.max(widest, stringWidth(text.substring(start, nl)));
    }
    return iconRoom() + Math.max(widest, stringWidth(text.substring(start)));
  }

  public final void paint(Graphics g, int x, int y, byte state, ClipRect clip) {
    if (icon != null && showIcon) {
      g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
    }
    int left = x + iconRoom();
    int room = width - iconRoom();
    g.setFont(font);
    g.setColor(textColor >= 0 ? textColor : theme.getColor(10));
    for (int i = 0; i < lines.length; i++) {
      int w = stringWidth(lines[i]);
      drawLine(g, lines[i], left + (align == 1 ? room - w : align == 2 ? (room - w) / 2 : 0),
          y + i * lineHeight);
    }
  }

  /** Runs of the default font with the font's glyphs between them, on one baseline. */
  private void drawLine(Graphics g, String line, int x, int y) {
    int run = 0;
    for (int i = 0; i <= line.length(); i++) {
      int gw = i < line.length() && glyphs != null ? glyphs.charWidth(line.charAt(i)) : 0;
      if (i < line.length() && gw <= 0) {
        continue;
      }
      if (i > run) {
        String s = line.substring(run, i);
        g.drawString(s, x, y + lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        x += stringWidth(s);
      }
      if (gw > 0) {
        int w = gw * scale;
        int h = glyphs.getHeight() * scale;
        int[] argb = new int[w * h];
        glyphs.renderChar(line.charAt(i), 0, argb, w, 0, 0, scale);
        g.drawRGB(argb, 0, w, x, y + lineHeight - h, w, h, true);
        x += w;
      }
      run = i + 1;
    }
  }

  /** The font arrives from the store (message 4): the text is measured again with it. */
  public final void onMessage(int type, String key, Object data) {
    if (type == 4 && key.equals(fontKey)) {
      glyphs = (BitmapFont)data;
      relayout();
    }
  }

  /** -1: the theme's text colour. */
  public final void setTextColor(int color) {
    textColor = color;
  }

  /** A line shown under the text ("" for none). */
  public final void setStatusText(String text) {
    statusText = text;
    relayout();
  }

  public final byte getAlignment() {
    return align;
  }

  /** The user the entry is about (0: a line written on this phone). */
  public final void setId(long id) {
    userId = id;
  }

  public final long getUserId() {
    return userId;
  }

  public final boolean isLocal() {
    return userId == 0;
  }

  /** The <n> part. */
  public final String getName() {
    return name;
  }

  /** The text as shown, without tags. */
  public final String getText() {
    return text;
  }

  public final int getType() {
    return 18;
  }
}
