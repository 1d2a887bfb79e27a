package pku.as.datasvc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import pku.as.datasvc.jta.XADataSourceImpl;
import pku.as.datasvc.stat.PoolListener;

/**
 * Pool of XA connections. xac2item holds every live connection, both free and in use, and freeList
 * holds the idle ones. In tx2item a transaction maps either to its item or to a plain Object
 * marker, which means that transaction found the pool full. Waiting threads block on this object's
 * monitor.
 */
public class Pool {
	private TransactionManager tm = null;

	private List freeList = new LinkedList();
	private List<PoolListener> pls;

	/**
	 * Counts items handed out without a transaction. It goes up in openConnection and
	 * newConnection and down in closeConnection.
	 */
	private int htcount = 0;

	private Map tx2item = new HashMap();
	private Map xac2item = new HashMap();

	long jdbcConnMaxAge;
	int jdbcConnCheckLevel;
	String jdbcTestStmt;

	private int minConPool;
	private int maxConPool = 1;

	private boolean configured = false;

	private boolean toDecreaseMax = false;
	private int nbToDecrease;
	private int maxConPoolUpdate;

	private PoolDataSource pds;
	private XADataSourceImpl xads;

	public Pool(PoolDataSource pds, XADataSourceImpl xads) {
		this.pds = pds;
		this.xads = xads;
		this.pls = new ArrayList<PoolListener>();

	}

	protected void setTransactionManager(TransactionManager tm) {
		this.tm = tm;
	}

	/**
	 * Set the level of checking of the free JDBC connections before reuse:
	 * 0 no check, 1 check that the connection is not closed, above 1 also run
	 * the test statement.
	 * 
	 * @param jdbcConnCheckLevel
	 *            the check level
	 */
	protected int setConnCheckLevel(int jdbcConnCheckLevel) {
		this.jdbcConnCheckLevel = jdbcConnCheckLevel;
		return this.jdbcConnCheckLevel;
	}

	/**
	 * Set the maximum age of connections in second.
	 * 
	 * @param jdbcConnMaxAge
	 *            the maximum of age in second for a connection
	 */
	protected long setConnMaxAge(long jdbcConnMaxAge) {

		// Stored in milliseconds (300 becomes 300000). The seconds value passed in is returned.
		this.jdbcConnMaxAge = jdbcConnMaxAge * 1000L;
		return jdbcConnMaxAge;
	}

	/**
	 * Set the test SQL statement
	 * 
	 * @param jdbcTestStmt
	 *            the test SQL statement
	 */
	protected String setTestStatement(String jdbcTestStmt) {
		this.jdbcTestStmt = jdbcTestStmt;
		return this.jdbcTestStmt;
	}

	/**
	 * Set the minimum JDBC connections active at each time
	 * 
	 * @param minConPool
	 *            the minimum capacity of the pool
	 */
	protected int setMinConnPool(int minConPool) throws SQLException {
		this.minConPool = minConPool;
		// Connections are created only before the first setMaxConnPool call marks the pool
		// configured, so min must be set before max to fill the pool. A null from the data source
		// is skipped, so fewer than minConPool items may exist.
		if (!configured && minConPool > 0) {
			for (int i = 0; i < minConPool; i++) {
				XAConnection xac = createXAConnection();

				if (xac != null) {
					PoolItem item = new PoolItem(this, xac, this.jdbcConnMaxAge,
							this.pds.getKeepAliveTime());

					freeList.add(item);
					xac2item.put(xac, item);
					xac.addConnectionEventListener(this.pds);
				}
			}
		}
		return this.minConPool;
	}

	/**
	 * Set the max connection pool: the maximum JDBC connections
	 * 
	 * @param maxConPool
	 *            the maximum capacity of the pool
	 */

