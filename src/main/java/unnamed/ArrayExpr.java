/*
 * Evaluates each item in order for its effects only and yields null; a break signal thrown by any
 * item ends the sequence early instead of escaping.
 */
package unnamed;

public final class ArrayExpr extends Expression {
    public Expression[] items;

    public ArrayExpr(int type, Expression[] statements) {
        super(26);
        this.items = statements;
    }

    public final Object evaluate(Context ctx) {
        try {
            for(int i = 0; i < this.items.length; ++i) {
                this.items[i].evaluate(ctx);
            }
        } catch (RuntimeException e) {
            if(!BreakExpression.isBreakSignal(e)) {
                throw e;
            }
        }

        return null;
    }
}
