package unnamed;

/**
 * Return statement; evaluating it throws itself carrying the returned value.
 */
public final class ReturnException extends RuntimeException implements Expression {

	private Expression delegate;
	/** Return value captured */
	protected Object result;

	public ReturnException(final String script) {
		// The leading "return" keyword is dropped. Only the first parsed statement is kept, and
		// none yields NullValue.NULL.
		final String expressionText = script.substring("return".length());
		final Expression[] statements = new StatementParser(expressionText).parseStatements();
		this.delegate = statements.length > 0 ? statements[0] : NullValue.NULL;
	}

	public final Object evaluate(final ScriptContext context) {
		result = delegate.evaluate(context);
		// Callers catch this and read result. The same instance is reused, so each evaluation
		// overwrites result.
		throw this;
	}
}
