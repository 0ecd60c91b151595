/*
 * Turns script source text into an array of Expression objects in one pass over its characters.
 * Both public entry points feed the stored source to the tokenizer, with a semicolon or a comma as
 * the separator. The tokenizer tracks bracket depth, quote state and line comments, and keeps
 * flags for assignment, arithmetic, comparison, logic and indexing. It then hands each finished
 * statement to a typed Expression. Brace-closed blocks and any trailing text go through
 * createStatement, which looks at the leading keyword. The statements vector and lastStatement are
 * shared between the two methods, so an else block can attach to the if before it and a string
 * literal can become the left operand of the arithmetic after it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class StatementParser {
    /**
     * Set once by the constructor; every parse call reads it again from the start.
     */
    private String source;
    /**
     * Most recent statement produced by createStatement; createStatement reads it to find the
     * IfStatement that an else block belongs to.
     */
    private Expression lastStatement = null;
    /**
     * Statements collected by the current tokenize call, replaced with a new vector on each call;
     * createStatement reads it to take back a StringLiteral that was just added.
     */
    private Vector statements;

    public StatementParser(String source) {
        this.source = source;
    }

    public final Expression[] parseStatements() {
        return this.tokenize(this.source, ';');
    }

    public final Expression[] parseStatementsComma(char separator) {
        // Splits at top-level commas; the argument plays no part in the split.
        return this.tokenize(this.source, ',');
    }

    // Splits the input at the separator, outside of brackets, braces and quotes, and classifies each statement.
    private Expression[] tokenize(String input, char separator) {
        StringBuffer parseStack = new StringBuffer();
        statements = new Vector();
        int depth = 0;
        int inQuote = 0;
        boolean varAssign = false;
        boolean hasMath = false;
        int mathOpIndex = 0;
        boolean hasComparison = false;
        boolean hasLogic = false;
        boolean inComment = false;
        boolean hasIndex = false;
        int indexStart = 0;
        int indexEnd = 0;
        char[] chars = input.toCharArray();

        for (int pos = 0; pos < chars.length; ++pos) {
            char current = chars[pos];
            // Spaces and tabs outside quotes are dropped entirely, so "a b" is buffered as "ab";
            // inside quotes they are kept.
            if (inQuote != 0 || ' ' != current && '\t' != current) {
                // A line break outside quotes ends a line comment and is itself discarded.
                if (inQuote == 0 && ('\r' == current || '\n' == current)) {
                    inComment = false;
                } else {
                    // While inComment is set, characters are skipped until the next line break.
                    if (!inComment) {
                        char next;
                        // "//" outside quotes starts a comment; the second slash is consumed here
                        // so it is never counted as a division operator.
                        if (inQuote == 0 && '/' == current && pos + 1 < chars.length && '/' == chars[pos + 1]) {
                            ++pos;
                            inComment = true;
                        } else if (inQuote != 0 && '\\' == current && pos + 1 < chars.length && '\'' == chars[pos + 1]) {
                            parseStack.append('\\');
                            parseStack.append('\'');
                            ++pos;
                        } else if (depth == 0 && inQuote == 0 && pos + 1 < chars.length && ConditionNode.isOperator(current, chars[pos + 1])) {
                            hasComparison = true;
                            parseStack.append(current);
                            next = chars[pos + 1];
                            if ('=' == next) {
                                ++pos;
                                parseStack.append(next);
                            }
                        } else if (depth == 0 && inQuote == 0 && (current == '&' || current == '|')) {
                            hasLogic = true;
                            parseStack.append(current);
                            next = chars[pos + 1];
                            ++pos;
                            parseStack.append(next);
                        } else {
                            // A bare '=' outside quotes sets the assignment flag at any depth, and
                            // at a separator this flag wins over every other flag.
                            if (inQuote == 0 && '=' == current) {
                                varAssign = true;
                            }
                            // A quote while the buffer starts with a quote closes a literal that
                            // opened the statement; if no operator follows, the literal is emitted
                            // at once as a StringLiteral, without waiting for a separator.
                            if ('\'' == current && parseStack.length() > 0 && '\'' == parseStack.charAt(0)) {
                                parseStack.append(current);
                                boolean followedByOperator = pos + 2 < chars.length && ConditionNode.isOperator(chars[pos + 1], chars[pos + 2]);
                                inQuote = inQuote == 0 ? 1 : 0;
                                if (inQuote == 0 && !followedByOperator) {
                                    String text = parseStack.toString();
                                    statements.addElement(new StringLiteral(text));
                                    parseStack.setLength(0);
                                }
                            } else if (separator == current && depth == 0 && inQuote == 0) {
                                String text = parseStack.toString();
                                if (parseStack.length() > 0) {
                                    // At a separator only assignment, arithmetic (unless the text
                                    // starts with "return"), return, break and method call are
                                    // chosen; the comparison and logic flags are only reset here.
                                    // Each branch clears all flags so the next statement starts
                                    // clean.
                                    if (varAssign) {
                                        varAssign = false;
                                        hasMath = false;
                                        mathOpIndex = 0;
                                        hasComparison = false;
                                        hasLogic = false;
                                        hasIndex = false;
                                        indexStart = 0;
                                        indexEnd = 0;
                                        statements.addElement(new Assignment(text));
                                    } else if (hasMath && !text.startsWith("return")) {
                                        varAssign = false;
                                        hasMath = false;
                                        hasComparison = false;
                                        hasLogic = false;
                                        hasIndex = false;
                                        indexStart = 0;
                                        indexEnd = 0;
                                        // mathOpIndex is used here and only cleared on the next
                                        // line.
                                        statements.addElement(new MathExpression(text, mathOpIndex));
                                        mathOpIndex = 0;
                                    } else if (text.startsWith("return")) {
                                        varAssign = false;
                                        hasMath = false;
                                        mathOpIndex = 0;
                                        hasComparison = false;
                                        hasLogic = false;
                                        hasIndex = false;
                                        indexStart = 0;
                                        indexEnd = 0;
                                        statements.addElement(new ReturnException(text));
                                    } else if (text.startsWith("break")) {
                                        varAssign = false;
                                        hasMath = false;
                                        mathOpIndex = 0;
                                        hasComparison = false;
                                        hasLogic = false;
                                        hasIndex = false;
                                        indexStart = 0;
                                        indexEnd = 0;
                                        // Text beginning with "break" is stored as an ErrorExpr.
                                        statements.addElement(new ErrorExpr());
                                    } else {
                                        varAssign = false;
                                        hasMath = false;
                                        mathOpIndex = 0;
                                        hasComparison = false;
                                        hasLogic = false;
                                        hasIndex = false;
                                        indexStart = 0;
                                        indexEnd = 0;
                                        statements.addElement(new MethodCall(text));
                                    }
                                    parseStack.setLength(0);
                                }
                            } else if ('\'' == current) {
                                inQuote = inQuote == 0 ? 1 : 0;
                                parseStack.append(current);
                            } else if (inQuote == 0 && '(' == current) {
                                ++depth;
                                parseStack.append(current);
                            } else if (inQuote == 0 && ')' == current) {
                                --depth;
                                parseStack.append(current);
                            } else if (inQuote == 0 && '{' == current) {
                                ++depth;
                                parseStack.append(current);
                            } else if (inQuote == 0 && '}' == current) {
                                parseStack.append(current);
                                --depth;
                                if (depth == 0) {
                                    varAssign = false;
                                    // isAssign is forced false because an '=' inside the block
                                    // body would have set varAssign even though it sits inside
                                    // braces.
                                    this.lastStatement = this.createStatement(parseStack, false, hasMath, mathOpIndex, hasComparison, hasLogic, hasIndex, indexStart, indexEnd);
                                    // createStatement returns null for an else block, which is
                                    // attached to its if rather than listed.
                                    if (null != this.lastStatement) {
                                        statements.addElement(this.lastStatement);
                                    }

                                    parseStack.setLength(0);
                                }
                            } else if (depth == 0 && inQuote == 0 && '[' == current) {
                                if (!hasIndex) {
                                    indexStart = parseStack.length();
                                }
                                hasIndex = true;
                                parseStack.append(current);
                            } else if (depth == 0 && inQuote == 0 && ']' == current) {
                                // indexEnd keeps the offset of the first top-level ']' and is not
                                // moved by later ones.
                                if (indexEnd == 0) {
                                    indexEnd = parseStack.length();
                                }
                                parseStack.append(current);
                            } else if (depth != 0 || inQuote != 0 || current != '+' && current != '-' && current != '*' && current != '/' && current != '%') {
                                parseStack.append(current);
                            } else {
                                hasMath = true;
                                // mathOpIndex is the offset of the first operator that is not at
                                // position 0, so a leading sign sets hasMath but no index; after
                                // "ab", a '+' gives 2.
                                if (mathOpIndex == 0 && parseStack.length() > 0) {
                                    mathOpIndex = parseStack.length();
                                }
                                parseStack.append(current);
                            }
                        }
                    }
                }
            }
        }

        // Trailing text with no separator goes through createStatement, which, unlike the
        // separator path, acts on keywords and on the logic, comparison and index flags.
        if (parseStack.length() > 0) {
            this.lastStatement = this.createStatement(parseStack, varAssign, hasMath, mathOpIndex, hasComparison, hasLogic, hasIndex, indexStart, indexEnd);
            if (null != this.lastStatement) {
                statements.addElement(this.lastStatement);
            }
        }

        // Copies the vector into a typed array, keeping insertion order.
        Expression[] result = new Expression[statements.size()];
        Enumeration elements = statements.elements();

        for (int idx = 0; elements.hasMoreElements(); ++idx) {
            result[idx] = (Expression) elements.nextElement();
        }

        return result;
    }

    /**
     * Chooses the Expression type by leading keyword first (if, else, for, function,
     * synchronized), then by flag in the order assignment, logic, comparison, arithmetic, and
     * otherwise an index expression or a method call.
     */
    private Expression createStatement(StringBuffer buffer, boolean isAssign, boolean isMath, int mathOpIndex, boolean isComparison, boolean isLogic, boolean isIndex, int indexStart, int indexEnd) {
        String text;
        if ((text = buffer.toString()).startsWith("if")) {
            return new IfStatement(text);
        } else if (text.startsWith("else")) {
            // An else needs the previous statement from this method to be an IfStatement;
            // otherwise parsing stops with IllegalStateException.
            if (this.lastStatement == null || !(this.lastStatement instanceof IfStatement)) {
                throw new IllegalStateException("No if for " + text);
            } else {
                ElseBlock elseBlock = new ElseBlock(text);
                ((IfStatement) this.lastStatement).setElseBlock(elseBlock);
                return null;
            }
        } else if (text.startsWith("for")) {
            return new WhileNode(text);
        } else if (text.startsWith("function")) {
            return new ScriptFunction(text);
        } else if (text.startsWith("synchronized")) {
            return new FunctionBlock(text);
        } else if (isAssign) {
            return new Assignment(text);
        } else if (isLogic) {
            return new LogicExpr(text);
        } else if (isComparison) {
            return new ConditionNode(text);
        } else if (isMath) {
            // A string literal directly before the operator becomes the left operand.
            if (this.statements.size() > 0 && this.statements.elementAt(this.statements.size() - 1) instanceof StringLiteral) {
                // The literal is removed from the list and quoted again in front of text, so the
                // operator index is the literal length plus two quotes; a literal "ab" gives
                // "'ab'" and index 4, the first character of text.
                StringLiteral literal = (StringLiteral) this.statements.elementAt(this.statements.size() - 1);
                this.statements.removeElementAt(this.statements.size() - 1);
                String literalText = literal.toString();
                return new MathExpression("'" + literalText + '\'' + text, literalText.length() + 2);
            } else {
                return new MathExpression(text, mathOpIndex);
            }
        } else {
            return (Expression) (isIndex ? new ArrayIndexExpr(text, indexStart, indexEnd) : new MethodCall(text));
        }
    }
}
