/*
 * Holds a script string literal: the constructor strips the first and last characters of the
 * source token, passes the rest through replaceAll with a quote pattern, and evaluate and toString
 * return that stored text.
 */
package unnamed;

public final class StringLiteral implements Expression {
    private String value;

    public StringLiteral(String value) {
        // The token must hold at least its two delimiters; "'ab'" becomes "ab".
        this.value = value.substring(1, value.length() - 1);
        this.value = replaceAll(this.value, "'", "'");
    }

    public final Object evaluate(ScriptContext script) {
        return value;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final StringLiteral that = (StringLiteral) o;

        return value.equals(that.value);

    }

    /**
     * Mixes Object's hash of this instance with the hash of the text.
     */
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    public final String toString() {
        return value;
    }

    // Each match also drops the single character right before it.
    private static synchronized String replaceAll(String source, String fnd, String rep) {
        // A null source, null pattern, empty pattern or null replacement gives an empty string;
        // with no match the source is returned unchanged.
        StringBuffer returnBuffer = new StringBuffer();
        if (source != null && fnd != null) {
            if (fnd.length() > 0 && rep != null) {
                int start = 0;
                int idx = source.indexOf(fnd, start);
                int findLen = fnd.length();
                int sourceLen = source.length();
                if (idx == -1) {
                    returnBuffer.append(source);
                } else {
                    while (idx != -1) {
                        // Nothing is copied when a match starts exactly at start, as for adjacent
                        // matches or one at index 0. For the four characters x, backslash, quote,
                        // y, the match at 2 copies "x", then the quote, then the tail "y", giving
                        // "x'y".
                        if (start != idx) {
                            returnBuffer.append(source.substring(start, idx - 1));
                        }

                        returnBuffer.append(rep);
                        start = idx + findLen;
                        if (start > sourceLen) {
                            idx = -1;
                        } else {
                            idx = source.indexOf(fnd, start);
                        }
                    }

                    if (start < sourceLen) {
                        returnBuffer.append(source.substring(start));
                    }
                }
            }
        }

        return returnBuffer.toString();
    }
}
