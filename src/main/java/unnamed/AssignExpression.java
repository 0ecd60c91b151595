package unnamed;

// AssignExpression
// Type: 0x02
// Assigns a return of an expression to an object property

public final class AssignExpression extends Expression {
    
    private Expression target;
    
    private String memberName;
    private Expression valueExpression;
    
    /**
     * The kind argument is ignored; the node always tags itself as kind 2.
     */
    public AssignExpression(int kind, Expression target, String memberName, Expression valueExpression) {
        super(2);
        this.target = target;
        this.memberName = memberName;
        this.valueExpression = valueExpression;
    }
    
    public final Object evaluate(Context ctx) {
        // The target is evaluated first. The value is evaluated only when the target is a
        // ScriptMap, and the assigned value is returned.
        Object targetValue = target.evaluate(ctx);
        if (targetValue instanceof ScriptMap) {
            Object value = valueExpression.evaluate(ctx);
            ((ScriptMap)targetValue).put(memberName, value);
            return value;
        }
        
        throw new IllegalArgumentException();
    }
}
