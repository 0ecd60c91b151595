/*
 * Fixed-size array for scripts: invoke picks get, set or length by method name and works on an
 * Object array whose slots start as NullValue.NULL.
 */
package unnamed;

/**
 * Scriptable indexed array container.
 *
 * <p>Supports constructor (array size), get(index), set(index, value),
 * and length accessors.
 */
public final class ScriptArray implements Scriptable {
    /** Element values. */
    public Object[] elements;

    public ScriptArray(int size) {
        this.elements = new Object[size];
        // Pre-filling means get returns NullValue.NULL for slots never set.
        for (int i = 0; i < this.elements.length; ) {
            this.elements[i] = NullValue.NULL;
            i++;
        }
    }

    public final Object invoke(ScriptContext ctx, String methodName, Expression[] args) {
        if ("get".equals(methodName)) {
            // The index must evaluate to an Integer within 0..length-1, or the cast or array
            // access throws.
            Object val = this.elements[((Integer) args[0].evaluate(ctx)).intValue()];
            // set stores whatever evaluation returns, which may be Java null, so get maps null
            // back to NullValue.NULL.
            return val != null ? val : NullValue.NULL;
        }
        else if ("set".equals(methodName)) {
            this.elements[((Integer) args[0].evaluate(ctx)).intValue()] = args[1].evaluate(ctx);
            // set returns Java null rather than NullValue.NULL.
            return null;
        }
        else if ("length".equals(methodName)) {
            return new Integer(this.elements.length);
        }
        else {
            throw new IllegalArgumentException("No method " + methodName + " in class "
                + this.getClass().getName());
        }
    }

}
