/*
 * Runs a script's body statements on a separate thread, evaluating each against the given context;
 * an exception ends the run and is shown as a message.
 */
package unnamed;

final class StatementRunner extends Thread {
    private final ScriptContext context;
    private final ScriptContext script;

    StatementRunner(ScriptContext script, ScriptContext context) {
        this.script = script;
        this.context = context;
    }

    public final void run() {
        try {
            // The running check is repeated before each statement, so a stop takes effect between
            // statements.
            for (int i = 0; i < this.script.body.length && ScriptContext.isRunning(this.script); ++i) {
                this.script.body[i].evaluate(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Widget.display.showMessage(e.getMessage(), 0, null, null);
        }

    }
}
