package unnamed;

public abstract class Expression {
    /**
     * Node tag fixed by each subclass. ForStatement checks for 26 to detect a Block.
     */
    public int kind;
    
    public abstract Object evaluate(DataSource dataSource);
    
    protected Expression(int kind) {
        this.kind = kind;
    }
}
