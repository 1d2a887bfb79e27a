package pku.as.datasvc;

import javax.sql.XAConnection;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

/**
 * One pooled XA connection. While tx is set the item belongs to that transaction; open counts the
 * logical connections handed out and not yet closed. As the transaction's Synchronization it gives
 * the connection back to the pool when the transaction completes.
 */
public class PoolItem implements Synchronization {

	private Pool pool;

	XAConnection xaConn;

	Transaction tx;

	int open;

	/**
	 * Time after which the keeper may destroy the item while it is free.
	 */
	long lMaxAgeMillis;

	/**
	 * Time after which the keeper closes the item while it is in use.
	 */
	long lMaxAbsoluteClosemillis;

	private long keepAliveMillis;

	/**
	 * @param maxAgeMs
	 *            how long the item may stay free
	 * @param keepAliveMs
	 *            how long the item may stay in use, 0 for no limit
	 */
	public PoolItem(Pool pool, XAConnection xaConn, long maxAgeMs, long keepAliveMs) {
		this.pool = pool;
		this.xaConn = xaConn;
		this.keepAliveMillis = keepAliveMs;
		setTimes(maxAgeMs);
	}

	/**
	 * Starts the ages again when the item goes back to the free list, with the pool's current
	 * maximum age.
	 */
	void reuse() {
		setTimes(pool.jdbcConnMaxAge);
	}

	private void setTimes(long maxAgeMs) {
		long now = System.currentTimeMillis();
		lMaxAgeMillis = now + maxAgeMs;
		lMaxAbsoluteClosemillis = keepAliveMillis == 0 ? Long.MAX_VALUE : now + keepAliveMillis;
	}

	public void beforeCompletion() {
	}

	public void afterCompletion(int status) {
		Transaction t = tx;
		if (t != null) {
			pool.freeConnections(t);
		}
	}
}
