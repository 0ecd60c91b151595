/*
 * Parses the body of an else clause into statements once, at construction, then runs them in order
 * on each evaluation, discarding their results.
 */
package unnamed;

/**
 * The statement block of an else clause. Evaluating it runs each
 * statement in order.
 */
public final class ElseBlock implements Expression {
    private Expression[] statements;

    public ElseBlock(String code) {
        try {
            // The body starts just after "else{" and ends before the last character, taken as the
            // closing brace: for "else{a;}" that is indices 5 to 7, giving "a;".
            int bodyStart = code.indexOf("else{") + "else{".length();
            int bodyEnd = code.length() - 1;
            this.statements = new StatementParser(code.substring(bodyStart, bodyEnd)).parseStatements();
        } catch (Exception e) {
            // Any parsing failure is rethrown as IllegalArgumentException naming the whole code;
            // the original exception is not attached.
            throw new IllegalArgumentException("Can't parse " + code);
        }
    }

    public final Object evaluate(ScriptContext ctx) {
        for (int i = 0; i < this.statements.length; i++) {
            this.statements[i].evaluate(ctx);
        }
        return null;
    }

    public final Expression[] getStatements() {
        return this.statements;
    }
}
