package unnamed;

/**
 * An entry of a soft-key menu (Metrics). It carries the id sent to the server, its type (0 is a
 * screen command, 10 to 16 are chat actions), the keys of the widgets whose states go out with
 * it, and whether it disables input while the server answers. Sub-commands added to it make it
 * a sub-menu. When chosen, it is handed to its listener's commandAction.
 */
public final class Command {

  private final int id;
  private final int type;
  private final boolean disablesInput;
  private final String text;
  private final int[] keys;
  private Widget listener;
  private Theme palette;
  private boolean enabled = true;
  private Object data;
  private Metrics submenu;
  /** the row shown in the menu, built by measure */
  private LabelView label;

  public Command(int id, String text, Widget listener, int[] keys) {
    this(id, 0, false, text, listener, keys);
  }

  public Command(int id, int type, boolean disablesInput, String text, Widget listener, int[] keys) {
    this.id = id;
    this.type = type;
    this.disablesInput = disablesInput;
    this.text = text;
    this.listener = listener;
    this.keys = keys;
  }

  /** Adds a sub-command; the first one turns this command into a sub-menu. */
  public final void add(Command sub) {
    if (submenu == null) {
      submenu = new Metrics(palette, text, 1, 1);
    }
    submenu.add(sub);
  }

  public final int getId() {
    return id;
  }

  public final int getType() {
    return type;
  }

  public final int[] getKeys() {
    return keys;
  }

  public final boolean disablesInput() {
    return disablesInput;
  }

  public final String getText() {
    return text;
  }

  public final boolean hasSubmenu() {
    return submenu != null;
  }

  public final Metrics getSubmenu() {
    return submenu;
  }

  public final Widget getListener() {
    return listener;
  }

  /** Binds the command to another listener (a chat view takes its actions this way). */
  public final void attach(Widget listener) {
    this.listener = listener;
  }

  public final void setData(Object data) {
    this.data = data;
  }

  public final Object getData() {
    return data;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isDisabled() {
    return !enabled;
  }

  public final boolean isSelectable() {
    return enabled;
  }

  /** A disabled command is left out of the copy a menu shows. */
  public final boolean isVisible() {
    return enabled;
  }

  public final void setPalette(Theme palette) {
    if (this.palette != palette) {
      this.palette = palette;
      label = null;
    }
  }

  /** A copy with the current state; a sub-menu is copied with it. */
  public final Command copy() {
    Command c = new Command(id, type, disablesInput, text, listener, keys);
    c.palette = palette;
    c.enabled = enabled;
    c.data = data;
    if (submenu != null) {
      c.submenu = submenu.copy();
    }
    return c;
  }

  /** Lays the row out at the width its text needs, at most the popup width. */
  public final void measure() {
    Theme theme = palette != null ? palette : Theme.defaultTheme;
    ItemText row = new ItemText(0, text, theme);
    int width = Math.min(row.getTotalWidth(), Metrics.getPanelWidth());
    label = new LabelView(theme, width, (byte) 0, null, -1, false);
    row.attachTo(label);
  }

  public final int getWidth() {
    return getLabelView().getWidth();
  }

  /** Lays the row out again at the given width, so that the rows of a menu line up. */
  public final void setWidth(int width) {
    getLabelView().applyWidth(width);
  }

  public final LabelView getLabelView() {
    if (label == null) {
      measure();
    }
    return label;
  }
}
