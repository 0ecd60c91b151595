package unnamed;

import uclient.Main.UMidlet;

/**
 * A script array of fixed length: get(index), set(index, value) and length.
 */
public final class ArrayValue implements Dispatchable {
    public Object[] values;

    /**
     * Slots start as Undefined.VALUE, not Java null.
     */
    public ArrayValue(int size) {
        values = new Object[size];
        for (int i = 0; i < values.length; i++) {
            values[i] = Undefined.VALUE;
        }
    }

    public final Object invoke(Context ctx, String method, int hash, Expression[] args) {
        switch (hash) {
            case 102230: { // get
                Object val = values[((Integer) args[0].evaluate(ctx)).intValue()];
                return val != null ? val : Undefined.VALUE;
            }
            case 113762: // set
                values[((Integer) args[0].evaluate(ctx)).intValue()] = args[1].evaluate(ctx);
                return null;
            case -1106363674: // length
                return UMidlet.toInteger(values.length);
            default:
                throw new IllegalArgumentException();
        }
    }
}
