package unnamed;

/**
 * The script library util: Vector, Hashtable, array and monitor objects, timers, sleep, sending
 * the script's variables to the server and running a script kept in the store.
 */
public final class UtilModule implements Dispatchable {

    public final Object invoke(Context ctx, String method, int hash, Expression[] params) {
        switch (hash) {
            case -524108029: // newVector
                return new VectorProxy();
            case 1349573785: // newArray
                return new ArrayValue(((Integer) params[0].evaluate(ctx)).intValue());
            case 632896960: // newHashtable
                return new ScriptMap();
            case 1845192795: // newSync
                return new ScriptMonitor();
            case -1368437434: // sendToServer
                Widget.canvas.sendScriptState(ctx);
                return null;
            case -1184795739: { // import
                String id = ctx.eval(params[0]).toString();
                String script;
                if ((script = Display.getInstance().getParam(id)) == null) {
                    try {
                        Display.awaitLoad(id);
                        script = Display.getInstance().getParam(id);
                    } catch (Exception e) {
                        throw new IllegalArgumentException();
                    }
                }
                if (script == null) {
                    throw new IllegalArgumentException();
                }
                ctx.executeScript(script);
                return null;
            }
            case -1735228601: // setInterval
                return schedule(ctx, params, true);
            case 1659754143: // setTimeout
                return schedule(ctx, params, false);
            case 109522647: // sleep
                try {
                    Thread.sleep(((Integer) params[0].evaluate(ctx)).intValue());
                } catch (InterruptedException e) {
                }
                return null;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The script text is parsed now; its statements run on the task's thread, once after the
     * delay or repeatedly with it as the period.
     */
    private static TaskRunner schedule(Context ctx, Expression[] params, boolean repeat) {
        String script = ctx.eval(params[0]).toString();
        int interval = ((Integer) params[1].evaluate(ctx)).intValue();
        TaskRunner task = new TaskRunner(ctx, new Parser(script, ctx).parse(), repeat, interval);
        ctx.schedule(task);
        return task;
    }
}
