package pku.as.ejb.im;

/**
 * The lock of one ready instance: a caller holds it while it uses the instance, and the reclaim
 * task takes it to passivate an instance idle for long enough.
 */
public abstract class ReadyKey {

	/**
	 * Waits until the key is free (or, for a reentrant key, held by the calling thread), then holds
	 * it.
	 */
	public abstract void acquire() throws InterruptedException;

	public abstract void release();

	/**
	 * Takes the key when it is free and unused for at least interval milliseconds; the caller
	 * releases it afterwards.
	 */
	public abstract boolean attemptToPassivate(long interval);
}