	protected int setMaxConnPool(int maxConPool) {

		// The first call takes the value unchecked and marks the pool configured. Later calls
		// ignore values that are negative or below minConPool.
		if (!configured) {
			this.maxConPool = maxConPool;
			configured = true;
		}

		else if ((maxConPool < 0) || (maxConPool < minConPool)) {
			return this.maxConPool; // unusual
		}

		else // two cases are possible: increase or decrease, or not

		if (maxConPool == this.maxConPool) {
			return this.maxConPool;
		}

		else if (maxConPool < this.maxConPool) { // if smaller
			// immediatly affects that if more than enough items available

			if (xac2item.size() <= maxConPool) {
				this.maxConPool = maxConPool; // no change to wait, change
												// immediatly

			} else
			// we are above the new max, and should decrease the size of the
			// pool when items available
			{
				// The shrink is deferred. For example, with 10 live and a new max of 6,
				// nbToDecrease is 4. freeItem keeps the next 4 freed items off the free list, and
				// the 5th one applies the max of 6.
				toDecreaseMax = true;
				nbToDecrease = (xac2item.size() - maxConPool);

				maxConPoolUpdate = maxConPool;
			}

		}

		else {// increase the size of pool is easer, just increase (if another
				// change was in progess, cancel it)
			if (toDecreaseMax) // not to do remaining decrease
			{
				// Growing cancels a pending shrink. Items already held back stay off the free
				// list.
				toDecreaseMax = false;
			}
			this.maxConPool = maxConPool; // no change to wait, change
											// immediatly
		}
		return this.maxConPool;
	}

	protected int getMaxConnPool() {
		return maxConPool;

	}

	protected int getMinConnPool() {
		return minConPool;
	}

	/**
	 * Open a connection if possible (return a PoolItem with XAConnection not
	 * null) or force the thread to wait until the max number of connections is
	 * reached (return null). Max value is not verified in this method
	 * 
	 * @param transaction
	 * @return a PoolItem with XAConnection not null or null (the current thread
	 *         has to wait)
	 * @exception SQLException
	 */

	public synchronized PoolItem openConnection(Transaction tx)
			throws SQLException {

		/* has the transaction a connection (on this transaction) running? */
		PoolItem item = null;
		if (tx != null) {
			for (;;)// if it has some, there must be one opened at a time (not
					// tx can not get concurrent resources concurrently in the
					// same tx)
			{
				// A PoolItem here means this tx already has a connection and gets the same one
				// again. A marker means it waits. If its entry is gone after waking, newConnection
				// gave up for this tx.
				Object entry = tx2item.get(tx);

				if (entry == null)// no connection already attributed for this tx
				{
					break;
				}
				if (entry instanceof PoolItem) {
					item = (PoolItem) entry;
					break;
				} else // we say that this tx already asked for a waiting (
						// a new attempt, we wait in a loop)
				{
					try {
						for (PoolListener pl : pls) {
							pl.threadWait(Thread.currentThread());
						}
						wait(); // use the cpu between the cycles.

						for (PoolListener pl : pls) {
							pl.threadAcquire(Thread.currentThread());
						}
						entry = tx2item.get(tx);
						if (entry == null) {
							throw new SQLException(
									"The connection pool of "
											+ pds.getDataSourceName()
											+ " datasource has reached the maximum size");
						}
					} catch (InterruptedException e) {
						// loop:
						// waiting a transaction that committed/rolledBack and
						// released resources form this tx
					}

				}
			}

		}

		// not the case of a running item: search on the free list
		if (item == null) {
			// searching for a free connection: if we directly find one
			// return it, and if it is
			// corrupted, destroy it.
			for (;;) {
				if (freeList.isEmpty()) {
					// a destroyed item may be left over from a previous round
					item = null;
					break;
				}

				item = (PoolItem) freeList.remove(0);

				// verify that the connection is not corrupted
				// - if not, return it
				// - if yes, destroy it. (remove it from the global list and
				// finishing to close it)
				if (jdbcConnCheckLevel > 0) {
					try {
						Connection conn = item.xaConn.getConnection();

						if (conn.isClosed()) {
							destroyItem(item);
							continue;
						}

						if (jdbcConnCheckLevel > 1) {
							Statement stmt = conn.createStatement();
							stmt.execute(jdbcTestStmt);
							stmt.close();
						}
					} catch (Exception ex) {
						destroyItem(item);
						continue;
					}
				}
				break;
			}

			// decide what to do with this connection depending on the tx:

			if (item != null) {
				for (PoolListener pl : pls) {
					pl.connectionOpen(item.xaConn);
				}
				// - if no tx, we we recount it (increase the counter) in order
				// to check the max param
				// of course, don't forget to take it back anyway at close time
				item.tx = tx;
				// Items without a tx count toward htcount. A tx item is bound in tx2item and
				// registered as a Synchronization, and registration exceptions are ignored.
				if (tx == null) {
					htcount++;
				}

				else // - if tx, we keep it attributed to it (and closing will be
						// facilitated), and we register the tx tx2item map
				{
					tx2item.put(tx, item);

					try {
						tx.registerSynchronization(item);
					} catch (RollbackException e) {
					} catch (SystemException e) {
					}
				}

			}

			else // no item available, we use the thread!
			{
				if (tx != null) {
					// The marker makes a later call for the same tx wait instead of taking a
					// second connection.
					tx2item.put(tx, new Object());// (not remove it but put an
													// empty
													// object: the fact that tx
													// already
													// asked for resources)
				}

				return null;
			}

		}

		// we return the item (and never with a null or closed java.sql.connect)
		
		
		item.open++;
		// open counts logical opens and is decremented by closeConnection.
		return item;
	}

