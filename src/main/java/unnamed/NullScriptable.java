/*
 * Accepts any method call and returns null without evaluating the arguments.
 */
package unnamed;

public final class NullScriptable implements MethodInvoker {
	public final Object invoke(DataSource ds, String methodName, Expression[] args) {
		return null;
	}
}
