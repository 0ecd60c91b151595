/*
 * Literal node that evaluates to the value it was built with, ignoring the data source; type is
 * not stored.
 */
package unnamed;

public final class Arg extends Expression {

    private Object value;

    public Arg(int type, Object value) {
        super(21);
        this.value = value;
    }

    @Override
    public final Object evaluate(DataSource dataSource) {
        return this.value;
    }

    @Override
    public final String toString() {
        return this.value.toString();
    }

}
