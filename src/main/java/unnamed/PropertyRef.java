package unnamed;

/**
 * Object property reference
 *
 */
public final class PropertyRef
    extends Expression
{
	public Expression object;
	public String property;

    public PropertyRef(final int type, final Expression propertyName, final Expression object) {
        super(22);
        this.object = object;
        this.property = propertyName.toString();
    }

    /**
     * The object is re-evaluated on every access. Anything other than a ScriptMap, including null,
     * throws IllegalArgumentException.
     */
    public final Object evaluate(final Context ctx) {
        final Object o = object.evaluate(ctx);
        if(o instanceof ScriptMap) {
            return ((ScriptMap) o).get(property);
        }
        throw new IllegalArgumentException();
    }
}
