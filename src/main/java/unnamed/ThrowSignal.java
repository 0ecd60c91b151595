/*
 * Unchecked exception that carries a thrown value in its public value field.
 */
package unnamed;

public final class ThrowSignal
extends RuntimeException {
    public Object value;
}
