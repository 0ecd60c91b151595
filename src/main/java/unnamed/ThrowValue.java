/*
 * Unchecked exception whose public value field carries any object.
 */
package unnamed;

public final class ThrowValue extends RuntimeException {
   public Object value;
}
