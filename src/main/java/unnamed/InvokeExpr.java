package unnamed;

public final class InvokeExpr extends Expression {
    public String name;
    private Function target;
    public Expression[] args;

    public InvokeExpr(int t, Expression[] a, Expression nameE, Context c) {
	super(19);
	name = nameE.toString();
	args = a;
	// The target can be null and set later through setTarget. Evaluating before that throws
	// IllegalStateException.
	target = c.resolve(name, this);
    }

    public final Object evaluate(Context context) {
	Object result = null;
	if (target == null) {
	    throw new IllegalStateException();
	}
	try {
	    // Any exception from the target is swallowed, and the call then yields null.
	    result = target.invoke(context, null, args);
	} catch (Exception e) {
	}
	return result;
    }

    public final void setTarget(Function func) {
	this.target = func;
    }
}
