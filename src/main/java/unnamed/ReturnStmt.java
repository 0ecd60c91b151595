/*
 * Stores the evaluated expression in a ThrowValue built once per statement, then throws that same
 * instance to carry the value up to its catcher.
 */
package unnamed;

public final class ReturnStmt extends Expression {

    protected Expression expression;
	private ThrowValue signal;

    public ReturnStmt(int depth, Expression expression) {
        super(36);
        this.expression = expression;
        signal = new ThrowValue();
    }

    public final Object evaluate(DataSource context) {
        signal.value = this.expression.evaluate(context);
        throw signal;
    }
}
