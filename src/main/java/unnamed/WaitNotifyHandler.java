/*
 * Lets scripts call wait, notify and notifyAll on this handler object, each inside
 * synchronized(this) as Object requires; other names throw IllegalArgumentException and every call
 * returns null.
 */
package unnamed;

public final class WaitNotifyHandler implements MethodInvoker {

    public final Object invoke(DataSource context, String name, Expression[] args) {
        if ("wait".equals(name)) {
            try {
                if (args.length == 0) {
                    synchronized (this) {
                        wait();
                    }
                } else {
                    synchronized (this) {
                        // The optional argument must evaluate to an Integer, used as the timeout
                        // in milliseconds.
                        wait(((Integer) args[0].evaluate(context)).intValue());
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt only prints the trace, so the call returns as if the wait had
                // ended.
                e.printStackTrace();
            }
        } else if ("notify".equals(name)) {
            synchronized (this) {
                notify();
            }
        } else if ("notifyAll".equals(name)) {
            synchronized (this) {
                notifyAll();
            }
        } else {
            throw new IllegalArgumentException();
        }
        return null;
    }
}
