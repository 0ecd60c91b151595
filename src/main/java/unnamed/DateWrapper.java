/*
 * Gives scripts a date object: invoke picks by method name to read or set the wrapped Date's
 * milliseconds as an int, or to report milliseconds elapsed since construction; any other name
 * throws IllegalArgumentException.
 */
package unnamed;

import java.util.Date;

public final class DateWrapper implements MethodInvoker {
    private Date date = new Date();
    private long startTime = System.currentTimeMillis();

    public final String toString() {
        return this.date.toString();
    }

    public final Object invoke(DataSource ctx, String method, Expression[] args) {
        if("getTime".equals(method)) {
            return new Integer((int)this.date.getTime());
        } else if("setTime".equals(method)) {
            // The first argument must evaluate to an Integer, or the cast fails.
            this.date.setTime(((Integer)args[0].evaluate(ctx)).intValue());
            return NullValue.INSTANCE;
        } else if("timeFrom".equals(method)) {
            return new Integer((int)(System.currentTimeMillis() - this.startTime));
        } else {
            throw new IllegalArgumentException();
        }
    }
}
