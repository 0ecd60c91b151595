package unnamed;

/**
 * Scriptable pseudo-random number generator using a 48-bit linear
 * congruential formula.
 *
 * <p>{@code next()} and {@code next(bound)} advance the generator and
 * return the next value; {@code setSeed(seed)} reseeds it.
 */
public final class RandomBinding implements Scriptable {
    private long seed = System.currentTimeMillis();

    public final Object invoke(ScriptContext ctx, String methodName, Expression[] args) {
        if ("next".equals(methodName)) {
            if (args.length == 0) {
                // Same multiplier, addend and 48-bit mask as java.util.Random. The result, as
                // there, takes the high 31 bits of the state: the low bits have short periods.
                this.seed = this.seed * 25214903917L + 11L & 0xffffffffffffL;
                // Only Integer.MAX_VALUE itself maps to 0, so the range is 0 to Integer.MAX_VALUE
                // - 1.
                return new Integer(((int) (this.seed >>> 17)) % Integer.MAX_VALUE);
            }
            int bound = ((Integer) args[0].evaluate(ctx)).intValue();
            this.seed = this.seed * 25214903917L + 11L & 0xffffffffffffL;
            // The dividend is non-negative, so the result is 0 to |bound| - 1. A zero bound throws
            // ArithmeticException.
            return new Integer(((int) (this.seed >>> 17)) % bound);
        }
        else if ("setSeed".equals(methodName)) {
            // The int seed is sign-extended, then scrambled with the multiplier as
            // java.util.Random.setSeed does.
            long seedVal = ((Integer) args[0].evaluate(ctx)).intValue();
            this.seed = (seedVal ^ 0x5deece66dL) & 0xffffffffffffL;
            return NullValue.NULL;
        }
        else {
            throw new IllegalArgumentException("No method " + methodName + " in class " + this.getClass().getName());
        }
    }

}
