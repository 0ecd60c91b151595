package unnamed;

/**
 * Script local variable reference: a slot of the frame of the function it belongs to
 *
 */
public final class VarRef
    extends Expression {
    public Function scope;
    public int index;
    private String name;

    public VarRef(int type, final Function function, final int index, String name) {
        super(24);
        this.scope = function;
        this.index = index;
        this.name = name;
    }

    /**
     * Reads the scope's slots directly, so index must be within that array.
     */
    public final Object evaluate(final Context ctx) {
        return scope.slots[index];
    }

    /**
     * Gives the form function.name.
     */
    public final String toString() {
        return new StringBuffer().append(scope.getName()).append('.').append(name).toString();
    }
}
