/*
 * Runs a loop written as "(init;test;update){body}". Init runs once; then, while the test yields
 * TRUE_VALUE, the body statements run in order, followed by update. The result is always null.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class WhileNode implements Expression {

    private Expression[] body;
    private ConditionNode test;
    private Expression init;
    private Expression update;

    public WhileNode(String whileStatement) {
        // For "(i=0;i<3;i=i+1){...}" the header is "i=0;i<3;i=i+1", and statements 0 and 2 become
        // init and update. The test is the second piece of the whole statement split on ";".
        String header = whileStatement.substring(whileStatement.indexOf("(") + 1, whileStatement.indexOf("){"));

        Expression[] statements
                = new StatementParser(header).parseStatements();

        init = statements[0];
        test = new ConditionNode(MethodCall.split(whileStatement, ";")[1]);
        update = statements[2];

        int openingBrace = whileStatement.indexOf("{");
        // The body runs from the first "{" up to the last character, which is taken to be the
        // closing brace.
        int closingBrace = whileStatement.length() - 1;

        body = new StatementParser(whileStatement.substring(openingBrace + 1, closingBrace)).parseStatements();
    }

    public final Object evaluate(ScriptContext scriptContext) {
        try {
            init.evaluate(scriptContext);

            while (UMidlet.TRUE_VALUE.equals(test.evaluate(scriptContext))) {
                for (int i = 0; i < body.length; i++) {
                    body[i].evaluate(scriptContext);
                }
                update.evaluate(scriptContext);
            }
        } catch (RuntimeException re) {
            // an ErrorExpr ends the loop quietly, anything else is passed on
            if (!(re instanceof ErrorExpr)) {
                throw re;
            }
        }

        return null;
    }
}
