package unnamed;

// ConstantExpression
// Type: 0x17
// Returns the value assigned to it; toString gives its source text


public final class ConstantExpression extends Expression {

    private String text;
    /**
     * Public and null until assigned. evaluate returns whatever is set here.
     */
    public Object value;

    public ConstantExpression(int kind, String text) {
        super(23);
        this.text = text;
    }

    public final Object evaluate(DataSource dataSource) {
        return this.value;
    }

    /**
     * Returns the source text, not the value.
     */
    public final String toString() {
        return this.text;
    }
}
