/*
 * Represents a method call: the receiver expression is evaluated, and the method name plus the
 * unevaluated argument expressions go to the result's invoke.
 */
package unnamed;

public final class CallNode extends Expression {

    private Expression[] args;
    private String name;
    private Expression target;
    private int nameHash;

    public CallNode(int type, Expression callDef, Expression receiver, Context ctx) {
        super(20);
        this.args = ((InvokeExpr) callDef).args;
        this.name = ((InvokeExpr) callDef).name;
        ctx.registerCall((InvokeExpr) callDef);
        this.target = receiver;
        // The name's 31-based hash is computed once here, so each evaluation can pass it along
        // with the name.
        int n = name.length(), h = 0, i = 0;
        while (i < n) {
            h = 31 * h + name.charAt(i++);
        }
        this.nameHash = h;
    }

    public final Object evaluate(Context ctx) {
        Object ref = target.evaluate(ctx);
        // A receiver that is not Dispatchable yields null, and any exception thrown by invoke also
        // becomes null.
        try {
            return ref instanceof Dispatchable
                    ? ((Dispatchable) ref).invoke(ctx, name, nameHash, args)
                    : null;
        } catch (Exception ex) {
            return null;
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('{');
        buffer.append(String.valueOf(target));
        buffer.append(" : ");
        buffer.append(name);
        buffer.append('}');
        return buffer.toString();
    }

}
