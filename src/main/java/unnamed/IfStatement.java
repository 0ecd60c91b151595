/*
 * Parses an if statement into a condition and a body, and runs the body when the condition
 * evaluates to UMidlet.TRUE_VALUE. Otherwise it runs the else block, if one was attached
 * afterwards through setElseBlock.
 */
package unnamed;

import uclient.Main.UMidlet;

/**
 * This class represents either
 * an <i>if</i> or <i>if else</i> statement.
 *
 */
public final class IfStatement implements Expression {

	private Expression condition;
	private Expression[] body;
	private ElseBlock elseBlock;


	public IfStatement(String statement) {
		try {
			// The condition is the text between the first '(' and the first "){". The body runs
			// from the first '{' to just before the last character, so "if(a){b;}" gives condition
			// "a" and body "b;". Only the first parsed condition statement is kept.
			int bracketIndex1 = statement.indexOf("(");
			int bracketIndex2 = statement.indexOf("){");
			StatementParser conditionParser = new StatementParser(statement.substring(bracketIndex1 + 1, bracketIndex2));

			this.condition = conditionParser.parseStatements()[0];

			bracketIndex1 = statement.indexOf("{");
			bracketIndex2 = statement.length() - 1;
			body = new StatementParser(statement.substring(bracketIndex1 + 1, bracketIndex2)).parseStatements();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Can't parse " + statement);
		}
	}


	public final Object evaluate(ScriptContext context) {

		if (UMidlet.TRUE_VALUE.equals(condition.evaluate(context))) {
			for (int i = 0; i < body.length; i++) {
				body[i].evaluate(context);
			}
		}
		else if (elseBlock != null) {
			Expression[] elseStatements = elseBlock.getStatements();

			for (int i = 0; i < elseStatements.length; i++) {
				elseStatements[i].evaluate(context);
			}
		}

		return null;
	}


	public final void setElseBlock(ElseBlock elseBlock) {
		this.elseBlock = elseBlock;
	}


	/* Overriden methods */
	public final String toString() {
		return "If " + condition;
	}
}
