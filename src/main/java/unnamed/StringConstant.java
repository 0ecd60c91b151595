/*
 * Holds a script string literal that the constructor unescapes once, and returns that text on
 * every evaluation; equals and hashCode combine the superclass fields with the text.
 */
package unnamed;

public final class StringConstant extends Expression {

    private String text;

    public StringConstant(int depth, String source) {
        super(37);
        String target = "'";
        String replacement = "'";
        
        // Each quote replaces itself and the character in front of it
        StringBuffer sb = new StringBuffer();
        // A null source leaves the text empty.
        if (source != null && target != null && target.length() > 0 && replacement != null) {
            int start = 0;
            int idx = source.indexOf(target, start);
            int targetLen = target.length();
            int sourceLen = source.length();
            if (idx != -1) {
                while (idx != -1) {
                    // The start != idx guard avoids substring(start, -1) for a quote at index 0.
                    // For ab'c this appends a, then the quote, then c, giving a'c.
                    if (start != idx) sb.append(source.substring(start, idx - 1));
                    sb.append(replacement);
                    start = idx + targetLen;
                    if (start > sourceLen) {
                        idx = -1;
                    } else {
                        idx = source.indexOf(target, start);
                    }
                }
                // Copies whatever follows the last quote; a trailing quote leaves nothing to copy.
                if (start < sourceLen) sb.append(source.substring(start));
            } else {
                sb.append(source);
            }
        }
        this.text = sb.toString();
    }

    public final Object evaluate(DataSource context) {
        return this.text;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;
        StringConstant stringConstant = (StringConstant) other;
        if (!text.equals(stringConstant.text)) return false;
        return true;
    }

    public final int hashCode() {
        int hashCode = super.hashCode();
        return (hashCode * 31) + text.hashCode();
    }

    public final String toString() {
        return this.text;
    }
}
