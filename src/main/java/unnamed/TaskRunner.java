/*
 * Runs script statements on a new thread started by start, either once after a delay or repeatedly
 * at a fixed period. stop clears a synchronized running flag that is checked before the single run
 * and before each loop pass. The script can read the last computed sleep, stop the runner or
 * change the interval through invoke. When run ends the runner removes itself from its context,
 * including when a statement throws.
 */
package unnamed;

/**
 * A script runnable implementation.
 */
public final class TaskRunner implements Runnable, Dispatchable {
    private Context context;
    private Expression[] statements;
    private boolean repeat;
    private int interval;
    private boolean running;
    private long sleepTime;
    /**
     * Sleep computed after the latest pass; it is negative when the statements took longer than
     * the interval.
     */
    private int lastSleep;
    private boolean cancelled;

    /** Runs the statements once. */
    public TaskRunner(Context ctx, Expression[] stmts) {
        this(ctx, stmts, false, 0);
    }

    /**
     * @param repeat    run in a loop instead of once
     * @param interval  loop period, or the delay before the single run, in ms
     */
    public TaskRunner(Context ctx, Expression[] stmts,
                       boolean repeat, int interval) {
        running = true;
        sleepTime = 0;
        lastSleep = 0;
        cancelled = false;
        context = ctx;
        statements = stmts;
        this.repeat = repeat;
        this.interval = interval;
    }

    /**
     * Only sets a flag for isCancelled; run never reads it, so cancelling does not stop execution.
     */
    public final void cancel() { cancelled = true; }

    public final boolean isCancelled() { return cancelled; }

    public final void start() { (new Thread(this)).start(); }

    public final synchronized void stop() { running = false; }

    private synchronized boolean isRunning() { return running; }

    public final Object invoke(Context ctx, String name, int hash, Expression[] args) {
        switch (hash) {
            case -262912953:
                return new Integer(lastSleep);
            case 3540994:
                // Takes effect at the next check; a sleep already under way runs to its end first.
                stop();
                return null;
            case 1390180929:
                // The loop reads interval on every pass, so the new period applies from the next
                // pass.
                interval = ((Integer) args[0].evaluate(ctx)).intValue();
                return null;
            default:
                throw new IllegalArgumentException();
        }
    }

    public final void run() {
        try {
            if (repeat) {
                while (isRunning()) {
                    sleepTime = System.currentTimeMillis();
                    for (int i = 0; i < statements.length; i++)
                        statements[i].evaluate(context);

                    // Compensate lag between iterations.
                    sleepTime = (long) interval + sleepTime - System.currentTimeMillis();
                    // With interval 100, a 30 ms pass sleeps 70 ms; a 130 ms pass gives -30, so
                    // there is no sleep and the next pass starts at once.
                    lastSleep = (int) sleepTime;
                    if (sleepTime > 0L)
                        Thread.sleep(sleepTime);
                }
            } else {
                // Run once after the delay.
                Thread.sleep(interval);
                // Stopping during the initial delay skips the statements entirely.
                if (isRunning()) {
                    for (int i = 0; i < statements.length; i++)
                        statements[i].evaluate(context);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception ignored) {
            // Ignore script runtime exceptions.
        }
        // Unregister from the context on termination.
        context.removeTask(this);
    }
}
