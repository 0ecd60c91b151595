/*
 * Signals a loop break by throwing one shared exception, which loops recognise through
 * isBreakSignal by its message "break".
 */
package unnamed;

public final class BreakExpression extends Expression {
    
    private static RuntimeException breakSignal = new RuntimeException("break");
    
    public BreakExpression(int kind) {
        super(27);
    }
    
    public final Object evaluate(Context ctx) {
        throw breakSignal;
    }
    
    public static boolean isBreakSignal(RuntimeException e) {
        return "break".equals(e.getMessage());
    }
}
