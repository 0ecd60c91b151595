package unnamed;

public abstract class Expression {
    /**
     * Node tag fixed by each subclass. The loop, if and sync nodes check for 26 to detect an ArrayExpr.
     */
    public int type;
    
    public abstract Object evaluate(Context ctx);
    
    protected Expression(int type) {
        this.type = type;
    }
}
