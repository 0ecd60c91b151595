/*
 * Gives scripts wait, notify and notifyAll on this proxy's own monitor, so script threads sharing
 * one instance can block and wake each other.
 */
package unnamed;

public final class ThreadMonitorProxy implements Scriptable {

	public final Object invoke(ScriptContext context, String method, Expression[] args) {
		if ("wait".equals(method)) {
			try {
				if (args.length == 0) {
					// Object.wait and notify need the monitor held, hence each synchronized block.
					// An interrupt is printed and the call still returns null.
					synchronized (this) {
						this.wait();
					}
				} else {
					synchronized (this) {
						this.wait(((Integer) args[0].evaluate(context)).intValue());
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		if ("notify".equals(method)) {
			synchronized (this) {
				this.notify();
			}
			return null;
		}

		if ("notifyAll".equals(method)) {
			synchronized (this) {
				this.notifyAll();
			}
			return null;
		}

		throw new IllegalArgumentException("No method " + method + " in class " + this.getClass().getName());
	}
}
