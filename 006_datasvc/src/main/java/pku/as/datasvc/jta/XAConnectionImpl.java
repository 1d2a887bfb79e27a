/*
 * Adapts one physical JDBC Connection as both an XAConnection and its own XAResource.
 * getConnection hands out proxy logical connections that forward every call to the physical one
 * except close, which notifies the registered listeners once per handle. The XA methods map onto
 * the connection's local transaction: start switches auto-commit off, and commit and rollback call
 * the connection's own. end, forget and the statement listener methods do nothing, recover reports
 * no branches, and the timeout is only stored.
 */
package pku.as.datasvc.jta;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XA connection over one physical JDBC connection. The transaction branch runs on the
 * connection's local transaction: start turns auto-commit off, prepare always votes XA_OK, and
 * commit and rollback are those of the connection.
 */
public class XAConnectionImpl implements XAConnection, XAResource {

	private static Log m_logger = LogFactory.getLog(XAConnectionImpl.class);

	private Connection conn;

	/**
	 * Copy-on-write, so a listener may add or remove listeners while close is notifying them
	 * without a ConcurrentModificationException.
	 */
	private List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

	/**
	 * Seconds set by setTransactionTimeout and returned by getTransactionTimeout; no other code
	 * here reads it.
	 */
	private int timeout = 0;

	public XAConnectionImpl(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Hands out a logical connection: its close tells the listeners, which give the connection
	 * back to the pool, and leaves the physical connection open.
	 */
	public Connection getConnection() throws SQLException {
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Connection.class }, new InvocationHandler() {
					// Kept per logical connection, so a second close of the same handle sends no
					// second event, while other handles from this XAConnection are unaffected.
					private boolean closed = false;

					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Only the no-argument close is taken over; everything else, isClosed
						// included, goes to the physical connection.
						if (method.getName().equals("close") && method.getParameterTypes().length == 0) {
							if (!closed) {
								closed = true;
								ConnectionEvent event = new ConnectionEvent(XAConnectionImpl.this);
								for (ConnectionEventListener l : listeners) {
									l.connectionClosed(event);
								}
							}
							return null;
						}
						try {
							return method.invoke(conn, args);
						} catch (InvocationTargetException e) {
							// Rethrows the connection's own exception, such as SQLException,
							// instead of the reflective wrapper.
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * Closes the physical connection.
	 */
	public void close() throws SQLException {
		conn.close();
	}

	public XAResource getXAResource() throws SQLException {
		return this;
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		listeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		listeners.remove(listener);
	}

	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}

	public void start(Xid xid, int flags) throws XAException {
		try {
			// Work then stays uncommitted until commit or rollback; xid and flags are ignored, so
			// a join or resume also just turns auto-commit off.
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void end(Xid xid, int flags) throws XAException {
	}

	public int prepare(Xid xid) throws XAException {
		// prepare does no work, so a failure of the branch can only show up at commit.
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void rollback(Xid xid) throws XAException {
		try {
			conn.rollback();
		} catch (SQLException e) {
			throw xaError(e);
		}
	}

	public void forget(Xid xid) throws XAException {
	}

	public Xid[] recover(int flag) throws XAException {
		return new Xid[0];
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		// Identity comparison: two resources are the same only when they are one object, so each
		// connection is a separate branch.
		return xares == this;
	}

	public int getTransactionTimeout() throws XAException {
		return timeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		timeout = seconds;
		return true;
	}

	private XAException xaError(SQLException e) {
		m_logger.debug("XA operation failed on the connection: " + e);
		// Every SQL failure becomes XAER_RMERR, with the SQLException kept as its cause.
		XAException xae = new XAException(XAException.XAER_RMERR);
		xae.initCause(e);
		return xae;
	}
}
