/*
 * Runs a statement list while holding the lock of the object the monitor expression evaluates to.
 * The monitor is evaluated on each run, and the result is always Undefined.VALUE.
 */
package unnamed;

public final class SyncBlock extends Expression {
    private Expression monitor;
    private Expression[] statements;

    public SyncBlock(int type, Expression stmts, Expression monitor) {
        super(38);
        // stmts must be an ArrayExpr, and its items array is used directly.
        statements = ((ArrayExpr) stmts).items;
        this.monitor = monitor;
    }

    public final Object evaluate(Context ctx) {
        synchronized (monitor.evaluate(ctx)) {
            for (int i = 0; i < statements.length; i++)
                statements[i].evaluate(ctx);
        }
        return Undefined.VALUE;
    }
}
