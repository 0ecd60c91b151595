/*
 * Boolean expression node that splits its text at the first '&' or '|', parses each side with
 * StatementParser and evaluates both with short-circuiting. Since the split is at the first
 * operator, the right side holds the rest of the chain, so "a & b | c" is built as a & (b | c);
 * the chained flag and cachedResult let evaluate fold the leading '&' parts left to right instead.
 * evaluate writes into the right-hand nodes, so each run overwrites the cached results of the one
 * before.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class LogicExpr implements Expression {

	/**
	 * Stays '\0' when no '&' or '|' is found, and evaluate then throws.
	 */
	private char operator;
	private Expression left;
	private Expression right;

	/**
	 * Set when this is an '&' whose right side is an '|' or is itself chained, so the '&' is
	 * applied before the later '|'.
	 */
	private boolean chained = false;
	/**
	 * Result of the '&' parts before this node, written by the preceding chained node and used in
	 * place of left when set.
	 */
	private Literal cachedResult;

	public LogicExpr( String text ) {
		parse( text );
	}

	private void parse( String text ) {
		try {
			char[] chars = text.toCharArray();
			for ( int i=0; i<chars.length; ++i ) {
				char c = chars[ i ];
				if ( c == '&' || c == '|' ) {
					operator = c;

					String leftText = text.substring( 0, i );
					StatementParser leftParser = new StatementParser( leftText );
					Statement[] leftStat = leftParser.parseStatements();
					left = leftStat[ 0 ];

					// The right side starts two characters after the operator, skipping it and the
					// character after it, and is parsed recursively, so it may itself be a
					// LogicExpr.
					String rightText = text.substring( i + 2 );
					StatementParser rightParser = new StatementParser( rightText );
					Statement[] rightStat = rightParser.parseStatements();
					right = rightStat[ 0 ];
					if ( right instanceof LogicExpr ) {
						if ( operator == '&' ) {
							LogicExpr rightLogic = ( LogicExpr )right;
							if ( rightLogic.operator == '|' || rightLogic.chained ) {
								this.chained = true;
							}
						}
					}

					break;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();

			// Any parse failure is rethrown as IllegalArgumentException naming the text.
			throw new IllegalArgumentException( "Error while parsing: " + text );
		}
	}

	public final Object evaluate( ScriptContext context ) {
		LogicExpr expr = this;
		while ( true ) {
			if ( expr.chained ) {
				// "a & b | c": the "&" part is evaluated first and handed on to the "|" expression;
				// in "a & b & c | d" each "&" part hands its result on to the next
				LogicExpr next = ( LogicExpr )expr.right;
				switch ( expr.operator ) {
				case '&':
					// Example for a & b | c with a true and b false: this yields FALSE, stored as
					// a Literal on the '|' node, which then evaluates c as its right side.
					Boolean result = ( ( Boolean )( expr.cachedResult == null ? expr.left.evaluate( context ) : expr.cachedResult.evaluate( context ) ) ).booleanValue()
							&& ( ( Boolean )next.left.evaluate( context ) ).booleanValue()
							? UMidlet.TRUE_VALUE : UMidlet.FALSE_VALUE;
					next.cachedResult = new Literal( result );
					expr = next;
					continue;
				}
			} else {
				switch ( expr.operator ) {
				case '&': {
					Boolean left;
					if ( expr.cachedResult == null ) {
						left = ( Boolean )expr.left.evaluate( context );
					} else {
						left = ( Boolean )expr.cachedResult.evaluate( context );
					}
					if ( left.booleanValue() ) {
						Boolean right = ( Boolean )expr.right.evaluate( context );
						if ( right.booleanValue() ) {
							return UMidlet.TRUE_VALUE;
						}
					}
					return UMidlet.FALSE_VALUE;
				}
				case '|': {
					Boolean left;
					if ( expr.cachedResult == null ) {
						left = ( Boolean )expr.left.evaluate( context );
					} else {
						left = ( Boolean )expr.cachedResult.evaluate( context );
					}
					if ( left.booleanValue() ) {
						return UMidlet.TRUE_VALUE;
					} else {
						Boolean right = ( Boolean )expr.right.evaluate( context );
						if ( right.booleanValue() ) {
							return UMidlet.TRUE_VALUE;
						} else {
							return UMidlet.FALSE_VALUE;
						}
					}
				}
				}
			}
			throw new IllegalArgumentException( "No operation for math expression. " + expr.left + " and " + expr.right );
		}
	}

	public final String toString() {
		return "Logic " + left + " " + operator + " " + right;
	}

}
