/*
 * Runs a C-style loop: init once, then, while the condition yields UMidlet.trueValue, every body
 * statement in order followed by the update; a break signal ends the loop and null is returned.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class ForStatement extends Expression {

    private Expression init;
    private Expression condition;
    private Expression update;
    private Expression[] body;

    /**
     * Arguments arrive body first and init last; a body tagged 26 is unpacked into its statements,
     * and any other body becomes a one-element array.
     */
    public ForStatement(int kind, Expression body, Expression update, Expression condition, Expression init) {
        super(31);
        this.init = init;
        this.condition = condition;
        this.update = update;
        if (body.kind == 26) {
            this.body = ((Block) body).statements;
        } else {
            this.body = new Expression[1];
            this.body[0] = body;
        }
    }

    public final Object evaluate(DataSource dataSource) {
        try {
            this.init.evaluate(dataSource);

            while (UMidlet.trueValue.equals(this.condition.evaluate(dataSource))) {
                for (int i = 0; i < this.body.length; i++) {
                    this.body[i].evaluate(dataSource);
                }
                this.update.evaluate(dataSource);
            }
        } catch (RuntimeException e) {
            // Only the break signal is swallowed, so other runtime exceptions from init,
            // condition, body or update still propagate.
            if (!BreakExpression.isBreakSignal(e)) {
                throw e;
            }
        }

        return null;
    }
}
