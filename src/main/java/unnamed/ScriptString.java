/*
 * Acts as a script string value: an expression of type 37 that evaluates to itself and dispatches
 * string operations chosen by hash. Numeric arguments must evaluate to Integer. Character results
 * are returned as Integer codes, and derived strings are wrapped in new ScriptString objects.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class ScriptString extends Expression implements Dispatchable {
    private String text;

    public ScriptString(String s) { super(37); text = s; }
    public ScriptString(int type, String s) {
        super(37);
        // Unescapes each backslash-quote pair into a plain quote.
        this.text = TextStyle.replaceAll(s, "\\'", "'");
    }

    public final Object evaluate(Context ctx) { return this; }

    public final Object invoke(Context ctx, String name, int hash, Expression[] args) {
        switch (hash) {
            case -1361633751:
                // Returns the character code at the index; an index out of range throws
                // StringIndexOutOfBoundsException.
                return UMidlet.toInteger(text.charAt(((Integer) args[0].evaluate(ctx)).intValue()));
            case -1233067443:
                // Both arguments are converted with String.valueOf, so non-string values are
                // replaced by their string form.
                return new ScriptString(TextStyle.replaceAll(text, String.valueOf(args[0].evaluate(ctx)),
                        String.valueOf(args[1].evaluate(ctx))));
            case -1182381922: {
                int len = text.length();
                ArrayValue arr = new ArrayValue(len);
                // Each character becomes its code, for example "ab" gives [97, 98].
                for (int i = 0; i < len; i++)
                    arr.values[i] = UMidlet.toInteger(text.charAt(i));
                return arr;
            }
            case -1106363674:
                return UMidlet.toInteger(text.length());
            case -467511597:
                // Searches backwards for a character code, with the second argument as the
                // starting index.
                return UMidlet.toInteger(text.lastIndexOf(
                        ((Integer) args[0].evaluate(ctx)).intValue(),
                        ((Integer) args[1].evaluate(ctx)).intValue()));
            case 110508916:
                // Reads the first character, so an empty string throws.
                return UMidlet.toInteger(Math.abs((int) text.charAt(0)));
            case 530542161:
                return new ScriptString(
                        text.substring(((Integer) args[0].evaluate(ctx)).intValue(),
                                ((Integer) args[1].evaluate(ctx)).intValue()));
            case 1214644543:
                return UMidlet.toInteger(text.indexOf(
                        ((Integer) args[0].evaluate(ctx)).intValue(),
                        ((Integer) args[1].evaluate(ctx)).intValue()));
            case 1943291465:
                return UMidlet.toInteger(text.indexOf(String.valueOf(args[0].evaluate(ctx)),
                        ((Integer) args[1].evaluate(ctx)).intValue()));
            default: throw new IllegalArgumentException();
        }
    }

    public final boolean equals(Object o) {
        // Matches a plain String with the same text, and hashCode equals the text's hash.
        // String.equals never accepts a ScriptString, so the equality only holds in this
        // direction.
        if (o instanceof String) return text.equals((String) o);
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return text.equals(((ScriptString) o).text);
    }

    public final int hashCode() { return text.hashCode(); }

    public final String toString() { return text; }
}
