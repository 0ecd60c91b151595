package unnamed;

/**
 * FunctionCall is an Expression that calls a script function.
 *
 */
public final class FunctionCall
    extends Expression
{
    public String name;
    private ScriptFunction target;
    public Expression[] args;

    public FunctionCall(int type, Expression[] args, Expression nameObj, DataSource resolver)
    {
        // The type argument is ignored; a call always has type 19.
        super(19);
	this.name = nameObj.toString();
	this.args = args;
        // The target may be null here and supplied later through setTarget. Evaluating before then
        // throws IllegalStateException.
        this.target = resolver.slotOf(name, this);
    }

    public final Object evaluate(final DataSource ds)
    {
        Object result = null;
        if(target == null)
            throw new IllegalStateException();
        // Any exception from the call is swallowed, and the result is null.
        try {
            result = target.invoke(ds, null, args);
        } catch(final Exception ignore) {
        }
        return result;
    }

    public final void setTarget(final ScriptFunction target)
    {
        this.target = target;
    }
}
