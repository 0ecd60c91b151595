/*
 * Holds 31 integer settings per theme, read through getColor and written through setValue. Themes
 * are registered by integer id in one static table: create copies a base theme under a new id, get
 * looks one up with a fallback, and reset empties the table. The shared defaultTheme is read from
 * the /c.dat resource when the class loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import uclient.Main.UMidlet;

/**
 * Holds 31 numbered integer settings. Slots 20 to 23, 25 and 26 also take the ColorSet (frame)
 * registered under the value when written through setValue.
 */
public final class Theme {
    /**
     * Built by the resource-reading constructor, which writes values directly, so its ColorSet
     * fields stay null.
     */
    public static final Theme defaultTheme = new Theme();
    /**
     * Keyed by UMidlet.toInteger(id) and shared by every caller.
     */
    private static final Hashtable scopes = new Hashtable();
    private int[] values;
    public ColorSet normalSkin;
    public ColorSet menuPalette;
    public ColorSet buttonPalette;
    public ColorSet scrollPalette;
    public ColorSet frame;
    public ColorSet focusedSkin;

    /**
     * A negative or unregistered id falls back to the given theme, or to defaultTheme when that is
     * null.
     */
    public static Theme get(int id, Theme theme) {
        Theme found;
        if (id < 0) {
            if (theme != null) {
                return theme;
            }
            return defaultTheme;
        }
        if ((found = (Theme)scopes.get(UMidlet.toInteger(id))) == null) {
            if (theme != null) {
                return theme;
            }
            return defaultTheme;
        }
        return found;
    }

    /**
     * Copies the scope registered under baseId, or starts with all values zero if there is none. It is
     * registered under id, replacing any earlier one.
     */
    public static Theme create(int id, int baseId) {
        Theme theme = new Theme((Theme)scopes.get(UMidlet.toInteger(baseId)));
        scopes.put(UMidlet.toInteger(id), theme);
        return theme;
    }

    public static void reset() {
        // Later get calls fall back; Theme objects already handed out and defaultTheme are
        // unaffected.
        scopes.clear();
    }

    private Theme(Theme theme) {
        this.values = new int[31];
        if (theme != null) {
            // Copying through setValue rebuilds the copy's ColorSet fields from the copied slots.
            for (int i = 0; i < this.values.length; ++i) {
                this.setValue(i, theme.values[i]);
            }
        }
    }

    private Theme() {
        this.values = new int[31];
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/c.dat");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Reads big-endian ints into slots 1 to 19 and 24, then two signed bytes into 27 and
            // 28; slots 0, 20 to 23, 25, 26, 29 and 30 stay 0.
            this.values[1] = dataInputStream.readInt();
            this.values[2] = dataInputStream.readInt();
            this.values[3] = dataInputStream.readInt();
            this.values[4] = dataInputStream.readInt();
            this.values[5] = dataInputStream.readInt();
            this.values[6] = dataInputStream.readInt();
            this.values[7] = dataInputStream.readInt();
            this.values[8] = dataInputStream.readInt();
            this.values[9] = dataInputStream.readInt();
            this.values[10] = dataInputStream.readInt();
            this.values[11] = dataInputStream.readInt();
            this.values[12] = dataInputStream.readInt();
            this.values[13] = dataInputStream.readInt();
            this.values[14] = dataInputStream.readInt();
            this.values[15] = dataInputStream.readInt();
            this.values[16] = dataInputStream.readInt();
            this.values[17] = dataInputStream.readInt();
            this.values[18] = dataInputStream.readInt();
            this.values[19] = dataInputStream.readInt();
            this.values[24] = dataInputStream.readInt();
            this.values[27] = dataInputStream.readByte();
            this.values[28] = dataInputStream.readByte();
        }
        catch (Exception exception) {
            // a missing or short resource leaves the remaining values at zero
        }
    }

    public final void setValue(int index, int value) {
        // Out-of-range indexes are not stored; getColor does no such check.
        if (index >= 0 && index < this.values.length) {
            this.values[index] = value;
        }
        if (index == 20) {
            this.normalSkin = ColorSet.get(value);
        } else if (index == 21) {
            this.menuPalette = ColorSet.get(value);
        } else if (index == 25) {
            this.frame = ColorSet.get(value);
        } else if (index == 26) {
            this.focusedSkin = ColorSet.get(value);
        } else if (index == 22) {
            this.buttonPalette = ColorSet.get(value);
        } else if (index == 23) {
            this.scrollPalette = ColorSet.get(value);
        }
    }

    public final int getColor(int index) {
        return this.values[index];
    }

    /**
     * The larger of the two left-plus-right border sums, or 6 when either set is missing; for
     * example 2+2 and 3+1 give 4, while 1+1 and 5+0 give 5.
     */
    public static int getHorizontalBorder(ColorSet colorSet, ColorSet colorSet2) {
        if (colorSet == null || colorSet2 == null) {
            return 6;
        }
        return Math.max(colorSet.getBorderLeft() + colorSet.getBorderRight(), colorSet2.getBorderLeft() + colorSet2.getBorderRight());
    }

    /**
     * Same rule with top and bottom borders.
     */
    public static int getVerticalBorder(ColorSet colorSet, ColorSet colorSet2) {
        if (colorSet == null || colorSet2 == null) {
            return 6;
        }
        return Math.max(colorSet.getBorderTop() + colorSet.getBorderBottom(), colorSet2.getBorderTop() + colorSet2.getBorderBottom());
    }
}
