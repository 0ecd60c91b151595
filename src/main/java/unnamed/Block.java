package unnamed;

public final class Block extends Expression {
    public Expression[] statements;

    public Block(int line, Expression[] statements) {
        super(26);
        this.statements = statements;
    }

    /**
     * A break signal stops the remaining statements and ends normally; any other RuntimeException
     * propagates. The result is always null.
     */
    public final Object evaluate(DataSource ctx) {
        try {
            for(int i = 0; i < this.statements.length; ++i) {
                this.statements[i].evaluate(ctx);
            }
        } catch (RuntimeException e) {
            if(!BreakExpression.isBreakSignal(e)) {
                throw e;
            }
        }

        return null;
    }
}
