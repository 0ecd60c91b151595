package unnamed;

/**
 * The operator of an OperatorExpression: applied to the operand's value.
 */
public abstract class Operator extends Expression {
    protected Operator(int type) {
        super(type);
    }

    public abstract Object apply(Context ctx, Object value);
}
