/*
 * Represents one script call in one of four text shapes and runs it against a ScriptContext. The
 * constructor picks the shape from the first '.' and the first '(': a bare name becomes a Literal,
 * name(args) a context function, var.name a method without params, and var.name(args) a method
 * with params. evaluate dispatches on which of variable and methodName were set. split tokenises a
 * string on any of several delimiter characters.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represets a script method call. <b>e.g. parent.random(max)</b>
 *
 */
public final class MethodCall implements Expression {


	/**
	 * The name of the variable.
	 */
	private Object variable;

	/**
	 * The name of the method to call.
	 */
	private String methodName;

	/**
	 * The parameters.
	 */
	private Expression[] params;


	/**
	 * Creates a new method call.
	 * @param methodDefinition the method definition string. <b>e.g. parent.random(max)</b>
	 */
	public MethodCall(String methodDefinition) {
		try {
			int indexOfDot = methodDefinition.indexOf(".");
			int indexOfBracket = methodDefinition.indexOf("(");
			// Assumes the text ends with ')', which is dropped when the argument list is cut out.
			int endIndex = methodDefinition.length() - 1;

			// Without a dot, the whole text becomes a Literal, or, for name(args), a function name
			// with params and no variable.
			if (indexOfDot == -1) {
				if (indexOfBracket == -1) {
					// no dots, no brackets
					variable = new Literal(methodDefinition.substring(0));
				}
				else {
					// brackets only
					methodName = methodDefinition.substring(0, indexOfBracket);
					String paramText = methodDefinition.substring(indexOfBracket + 1, endIndex);
					StatementParser parser = new StatementParser(paramText);
					this.params = parser.parseStatementsComma(',');
				}
			}
			else {

				if (indexOfBracket == -1) { // dots only
					// Only the first dot splits, so "a.b.c" gives variable "a" and methodName
					// "b.c". Here variable is a String, unlike the Literal of the bare-name case.
					variable = methodDefinition.substring(0, indexOfDot);
					methodName = methodDefinition.substring(indexOfDot + 1);
				}
				else { // dots + brackets
					// For example, "parent.random(max)" gives variable "parent", methodName
					// "random" and argument text "max", which is parsed on commas.
					variable =  methodDefinition.substring(0, indexOfDot);
					methodName =  methodDefinition.substring(indexOfDot + 1, indexOfBracket);
					String paramText = methodDefinition.substring(indexOfBracket + 1, endIndex);
					StatementParser parser = new StatementParser(paramText);
					this.params = parser.parseStatementsComma(',');
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Can't parse " + methodDefinition);
		}
	}


	/**
	 * Exeutes the method call.
	 * @param context the context in which the call will be executed.
	 * @return the result of the call.
	 */
	public final Object evaluate(ScriptContext context) {
		Object result = null;

		// Bare name: evaluates the Literal held in variable.
		if (this.variable != null && this.methodName == null) {
			result = ((Expression) this.variable).evaluate(context);
		}
		else if (this.variable == null) {
			// Function call: a missing function throws, but an exception from the function itself
			// is printed and the result stays null.
			ScriptFunction func = context.getFunction(methodName);
			if (func == null) {
				throw new IllegalStateException("Function " + methodName + " not found.");
			}
			else {
				try {
					result = func.call(context, params);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// Both var.name and var.name(args) are passed to the context by the variable's name;
			// params is null for the dotted form without brackets.
			result = context.invokeMethod(this.variable.toString(), this.methodName, this.params);
		}

		return result;
	}


	public static String[] split(String s, String delimiters) {
		StringBuffer buf = new StringBuffer();
		Vector vec = new Vector();
		char[] chars = s.toCharArray();

		// Each delimiter character ends the current token. Runs of delimiters, and leading or
		// trailing ones, produce no empty tokens: split("a,,b ", ", ") gives {"a", "b"}, and an
		// empty string gives an empty array.
		for (int idx = 0; idx < chars.length; idx++) {
			if (delimiters.indexOf(chars[idx]) != -1) {
				if (buf.length() > 0) {
					vec.addElement(buf.toString());
					buf.setLength(0);
				}
			}
			else {
				buf.append(chars[idx]);
			}
		}

		// add last buffer to vector
		if (buf.length() > 0) {
			vec.addElement(buf.toString());
		}

		// create output array
		String[] out = new String[vec.size()];
		int pos = 0;
		Enumeration enumer = vec.elements();

		while (enumer.hasMoreElements()) {
			out[pos++] = (String) enumer.nextElement();
		}

		return out;
	}


	/* Overriden methods */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		if (this.variable != null) sb.append(" var=").append(this.variable);
		if (this.methodName != null) sb.append(" method=").append(this.methodName);
		if (this.params != null) sb.append(" params=").append(this.params);

		return sb.toString();
	}

	public final boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;

	    final MethodCall methodCall = (MethodCall) other;

	    // Compares the same three fields that hashCode combines.
	    if (methodName != null ? !methodName.equals(methodCall.methodName) : methodCall.methodName != null) return false;
	    if (params != null ? !params.equals(methodCall.params) : methodCall.params != null) return false;
	    if (variable != null ? !variable.equals(methodCall.variable) : methodCall.variable != null) return false;

	    return true;
	}

	public final int hashCode() {
		int result;
		result = (variable != null ? variable.hashCode() : 0);
		result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
		result = 31 * result + (params != null ? params.hashCode() : 0);
		return result;
	}
}
