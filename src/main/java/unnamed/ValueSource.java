/*
 * Supplies an int on demand and can be reset.
 */
package unnamed;

public interface ValueSource {
    int getValue();

    void reset();
}
