/*
 * Runs a C-style loop node: init once, then the body and increment while the condition holds,
 * ending quietly on a break signal.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class WhileStatement extends Expression {
    private Expression init;
    private Expression condition;
    private Expression increment;
    private Expression[] body;

    /**
     * Arguments come body first and init last; type is ignored and the node type is 31.
     */
    public WhileStatement(int type, Expression body, Expression increment, Expression condition, Expression init) {
        super(31);
        this.init = init;
        this.condition = condition;
        this.increment = increment;
        // A body of type 26 is an array expression whose items run in order; any other body runs
        // alone.
        if (body.type == 26) {
            this.body = ((ArrayExpr)body).items;
        } else {
            this.body = new Expression[1];
            this.body[0] = body;
        }
    }

    @Override
    public final Object evaluate(Context context) {
        try {
            this.init.evaluate(context);
            // Runs while the condition result equals UMidlet.TRUE; any other value ends the
            // loop. Always returns null.
            while (UMidlet.TRUE.equals(this.condition.evaluate(context))) {
                for (int i = 0; i < this.body.length; ++i) {
                    this.body[i].evaluate(context);
                }
                // Runs after each full body pass; a break skips it.
                this.increment.evaluate(context);
            }
        }
        catch (RuntimeException runtimeException) {
            // a break just ends the loop
            if (!BreakExpression.isBreakSignal(runtimeException)) {
                throw runtimeException;
            }
        }
        return null;
    }
}
