/*
 * Wraps a java.util.Date, set to the current time when created, as a script object: callMethod
 * offers getTime and setTime, and toString prints the date.
 */
package unnamed;

import java.util.Date;

public final class DateValue implements Scriptable {
    private Date date = new Date();

    public final String toString() {
        return date.toString();
    }

    public final Object callMethod(ScriptContext script, String name, Expression[] parameters) {
        if ("getTime".equals(name)) {
            // The long millisecond value is cast to int, keeping its low 32 bits.
            return new Integer((int) date.getTime());
        } else if ("setTime".equals(name)) {
            date.setTime(((Integer) parameters[0].evaluate(script)).intValue());
            return NullValue.NULL;
        }

        throw new IllegalArgumentException("No method " + name + " in class " + getClass().getName());
    }
}
