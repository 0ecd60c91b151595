/*
 * Takes method calls by name and name hash, with argument expressions not yet evaluated.
 */
package unnamed;

public interface Dispatchable {
    public Object invoke(Context context, String method, int hash, Expression[] args);
}
