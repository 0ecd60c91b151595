/*
 * Evaluates a binary integer operation, or string concatenation for +, over an expression tree
 * that the parser nests to the right. The constructor splits the text at the operator and marks
 * the nodes that need left-to-right evaluation. evaluate then walks down the right spine, folding
 * each left result into the next node's partialResult, and finishes at the first node that needs
 * no rotation.
 */
package unnamed;

/**
 * Represents a mathematical operation (+,-,*,/,%)
 *
 */
public final class MathExpression implements Expression {

	private Expression left;
	/**
	 * One of + - * / %, taken from the character at opPosition.
	 */
	private char operator;
	private Expression right;

	private boolean needsRotation = false;
	/**
	 * Left-operand override written by the parent node during evaluate; when it is set, it
	 * replaces left.
	 */
	private Literal partialResult;


	public MathExpression(String expression, int opPosition) {
		try {
			operator = expression.charAt(opPosition);

			// Each side keeps only its first parsed statement.
			left = new StatementParser(expression.substring(0, opPosition)).parseStatements()[0];
			right = new StatementParser(expression.substring(opPosition + 1)).parseStatements()[0];

			// Parsing nests to the right, so "2*3-1" split at '*' reads as 2*(3-1). Marking *, /
			// and % with a math right side, and - with a + or - right side, lets evaluate compute
			// 2*3 first, and 5-2 first in "5-2-1".
			if (right instanceof MathExpression && (operator == '*' || operator == '/' || operator == '%'
					|| operator == '-' && (((MathExpression) right).operator == '+' || ((MathExpression) right).operator == '-'))) {
				needsRotation = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Error while parsing: " + expression);
		}
	}


	/**
	 * Trace for "2*3-1": the root is 2*(3-1) and needs rotation, so it computes 2*3=6, stores
	 * Literal 6 in the '-' node's partialResult and moves to that node. That node needs no
	 * rotation and returns 6-1=5. The child's partialResult is rewritten on every evaluation from
	 * the root before it is read.
	 */
	public final Object evaluate(ScriptContext ctx) {

		MathExpression current = this;

		while (true) {
			if (current.needsRotation) {
				MathExpression next = (MathExpression) current.right;
				Integer integer;

				switch (current.operator) {
					case '*':
						// Operands must evaluate to Integer, otherwise the cast throws
						// ClassCastException; / and % by zero throw ArithmeticException.
						integer = new Integer(((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() * ((Integer) next.left.evaluate(ctx)).intValue());
						next.partialResult = new Literal(integer);
						current = next;
						continue;

					case '/':
						integer = new Integer(((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() / ((Integer) next.left.evaluate(ctx)).intValue());
						next.partialResult = new Literal(integer);
						current = next;
						continue;

					case '%':
						integer = new Integer(((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() % ((Integer) next.left.evaluate(ctx)).intValue());
						next.partialResult = new Literal(integer);
						current = next;
						continue;

					case '-':
						integer = new Integer(((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() - ((Integer) next.left.evaluate(ctx)).intValue());
						next.partialResult = new Literal(integer);
						current = next;
						continue;

					// Not reached for rotated nodes, since only *, /, % and - set needsRotation.
					default: break;
				}
			}
			else {
				switch (current.operator) {
				    case '-':
		                return new Integer( ((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() - ((Integer) current.right.evaluate(ctx)).intValue() );

					case '+':
						Object leftEvaluation = current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx);
						Object rightEvaluation = current.right.evaluate(ctx);

						// If both sides are Integer, they are added as numbers; otherwise
						// String.valueOf of each side is concatenated, so "a"+1 gives "a1".
						if (leftEvaluation instanceof Integer && rightEvaluation instanceof Integer) {
					        int result = ((Integer) leftEvaluation).intValue() + ((Integer) rightEvaluation).intValue();
					        return new Integer(result);
						}

						// String concatenation
					    return String.valueOf(leftEvaluation) + String.valueOf(rightEvaluation);

					case '*':
						return new Integer( ((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() * ((Integer) current.right.evaluate(ctx)).intValue() );

					case '/':
						return new Integer( ((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() / ((Integer) current.right.evaluate(ctx)).intValue() );

					case '%':
						return new Integer( ((Integer) (current.partialResult == null ? current.left.evaluate(ctx) : current.partialResult.evaluate(ctx))).intValue() % ((Integer) current.right.evaluate(ctx)).intValue() );

					default: break;
				}
			}
			// Reached only for an operator outside + - * / %.
			throw new IllegalArgumentException("No operation for math expression. " + current.left + " and " + current.right);
		}
	}


	/* Overriden methods */
	public final String toString() {
		return "Math " + left + " " + operator + " " + right;
	}
}
