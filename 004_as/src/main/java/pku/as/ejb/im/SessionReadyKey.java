/*
 * A monitor lock that counts nested holds of one thread when reentrant and stamps every acquire
 * and release, so attemptToPassivate takes only a free key idle for the interval.
 */
package pku.as.ejb.im;

/**
 * ReadyKey of a session bean instance.
 */
public class SessionReadyKey extends ReadyKey {

	private boolean reentrant;

	private Thread holder;

	private int holds;

	private long lastUsed = System.currentTimeMillis();

	public SessionReadyKey(boolean reentrant) {
		this.reentrant = reentrant;
	}

	public synchronized void acquire() throws InterruptedException {
		Thread current = Thread.currentThread();
		while (holder != null && !(reentrant && holder == current))
			wait();
		holder = current;
		holds++;
		lastUsed = System.currentTimeMillis();
	}

	public synchronized void release() {
		if (holder == null)
			return;
		lastUsed = System.currentTimeMillis();
		// The key frees only after as many releases as acquires: two nested acquires need two
		// releases before waiters wake.
		if (--holds <= 0) {
			holder = null;
			holds = 0;
			notifyAll();
		}
	}

	public synchronized boolean attemptToPassivate(long interval) {
		if (holder != null || System.currentTimeMillis() - lastUsed < interval)
			return false;
		// One hold, so the reclaimer's single release frees it.
		holder = Thread.currentThread();
		holds = 1;
		return true;
	}
}
