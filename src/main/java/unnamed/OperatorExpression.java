/*
 * Evaluates the operand in the given context, passes the result to the operator's apply and
 * returns what apply returns.
 */
package unnamed;

public final class OperatorExpression extends Expression {
    private Operator operator;
    private Expression operand;

    public OperatorExpression(int type, Expression operator, Expression operand) {
        super(0);
        // The operator argument must be an Operator or this cast throws; type is ignored and the
        // node type is 0.
        this.operator = (Operator)operator;
        this.operand = operand;
    }

    @Override
    public final Object evaluate(Context context) {
        Object object = this.operand.evaluate(context);
        return this.operator.apply(context, object);
    }
}
