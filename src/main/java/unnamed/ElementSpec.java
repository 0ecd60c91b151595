/*
 * Describes one message element: either an image box with position and size, or a run of text with
 * a mode and style flags. The first constructor fills the seven-slot dimensions array that create
 * and getWidth read. The second leaves dimensions null and stores the entity-decoded text in
 * imagePath. createFont turns the flag bits into a device Font, and hasDimensions tells callers
 * which kind of element they hold.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ElementSpec {

    private String imagePath;
    private String label;
    /**
     * Slots: 0 x, 1 y, 2 width, 3 height, 4 actualWidth, 5 actualHeight, 6 bordered; null for text
     * elements.
     */
    private int[] dimensions;

    private int flags;
    private int mode;

    Item owner;

    public ElementSpec(String path, String label, int x, int y, int width,
            int height, int actualWidth, int actualHeight, int bordered, int flags) {
        
        super();
        this.dimensions = new int[7];
        // Negative x or y is clamped to zero, so x = -5 is stored as 0.
        this.dimensions[0] = x > 0 ? x : 0;
        this.dimensions[1] = y > 0 ? y : 0;
        this.dimensions[2] = width;
        this.dimensions[3] = height;
        this.dimensions[4] = actualWidth;
        this.dimensions[5] = actualHeight;
        this.dimensions[6] = bordered;
        this.imagePath = path;
        this.label = label;

        // An empty label becomes null, so hasLabel reports false for "" just as for a missing
        // label.
        this.label = nullIfEmpty(this.label);
        this.flags = flags;
    }

    public ElementSpec(String content, String label, int mode, int flags) {
        // Entities are replaced one after another in the listed order, so "&amp;lt;" comes out as
        // the literal "&lt;", because "&lt;" was handled before "&amp;" became "&".
        super();
        // decode the HTML entities of the content
        this.imagePath = replace(replace(replace(replace(replace(replace(replace(content,
                "&lt;", "<"), "&gt;", ">"), "&nbsp;", " "), "&amp;", "&"), "&quot;", "\""),
                "&copy;", "\u00a9"), "&reg;", "\u00ae");
        this.label = label;
        this.label = nullIfEmpty(this.label);
        this.mode = mode;
        this.flags = flags;
        // With no dimensions, create and getWidth must not be called on this element;
        // hasDimensions returns false so callers can check.
        this.dimensions = null;
    }

    private int getPreferredWidth() {
        // actualWidth wins only when both actual sizes are positive: actualWidth 80 with
        // actualHeight 0 gives the plain width.
        if (this.dimensions[4] > 0 && this.dimensions[5] > 0) {
            return this.dimensions[4];
        }
        return this.dimensions[2];
    }

    public final ImageBox create(Theme ctxt, Message parent) {
        ImageBox box = new ImageBox(parent, ctxt, this.imagePath, this.label,
                this.dimensions[0], this.dimensions[1], this.dimensions[2],
                this.dimensions[3], this.dimensions[4], this.dimensions[5]);
        box.setBorderVisible(this.dimensions[6] > 0);
        return box;
    }

    public final int getMode() {
        return this.mode;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    public final boolean hasFlag(int mask) {
        if ((this.flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final Font createFont() {
        int face = Font.FACE_SYSTEM;
        int style = Font.STYLE_PLAIN;
        int size = Font.SIZE_SMALL;

        if (hasFlag(ElementSpec.FLAG_BOLD)) {
            // STYLE_PLAIN is zero and each style constant is a separate bit added at most once, so
            // the sums act as a bitwise OR; either underline flag gives the same underline.
            style = style + Font.STYLE_BOLD;
        }
        if (hasFlag(ElementSpec.FLAG_ITALIC)) {
            style = style + Font.STYLE_ITALIC;
        }
        if (hasFlag(ElementSpec.FLAG_UNDERLINE)
                || hasFlag(ElementSpec.FLAG_UNDERLINED)) {
            style += Font.STYLE_UNDERLINED;
        }

        // When several face flags are set, monospace beats proportional, which beats system; size
        // flags likewise prefer large, then medium, then small.
        if (hasFlag(ElementSpec.FLAG_FACE_MONOSPACE)) {
            face = Font.FACE_MONOSPACE;
        } else if (hasFlag(ElementSpec.FLAG_FACE_PROPORTIONAL)) {
            face = Font.FACE_PROPORTIONAL;
        } else if (hasFlag(ElementSpec.FLAG_FACE_SYSTEM)) {
            face = Font.FACE_SYSTEM;
        }

        if (hasFlag(ElementSpec.FLAG_SIZE_LARGE)) {
            size = Font.SIZE_LARGE;
        } else if (hasFlag(ElementSpec.FLAG_SIZE_MEDIUM)) {
            size = Font.SIZE_MEDIUM;
        } else if (hasFlag(ElementSpec.FLAG_SIZE_SMALL)) {
            size = Font.SIZE_SMALL;
        }
        return Font.getFont(face, style, size);
    }

    /**
     * Flag constants are single distinct bits, so callers combine them with | and hasFlag tests
     * for any overlap with a mask.
     */
    public static final int FLAG_SIZE_LARGE = 1 << 9;
    public static final int FLAG_SIZE_MEDIUM = 1 << 10;
    public static final int FLAG_SIZE_SMALL = 1 << 11;

    public static final int FLAG_FACE_MONOSPACE = 1 << 12;
    public static final int FLAG_FACE_PROPORTIONAL = 1 << 13;
    public static final int FLAG_FACE_SYSTEM = 1 << 14;

    public static final int FLAG_BOLD = 1 << 1;
    public static final int FLAG_ITALIC = 1 << 2;
    public static final int FLAG_UNDERLINED = 1 << 3;
    public static final int FLAG_UNDERLINE = 1 << 4;

    private static String nullIfEmpty(String string) {
        if (string != null && string.length() > 0) {
            return string;
        }
        return null;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean hasLabel() {
        if (this.label != null)
        {
            return true;
        }
        return false;
    }

    public final boolean hasDimensions() {
        if (this.dimensions != null) {
            return true;
        }
        return false;
    }

    public final int getWidth() {
        // A negative preferred width means the size is unknown, so the image is fetched and
        // measured, falling back to the placeholder when getImage returns null; zero is returned
        // as is.
        if (this.getPreferredWidth() < 0) {
            RecordStore store = RecordStore.getInstance();
            Image img = store.getImage(this.imagePath, null);
            if (img == null) {
                img = RecordStore.getInstance().getPlaceholderImage();
            }
            return img.getWidth();
        }
        return this.getPreferredWidth();
    }

    private static String replace(String target, String search, String by) {
        // Replaces every non-overlapping match from left to right, e.g. "a&lt;b&lt;" becomes
        // "a<b<"; the early return skips building a buffer when nothing matches. search must be
        // non-empty, since an empty match would never advance start.
        if (target.indexOf(search, 0) < 0) {
            return target;
        }
        int start = 0;
        StringBuffer sb = new StringBuffer(target.length());
        int end = target.indexOf(search, start);
        while (end >= 0) {
            sb.append(target.substring(start, end));
            sb.append(by);
            start = end + search.length();
            end = target.indexOf(search, start);
        }
        sb.append(target.substring(start));
        return sb.toString();
    }

}
