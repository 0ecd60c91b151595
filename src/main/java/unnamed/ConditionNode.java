/*
 * Parses a two-sided comparison string into an operator code and two parsed operand expressions,
 * then evaluates it against a ScriptContext to either UMidlet.TRUE_VALUE or UMidlet.FALSE_VALUE.
 * The equality codes compare the evaluated values with equals, while the ordering codes resolve
 * both sides through the context and compare them as ints.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class ConditionNode implements Expression {

	// 1: ==, 2: !=, 3: >, 4: >=, 5: <, 6: <=
	private int operator;
	private Expression left;
	private Expression right;

	public ConditionNode(String condition) {
		try {
			int position;

			// Two-character operators are tested before one-character ones so that ">=" is not
			// read as ">". For "x>=3" the position is 1 and the operator is 4; the left text is
			// "x" and the right text starts two characters later, at "3".
			if (condition.indexOf("==") != -1) {
				position = condition.indexOf("==");
				operator = 1;
			} else if (condition.indexOf("!=") != -1) {
				position = condition.indexOf("!=");
				operator = 2;
			} else if (condition.indexOf(">=") != -1) {
				position = condition.indexOf(">=");
				operator = 4;
			} else if (condition.indexOf("<=") != -1) {
				position = condition.indexOf("<=");
				operator = 6;
			} else if (condition.indexOf(">") != -1) {
				position = condition.indexOf(">");
				operator = 3;
			} else if (condition.indexOf("<") != -1) {
				position = condition.indexOf("<");
				operator = 5;
			} else {
				throw new IllegalArgumentException("Condition " + condition + " is not parsable.");
			}

			// Only the first statement parsed from each side is kept.
			left = new StatementParser(condition.substring(0, position)).parseStatements()[0];
			right = new StatementParser(operator == 3 || operator == 5
					? condition.substring(position + 1) : condition.substring(position + 2)).parseStatements()[0];
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Can't parse " + condition);
		}
	}

	/**
	 * True for "==" or "!=", and for any pair whose first character is '>' or '<', whatever the
	 * second one is.
	 */
	public static boolean isOperator(char c1, char c2) {
		if (('=' == c1 && '=' == c2)
				|| ('!' == c1 && '=' == c2)
				|| ('>' == c1)
				|| ('<' == c1)) {
			return true;
		}
		return false;
	}

	public final Object evaluate(ScriptContext scriptContext) {
		int left_int;
		int right_int;

		switch (operator) {
			case 1:
				return this.left.evaluate(scriptContext).equals(this.right.evaluate(scriptContext)) ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			case 2:
				return !this.left.evaluate(scriptContext).equals(this.right.evaluate(scriptContext)) ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			case 3:
				// The ordering operators require both sides to resolve to Integer; any other type
				// fails the cast with a ClassCastException.
				left_int = ((Integer) scriptContext.resolve(this.left)).intValue();
				right_int = ((Integer) scriptContext.resolve(this.right)).intValue();

				return left_int > right_int ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			case 5:
				left_int = ((Integer) scriptContext.resolve(this.left)).intValue();
				right_int = ((Integer) scriptContext.resolve(this.right)).intValue();

				return left_int < right_int ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			case 4:
				left_int = ((Integer) scriptContext.resolve(this.left)).intValue();
				right_int = ((Integer) scriptContext.resolve(this.right)).intValue();

				return left_int >= right_int ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			case 6:
				left_int = ((Integer) scriptContext.resolve(this.left)).intValue();
				right_int = ((Integer) scriptContext.resolve(this.right)).intValue();

				return left_int <= right_int ? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
			default:
				return null;
		}
	}

	public final String toString() {
		return "Condition " + this.left + " " + this.operator + " " + this.right;
	}
}
