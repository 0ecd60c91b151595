/*
 * Evaluates its value expression and throws a ThrowSignal carrying the result, so the throw leaves
 * the evaluation as an exception.
 */
package unnamed;

public final class ThrowStatement extends Expression {
    protected Expression value;
    private ThrowSignal signal;

    public ThrowStatement(int type, Expression valueExpr) {
        super(36);
        value = valueExpr;
        // One signal object is created per statement and reused, so each evaluation overwrites its
        // value before throwing it again.
        signal = new ThrowSignal();
    }
    public final Object evaluate(Context ctx) {
        signal.value = value.evaluate(ctx);
        throw signal;
    }
}
