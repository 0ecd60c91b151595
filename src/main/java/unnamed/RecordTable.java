package unnamed;

import java.util.Vector;

/**
 * A list of records that the server sends with opcode 41 kind 5 and the store keeps by name: a
 * title line, then one line per record, framed by its theme, and the labels of its three actions.
 * Every table built since the last reset is held here; GameCanvas resets them with the session.
 */
public final class RecordTable extends LabelView {

  private static final Vector tables = new Vector();
  private String[] actions;
  private boolean titled;

  public RecordTable(Theme theme, int width) {
    super(theme, width, (byte) 0);
    tables.addElement(this);
  }

  public static void reset() {
    tables.removeAllElements();
  }

  public final void addRow(String title, String name, int first, int second, int third, int fourth) {
    if (!titled && title.length() > 0) {
      new ItemText(0, title, theme, this);
      add(null);
      titled = true;
    }
    new ItemText(0, name, theme, this);
    add(null);
  }

  public final void setActions(String first, String second, String last) {
    actions = new String[] { first, second, last };
  }
}
