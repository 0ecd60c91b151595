/*
 * Runs a block's statements in order while holding the monitor of the object that target evaluates
 * to, evaluated once per run, and always yields NullValue.INSTANCE.
 */
package unnamed;

public final class SyncStatement extends Expression {

    private Expression[] children;
    private Expression target;

    public SyncStatement(int depth, Expression block, Expression target) {
        super(38);
        this.children = ((Block) block).statements;
        this.target = target;
    }

    public final Object evaluate(DataSource context) {
        synchronized (target.evaluate(context)) {
            for (int i = 0; i < children.length; i++) {
                children[i].evaluate(context);
            }
        }
        return NullValue.INSTANCE;
    }
}
