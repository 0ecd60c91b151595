/*
 * Ordered group of Widgets laid out side by side: its width is the sum of the children's widths and
 * its height is that of the tallest child. An optional attributes array carries a tag, a checked
 * state and an enabled state. Groups built without it report tag -1, enabled and unchecked.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class Container {

    public final byte type;

    private final Vector children = new Vector();

    /**
     * When set, an empty group still takes the height of one line in the default font.
     */
    public boolean showEmpty;
    /**
     * Optional attributes: Integer tag, Boolean checked, Boolean enabled.
     */
    private final Object[] attributes;

    public Container(byte type, boolean showEmpty) {
        super();
        this.showEmpty = showEmpty;
        this.type = type;
        this.attributes = null;
    }

    /**
     * Groups with attributes always show when empty; attributes must hold an Integer at 0 and
     * Booleans at 1 and 2, or the getters throw on the cast.
     */
    public Container(byte type, Object[] attributes) {
        super();
        this.showEmpty = true;
        this.type = type;
        this.attributes = attributes;
    }

    public final int getContentWidth() {
        int width = 0;
        for (int i = 0, length = this.children.size(); i < length; i++) {
            final Widget item = (Widget) this.children.elementAt(i);
            width += item.getWidth();
        }
        return width;
    }

    public final int getMaxHeight() {
        // A disabled group collapses to zero height regardless of its children.
        if (this.attributes != null && !(Boolean) this.attributes[2]) {
            return 0;
        }
        int height = 0, length = this.children.size();
        if (this.showEmpty && length == 0) {
            return Widget.font.getHeight();
        }
        for (int i = length - 1; i >= 0; i--) {
            final Widget item = (Widget) this.children.elementAt(i);
            // length is reused here to hold each child's height once the loop bound has been set.
            if ((length = item.getHeight()) > height) {
                height = length;
            }
        }
        return height;
    }

    public final void add(Widget s) {
        this.children.addElement(s);
    }

    public final void insert(Widget s, int i) {
        this.children.insertElementAt(s, i);
    }

    public final int count() {
        return this.children.size();
    }

    public final Widget itemAt(int i) {
        return (Widget) this.children.elementAt(i);
    }

    public final void set(Widget s, int i) {
        this.children.setElementAt(s, i);
    }

    public final int indexOf(Widget s) {
        return this.children.indexOf(s);
    }

    public final void truncate(int i) {
        // Shrinks the group to its first i children; i must not exceed size(), since growing pads
        // the list with nulls.
        this.children.setSize(i);
    }

    public final void removeAt(int i) {
        this.children.removeElementAt(i);
    }

    public final boolean isEmpty() {
        return this.children.isEmpty();
    }

    public final int getTag() {
        if (this.attributes != null) {
            return ((Integer) this.attributes[0]).intValue();
        }
        return -1;
    }

    public final boolean isEnabled() {
        if (this.attributes != null) {
            return (Boolean) this.attributes[2];
        }
        return true;
    }

    public final boolean hasAttributes() {
        if (this.attributes != null) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isChecked() {
        if (this.attributes != null) {
            return (Boolean) this.attributes[1];
        } else {
            return false;
        }
    }

    public final void setEnabled(boolean b) {
        if (this.attributes != null) {
            // Without attributes the enabled state cannot change and stays true.
            this.attributes[2] = UMidlet.toBoolean(b);
        }
    }
}
