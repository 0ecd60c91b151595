/*
 * Call expression that gets its function from the context by name when built, or later through
 * setTarget, and passes its argument expressions to it on evaluation. A missing target throws
 * IllegalStateException, and any exception from the call makes the result null.
 */
package unnamed;

public final class InvokeExpr extends Expression {
    public String name;
    private Function target;
    public Expression[] args;

    public InvokeExpr(int type, Expression[] args, Expression nameExpr, Context ctx) {
	super(19);
	name = nameExpr.toString();
	this.args = args;
	target = ctx.resolve(name, this);
    }

    public final Object evaluate(Context context) {
	Object result = null;
	if (target == null) {
	    throw new IllegalStateException();
	}
	try {
	    result = target.invoke(context, null, args);
	} catch (Exception e) {
	}
	return result;
    }

    public final void setTarget(Function func) {
	this.target = func;
    }
}
