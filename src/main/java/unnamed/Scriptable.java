/*
 * Contract for objects that scripts call by method name with unevaluated argument expressions.
 */
package unnamed;

public interface Scriptable {
    Object invoke(ScriptContext context,String name,Expression[] args);
}
