package pku.as.datasvc.stat;

import javax.sql.XAConnection;

/**
 * Hears what a Pool does with its threads and its XA connections.
 */
public interface PoolListener {

	/**
	 * A thread starts waiting for a connection.
	 */
	void threadWait(Thread thread);

	/**
	 * A waiting thread wakes up to try again.
	 */
	void threadAcquire(Thread thread);

	void connectionCreate(XAConnection con);

	void connectionClose(XAConnection con);

	void connectionFree(XAConnection con);

	void connectionOpen(XAConnection con);
}
