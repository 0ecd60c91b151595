/*
 * Dispatches on the hash argument rather than on the method name, and uses this object's monitor
 * to wake all waiters, wake one, or wait.
 */
package unnamed;

public final class ScriptMonitor implements Dispatchable {

	public final Object invoke(Context ctx, String method, int hash, Expression args[]) {

		switch (hash) {
		case 1902066072:
			
			synchronized (this) {
				this.notifyAll();
			}
			break;
		case -1039689911:
			synchronized (this) {
				this.notify();
			}
			break;
		case 3641717:
			try {
				if (args.length == 0) {
					synchronized (this) {
						this.wait();
					}

				} else {
					// The first argument must evaluate to an Integer, which is passed as the
					// timeout to wait(long); a value of 0 waits with no time limit.
					int timeout = ((Integer) args[0].evaluate(ctx)).intValue();

					synchronized (this) {
						this.wait(timeout);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt is printed, and the call then returns null as usual.
				e.printStackTrace();
			}
			break;
		default:
			throw new IllegalArgumentException();
		}

		return null;
	}

}