	/**
	 * Get a connection for the tx, creating a new one from the DataSource
	 * when the pool is not full, waiting otherwise.
	 */

	public synchronized PoolItem newConnection(Transaction tx)
			throws SQLException {
		// not more than the maximum of opened conn
		while (xac2item.size() >= maxConPool) {
			// While the pool is at its max, reuse a free or tx-bound item, or else wait for
			// notifyAll. The size test runs again on each pass because maxConPool may change
			// meanwhile. Exceptions from the wait, including interrupts, are swallowed. The tx's
			// own marker is dropped first, so that openConnection looks at the free list again.
			if (tx != null && !(tx2item.get(tx) instanceof PoolItem)) {
				tx2item.remove(tx);
			}
			PoolItem item = openConnection(tx);
			if (item != null) {
				return item;
			}

			// it may happen that the maximum size of the pool has changed !

			// force to use the CPU if nothing (not items of the free list are
			// both big enough)
			try {
				for (PoolListener pl : pls) {
					pl.threadWait(Thread.currentThread());
				}
				wait(); // to not use CPU without doing anything

				for (PoolListener pl : pls) {
					pl.threadAcquire(Thread.currentThread());
				}
			} catch (Exception e) {
			} // NOTHING
		}

		if (xac2item.size() < maxConPool) {
			XAConnection xac = createXAConnection();

			PoolItem item = new PoolItem(this, xac, this.jdbcConnMaxAge,
					this.pds.getKeepAliveTime());

			xac.addConnectionEventListener(this.pds);

			xac2item.put(xac, item);

			item.tx = tx;
			item.open++;

			// - if no tx, we we recount it (increase the counter) in order to
			// check the max param
			// of course, don't forget to take it back anyway at close time
			if (tx == null) {
				htcount++;
			}

			else // if tx, we keep it attributed to it (and closing will be
					// facilitated), and we register the tx tx2item map
			{
				// Drops the waiting marker before binding the real item.
				tx2item.remove(tx); // (in case tx previously waited: then was
									// in)
				tx2item.put(tx, item);
				try {
					tx.registerSynchronization(item); // first association to a
														// tx: register this
														// tx. (this tx will be
														// required and wait for
														// other resources
														// maybe)
				} catch (RollbackException e) {
				} // nop: a matter of one tx: if error here, error at next
					// register
				catch (SystemException e) {
				}
				// to check the new max state
				notifyAll();
			}

			return item;

		}

		// unless an abnormal situtation, return null or throw an exception:
		if (tx != null) {
			tx2item.remove(tx);
			// to check the new max state
			notifyAll();
		}

		throw new SQLException("The connection pool of "
				+ pds.getDataSourceName()
				+ " datasource has reached the maximum size");
	}

