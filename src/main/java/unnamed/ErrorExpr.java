/*
 * An expression that throws itself as an unchecked exception when evaluated.
 */
package unnamed;

public final class ErrorExpr extends RuntimeException implements Expression {
    public final Object evaluate(ScriptContext script) {
        throw this;
    }
}
