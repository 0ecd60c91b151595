/*
 * Lets scripts write to standard output: print and println evaluate only their first argument and
 * return null, and any other method name throws IllegalArgumentException.
 */
package unnamed;

import java.io.PrintStream;

public final class ConsoleProxy implements Scriptable {

	private PrintStream out = System.out;

	public final Object invoke(ScriptContext context, String method, Expression[] args) {
		if ("print".equals(method)) {
			this.out.print(args[0].evaluate(context));
			return null;
		}

		if ("println".equals(method)) {
			this.out.println(args[0].evaluate(context));
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}
}
