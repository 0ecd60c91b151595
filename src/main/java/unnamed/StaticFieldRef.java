package unnamed;

/**
 * Script static field reference
 *
 */
public final class StaticFieldRef
    extends Expression {
    public ScriptFunction owner;
    public int index;
    private String name;

    public StaticFieldRef(int priority, final ScriptFunction function, final int index, String name) {
        super(24);
        this.owner = function;
        this.index = index;
        this.name = name;
    }

    /**
     * Reads the owner's locals directly, so index must be within that array.
     */
    public final Object evaluate(final DataSource ds) {
        return owner.locals[index];
    }

    /**
     * Gives the form owner.name.
     */
    public final String toString() {
        return new StringBuffer().append(owner.getName()).append('.').append(name).toString();
    }
}
