package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
 * A radio button: activating it checks it and unchecks the other radio items of its layout.
 * Its selection is its value while it is checked.
 */
public final class ChoiceItem extends CheckBox {

    private int value;

    public ChoiceItem(Theme skin, String content, boolean checkedInitially, int minWidth,
            int maxWidth, int value) {
        super(skin, content, checkedInitially, false, minWidth, maxWidth);
        this.value = value;
    }

    /** The value while checked, else null. */
    public final Integer getSelection() {
        return checked ? UMidlet.toInteger(value) : null;
    }

    public final int getType() {
        return 16;
    }

    public final boolean activate() {
        Layout group = getParent();
        if (group != null) {
            Vector items = new Vector();
            group.collect(items, 16);
            for (int i = 0; i < items.size(); i++) {
                ((ChoiceItem) items.elementAt(i)).checked = false;
            }
        }
        checked = true;
        return false;
    }

    /** A round frame with a dot when checked. */
    protected void drawCheck(Graphics g, int x, int y, byte position) {
        boolean selected = position != 0;
        g.setColor(theme.getColor(4));
        g.fillArc(x, y, boxSize - 1, boxSize - 1, 0, 360);
        g.setColor(selected ? theme.getColor(5) : theme.getColor(1));
        g.drawArc(x, y, boxSize - 1, boxSize - 1, 0, 360);
        if (checked) {
            g.setColor(selected ? theme.getColor(6) : theme.getColor(2));
            g.fillArc(x + 4, y + 4, boxSize - 8, boxSize - 8, 0, 360);
        }
    }
}