	/**
	 * close (return to pool?) all connections used by the tx (called after
	 * commit or rollback)
	 * 
	 * @param tx
	 *            the completed transaction
	 */
	public synchronized void freeConnections(Transaction tx) {
		// Removing first means that a second call for the same tx returns at once.
		PoolItem item = (PoolItem) tx2item.remove(tx);

		if (item == null) {
			return; // because of a rollback after a delistResource was already
					// called by the caller (as the delistResource call is
					// compulsory at closure..)
		}

		// non null: return to the pool:

		// if open >0, there is a session object that is still open for this tx
		if (item.open > 0) {
			// An item still logically open is not put back on the free list here: it now counts
			// as handed out without a tx, so its close gives it back.
			item.tx = null;
			htcount++;
			return;
		}

		// terminating:

		// if only logically open and not physically (physically, if more: it is
		// an error) the
		// connection return to the pool, not associated with a transaction and
		// not managed
		// else destroy (if not corrupted)
		item.tx = null;

		freeItem(item); // nothing to do more: as we do not really close the
						// connection, the transaction
		// does not work on the connection
	}

	/**
	 * close a connection. Also delist it when closing a connection for tx
	 * 
	 * @param xac
	 *            the item to decrease
	 * @return the deleted item
	 */
	public synchronized PoolItem closeConnection(XAConnection xac, int flag) {
		// we are notified from the Connection wrapper to close (the connection.
		// That's
		// why we need tha xa and not only the connection: to know if this close
		// of connection means finishing the tx, and so return the cnx to the
		// pool
		// and not only return it logically to the pool)

		PoolItem item = (PoolItem) xac2item.get(xac);

		// Connections not in xac2item, for example already destroyed ones, are ignored.
		if (item == null) {
			return null;
		}

		// check open to avoid more close that open
		item.open--;

		// Extra closes are clamped at zero and return null without freeing or notifying.
		if (item.open < 0) {
			item.open = 0;
			return null;
		}
		// check open/tx status to avoid logical leaking
		if (item.tx == null) {
			// Without a tx, one close always ends the handout, whatever the open count was.
			if (item.open > 0)// (note :
			// physical close and logical close are never the same: if both open,
			// then,
			// it is a bug in the end-user client code)
			{
				item.open = 0;
			}
		}

		// the connection was already considered got from the pool: it is
		// referenced by tx
		// if physicaly closed, and not transactionnal, it is returned to the
		// pool
		// otherwise it is only a logical close: return to pool if committed or
		// rollbacked
		if (item.tx == null) {
			htcount--;

			freeItem(item);
		}

		// decide what to do
		// whatever has happen, some thread waiting for a free connection maybe
		// unlock
		// (this is done before enlisting because a transaction manager does
		// never release
		// a transaction at enlist time, for synchronization reason)
		notifyAll();

		// Uses the current thread's transaction, so setTransactionManager must have been called
		// first. The resource is delisted only when no logical open remains, and delist errors are
		// ignored.
		Transaction tx = null;

		try {
			tx = tm.getTransaction();
		} catch (SystemException e) {
		}

		if (tx != null)
		// transaction case: the XA connection is returned
		{
			// item.open should be <2 otherwise, it means some cursors or some
			// non closed statements
			// are left open. Anyway, do not give this connection back to the
			// pool until the problem can be corrected.

			// the delisting compulsory operation
			if (item.open < 1) {

				try {
					tx.delistResource(xac.getXAResource(), flag);
				} catch (Exception e) {
				}
			}

		}

		// else (no tx): Nothing to do: the xa connection.close has closed the
		// connection (it is
		// a proxy connection, and we are not notified but only during the
		// connection).close!): the connection is
		// normaly compulsory returned to the pool (HC case): only the freeItem
		// method is
		// thus compulsory to decrease the count.

		return item;
	}

