/*
 * Two-branch conditional node: each branch is flattened from an ArrayExpr (type 26) into its
 * statements, and evaluate runs the then branch when the condition equals UMidlet.TRUE and the
 * else branch otherwise.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class IfElseNode extends Expression {

    private Expression condition;
    private Expression[] thenBody;
    private Expression[] elseBody;

    /**
     * Arguments arrive else block first, then the then block, then the condition; swapping them
     * silently exchanges the branches.
     */
    public IfElseNode(int type, Expression elseBlock, Expression thenBlock,
            Expression condition) {
        super(34);
        if (thenBlock.type == 26) {
            this.thenBody = ((ArrayExpr) thenBlock).items;
        } else {
            this.thenBody = new Expression[1];
            this.thenBody[0] = thenBlock;
        }

        if (elseBlock.type == 26) {
            this.elseBody = ((ArrayExpr) elseBlock).items;
        } else {
            this.elseBody = new Expression[1];
            this.elseBody[0] = elseBlock;
        }
        this.condition = condition;
    }

    @Override
    public final Object evaluate(Context ctx) {
        Object result = this.condition.evaluate(ctx);
        // Any non-TRUE result, null included, takes the else branch; the node always returns null.
        if (UMidlet.TRUE.equals(result)) {
            for (int i = 0; i < this.thenBody.length; i++) {
                this.thenBody[i].evaluate(ctx);
            }
        } else {
            for (int i = 0; i < this.elseBody.length; i++) {
                this.elseBody[i].evaluate(ctx);
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return "If_Else(" + this.condition + ")";
    }

}
