/*
 * Dispatches script calls on a built-in object by method name: constructors for vectors, arrays,
 * maps, random, sync, date, frame and slice objects, plus sending to the server, importing stored
 * scripts, scheduling timers and sleeping. Arguments arrive unevaluated as Expressions, and each
 * branch evaluates only the ones it needs against the calling ScriptContext, casting numeric ones
 * to Integer.
 */
package unnamed;

import java.io.IOException;

public final class BuiltinFunctions
    implements Scriptable
{
    public final Object invoke(final ScriptContext ctx,
                               final String method, final 
                               Expression[] params)
    {
        if ("newVector".equals(method))
            return new VectorObject();
        else if ("newArray".equals(method))
            return new ScriptArray((Integer)params[0].evaluate(ctx));
        else if ("newHashtable".equals(method))
            return new ScriptMap();
        else if ("newRandom".equals(method))
            return new RandomBinding();
        else if ("newSync".equals(method))
            return new ThreadMonitorProxy();
        else if ("newDate".equals(method))
            return new DateValue();
        else if ("sendToServer".equals(method))
        {
            try
            {
                // The send goes through the shared static display and is given the calling
                // context.
                Widget.display.sendToServer(ctx);
            } catch (final IOException e)
            {
                // An IOException is not rethrown: it is printed, shown through showError with
                // zeros and nulls for the other arguments, and the call still returns null.
                e.printStackTrace();
                Widget.display.showError(e.getMessage(),
                                         0, null, null);
            }
            return null;
        }
        else if ("import".equals(method))
        {
            // The first argument is resolved and turned into a string that names a script
            // parameter in the ResourceStore.
            final String id = ctx.resolve(params[0]).toString();
            String s;
            // When the parameter is not yet present, the call blocks in awaitLoad and reads it
            // again; any failure while waiting becomes an IllegalArgumentException naming the id,
            // and the original exception is dropped.
            if ((s=ResourceStore.getInstance().getParam(id)) == null)
            {
                try
                {
                    ResourceStore.awaitLoad(id);
                    s = ResourceStore.getInstance().getParam(id);
                } catch (final Exception e)
                {
                    throw new IllegalArgumentException("Exception"
                                                       +" while waiting for "+id);
                }
            }
            // Still null after waiting means no such script, which is reported as not found.
            if (s!=null)
            {
                try
                {
                    // The imported text runs in the caller's own context, so functions and objects
                    // it defines become visible to the importing script; errors are printed and
                    // rewrapped with the id.
                    ctx.executeScript(s);
                } catch (final Exception e) { 
                    e.printStackTrace(); 
                    throw new IllegalArgumentException("Exception"
                                                       +" while importing "+id);
                }
                return null;
            } else 
                throw new IllegalArgumentException("Script "+
                                                   id+" not found.");
        } 
        else if ("newFrame".equals(method))
        {
            // The argument count selects the GraphicElement constructor. With 2 or 4 arguments,
            // all are numbers. With 3 or 5, the first evaluated value is passed unchanged and the
            // rest are numbers. Each number is narrowed with shortValue, so 70000 becomes 4464
            // (70000 minus 65536). Any other count falls through to the final throw.
            if (params.length==2)
                return new GraphicElement(
                                          ((Integer)params[0]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[1]
                                                  .evaluate(ctx))
                                          .shortValue());
            else if (params.length==3)
                return new GraphicElement(
                                          params[0].evaluate(ctx),
                                          ((Integer)params[1]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[2]
                                                  .evaluate(ctx))
                                          .shortValue());
            else if (params.length==4)
                return new GraphicElement(
                                          ((Integer)params[0]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[1]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[2]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[3]
                                                  .evaluate(ctx))
                                          .shortValue());
            else if (params.length==5)
                return new GraphicElement(
                                          params[0].evaluate(ctx),
                                          ((Integer)params[1]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[2]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[3]
                                                  .evaluate(ctx))
                                          .shortValue(),
                                          ((Integer)params[4]
                                                  .evaluate(ctx))
                                          .shortValue());
        }
        else if ("newSlice".equals(method))
        {
            // Only 5 or 7 arguments build a ScriptSprite: the first is turned into a string and
            // the rest stay full ints; any other count falls through to the final throw.
            if (params.length==5)
                return new ScriptSprite(params[0].evaluate(ctx).toString(),
                                        ((Integer)params[1]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[2]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[3]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[4]
                                                .evaluate(ctx)).intValue());
            else if (params.length==7)
                return new ScriptSprite(params[0].evaluate(ctx).toString(),
                                        ((Integer)params[1]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[2]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[3]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[4]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[5]
                                                .evaluate(ctx)).intValue(),
                                        ((Integer)params[6]
                                                .evaluate(ctx)).intValue());
        }
        else if ("setInterval".equals(method))
        {
            final String script = ctx.resolve(params[0]).toString();
            // The delay is in milliseconds and is handed to Thread.sleep inside ScriptTask.
            final int interval = ((Integer)params[1].evaluate(ctx)).intValue();
            // The script text is parsed once here, before any thread starts, so a syntax error
            // surfaces in the caller rather than in the timer thread.
            final Expression[] statements = new StatementParser(script)
                    .parseStatements();
            // Passing true makes the task repeat every interval until it is stopped; the
            // setTimeout branch passes false for a single run.
            final ScriptTask st = new ScriptTask(ctx, statements, true, interval);
            // The task is registered with the context before its thread starts. Each timer gets a
            // thread of its own, and the task is returned so the script can call stop on it.
            ctx.addTimer(st);
            new Thread(st).start();
            return st;
        } else if ("setTimeout".equals(method))
        {
            final String script = ctx.resolve(params[0]).toString();
            final int interval = ((Integer)params[1].evaluate(ctx)).intValue();
            final Expression[] statements = new StatementParser(script)
                    .parseStatements();
            final ScriptTask st = new ScriptTask(ctx, statements, false, interval);
            ctx.addTimer(st);
            new Thread(st).start();
            return st;
        } else if ("sleep".equals(method))
        {            
            try {
                // Blocks whichever thread runs the calling script; an interruption is printed and
                // the call returns null early.
                Thread.sleep(((Integer)params[0].evaluate(ctx)).intValue());
            } catch (InterruptedException e) { e.printStackTrace(); }
            return null;
        }

        throw new IllegalArgumentException("No method "
                                           +method+" in class "+this.getClass().getName());
    }
}