	/**
	 * Listeners hear of every free, but an item already on the free list is not added again.
	 */
	private void freeItem(PoolItem item) {
		for (PoolListener pl : pls) {
			pl.connectionFree(item.xaConn);

		}
		if (freeList.contains(item))
			return;

		item.reuse();

		if (!toDecreaseMax) {
			freeList.add(item);

		} else {
			if (nbToDecrease > 0) {
				nbToDecrease--; // just decrease

			} else {
				toDecreaseMax = false; // finished to decrease
				maxConPool = maxConPoolUpdate; // effectivly change the maximum
				freeList.add(item); // and only now add the
				// connection
			}

		}

	}

	/**
	 * close the used connections that reached their absolute max age and
	 * destroy the free connections older than the max age, keeping at least
	 * the minimum number of connections
	 */
	public synchronized void check4MaxAge() {
		// The first pass closes in-use items past their absolute age. The second destroys free
		// items past their max age while the live count is above minConPool.
		PoolItem item;

		boolean isRelease = false;
		int reused = 0;
		int closed = 0;

		for (Iterator i = xac2item.values().iterator(); i.hasNext();) {
			item = (PoolItem) i.next();

			if ((item.tx == null) && (item.open > 0)) {
			}

			// check if absolute max reached

			if (item.lMaxAbsoluteClosemillis < System.currentTimeMillis()
					&& !freeList.contains(item)) // after verification we are
													// not switching to
													// another task!
			{
				closeConnection(item.xaConn, XAResource.TMSUCCESS);
				isRelease = true;
				reused++;
			}

		}

		// then removing too old jdbc connection not used
		for (int k = 0; k < freeList.size(); k++) {

			// For example, with min 2 and 5 live connections, at most 3 are destroyed per call.
			if (xac2item.size() <= minConPool) { // which was the min value asked

				break; // if less or equal than the minimum of Connections
			}

			item = (PoolItem) freeList.get(k);
			if (item.lMaxAgeMillis < System.currentTimeMillis()) {

				// we can physically destroy the connection
				destroyItem(item);

				isRelease = true;
				closed++;
			}

		}

		if (isRelease) {
			notifyAll();
		}
	}

	public synchronized void closeAllConnections() {
		// An SQLException from one close ends the loop, and the entries stay in xac2item.
		try {
			XAConnection xac;
			for (Iterator it = xac2item.keySet().iterator(); it.hasNext();) {
				xac = (XAConnection) it.next();

				closeXAConnection(xac);
			}
		} catch (SQLException ign) {
		}
	}

	/**
	 * the thread should have the monitor (synchronized)
	 */
	private void destroyItem(PoolItem item) {
		// The caller must hold the monitor. The item leaves xac2item before closing, so the live
		// count drops even if the close fails.
		xac2item.remove(item.xaConn);

		try {
			closeXAConnection(item.xaConn);
		} catch (SQLException ign) {
		}

		item.xaConn = null;

		if (freeList.contains(item)) {
			freeList.remove(item);
		}

	}

	public int getCurrentNumberOfXAConnection() {
		return xac2item.size();
	}

	// a kind of an interceptor to the usual xads.getXAConnection()
	private XAConnection createXAConnection() throws SQLException {
		// Every created connection is reported to the listeners.
		XAConnection xaCon = xads.getXAConnection();

		for (PoolListener pl : pls) {
			pl.connectionCreate(xaCon);

		}

		return xaCon;

	}

	private void closeXAConnection(XAConnection xaCon) throws SQLException {

		// Listeners are told before the connection is closed.
		for (PoolListener pl : pls) {
			pl.connectionClose(xaCon);

		}
		xaCon.close();
	}

	void addPoolListener(PoolListener pl) {
		pls.add(pl);
	}

	void removePoolListener(PoolListener pl) {
		pls.remove(pl);
	}
}
