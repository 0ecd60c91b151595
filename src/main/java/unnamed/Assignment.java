/*
 * Turns source of the form name=expr or name.key=expr into an expression. Evaluating it computes
 * the right side, then stores the result as a context variable or under a key in the ScriptMap
 * that variable holds.
 */
package unnamed;

public final class Assignment implements Expression {

	private String variableName;
	private String tableKey;

	private Expression valueExpression;

	public Assignment(String source) {
		this.init(source);
	}

	private void init(String source) {
		int equalsIndex = source.indexOf("=");

		// If it doesn't have the dot, set the variableName using only the equalsIndex.
		int dotIndex;
		// A dot marks a table key only when it comes before '='. In a=b.c the dot at 3 lies past
		// '=' at 1, so the whole left side is the variable name.
		if ((dotIndex = source.indexOf(".")) != -1 && dotIndex <= equalsIndex) {
			// It has a dot, set the tableKey.
			this.variableName = source.substring(0, dotIndex);
			this.tableKey = source.substring(dotIndex + 1, equalsIndex);
		} else {
			this.variableName = source.substring(0, equalsIndex);
		}

		// Only the first statement parsed from the right side is kept as the value.
		this.valueExpression = new StatementParser(source.substring(equalsIndex + 1)).parseStatements()[0];
	}

	public final Object evaluate(ScriptContext context) {
		Object result = this.valueExpression.evaluate(context);

		if (this.tableKey == null) {
			context.putObject(this.variableName, result);
		} else {
			// A keyed assignment needs the variable to already hold a ScriptMap; the table is
			// never created here.
			Object table = context.getObject(this.variableName);
			if (!(table instanceof ScriptMap)) {
				throw new IllegalArgumentException("Variable " + this.variableName + " is not HashtableProxy.");
			}

			ScriptMap hashtable = (ScriptMap) table;
			hashtable.put(this.tableKey, result);
		}

		return result;
	}

	public final String toString() {
		return this.variableName + (this.tableKey != null ? "." + this.tableKey : "") + "=" + this.valueExpression.toString();
	}
}
