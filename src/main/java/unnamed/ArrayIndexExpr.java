/*
 * Evaluates a script array access: the named array is fetched from the script context and indexed
 * by a parsed integer expression.
 */
package unnamed;

public final class ArrayIndexExpr implements Expression {
    private String name;
    private Expression indexExpr;

    public ArrayIndexExpr(String s, int start, int end) {
        this.name = s.substring(0, start);
        // For "a[i]" with start 1 and end 3, name is "a" and the index source is "i"; only the
        // first parsed statement is kept.
        this.indexExpr = new StatementParser(s.substring(start + 1, end)).parseStatements()[0];
    }

    public final Object evaluate(ScriptContext script) {
        ScriptArray array = (ScriptArray) script.getObject(name);
        return array.elements[((Integer) indexExpr.evaluate(script)).intValue()];
    }
}
