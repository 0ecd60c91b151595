/*
 * Runs a parsed statement list against a ScriptContext on its own thread, once or repeatedly after
 * a millisecond delay. It can be stopped from Java through stop or from a script by calling its
 * stop method.
 */
package unnamed;

public final class ScriptTask
    implements Runnable, Scriptable
{
  
    private ScriptContext context;
    
    private Expression[] statements;
    
    private boolean repeating;
    
    private int intervalMillis;
    
    private boolean running = true;

    public ScriptTask(final ScriptContext context, final 
                      Expression[] statements, final boolean repeating, final int interval)
    {
        this.context = context;
        this.statements = statements;
        this.repeating = repeating;
        this.intervalMillis = interval;
    }
    
    public final void stop()
    {
        running = false;
    }

    public final Object invoke(final ScriptContext ctx,
                               final String method, final Expression[] params)
    {
        if ("stop".equals(method))
        {
            // This has the same effect as stop(): the flag ends the task only at its next check,
            // not during a sleep.
            running = false;
            return null;
        }
        throw new IllegalArgumentException("No method "
                                           +method+" in class "+this.getClass().getName());
    }

    public final void run()
    {
        // An InterruptedException from either sleep ends the task without any message.
        try
        {
            if (repeating)
            {
                while(running)
                {
                    // The sleep comes first, so the first run happens one interval after start.
                    // The running flag is checked again after waking, so a stop made during the
                    // sleep skips that run.
                    Thread.sleep(intervalMillis);
                    if (running)
                         for (int s=0;s<statements.length;s++)
                             statements[s].evaluate(context);
                }
            } else
            {
                Thread.sleep(intervalMillis);
                if (running)
                    for (int s=0;s<statements.length;s++)
                        statements[s].evaluate(context);
            }
        } catch (InterruptedException ie) { }
    }

}
