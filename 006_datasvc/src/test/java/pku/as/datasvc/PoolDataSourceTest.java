/*
 * Exercises PoolDataSource end to end: each test starts a pool on its own named in-memory H2
 * database, with a transaction manager proxy whose getTransaction returns the field current, so
 * the test switches the transaction by assigning it. Transactions are proxies that record the
 * Synchronization the pool registers, letting a test complete them by calling afterCompletion
 * itself. Getter asks for a connection on another thread, and one still alive after 300 ms counts
 * as waiting. Connections are told apart by H2's SESSION_ID, so equal sessions mean the same
 * physical connection came back.
 */
package pku.as.datasvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

import pku.as.datasvc.stat.PoolListener;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * The pool rules under PoolDataSource.getConnection, on an in-memory H2 database and a
 * transaction manager whose current transaction the test sets.
 */
public class PoolDataSourceTest {

	/** The current transaction of every thread. */
	private volatile Transaction current;

	/**
	 * Synchronizations registered with any transaction from transaction(), in order; a test
	 * completes a transaction by calling afterCompletion on them.
	 */
	private final List<Synchronization> syncs = new ArrayList<Synchronization>();

	@Test
	public void waitsForAFreeConnectionAtMaxCapacity() throws Exception {
		// MaxCapacity 1: the Getter blocks until the first handle is closed, then gets the same
		// physical session.
		PoolDataSource ds = start("wait", 0, 1);
		Connection first = ds.getConnection();
		Getter getter = new Getter(ds);
		assertTrue("waits while the only connection is out", getter.isAlive());
		String session = session(first);
		first.close();
		getter.join(5000);
		assertEquals("gets the freed connection", session, session(getter.got));
	}

	@Test
	public void transactionKeepsItsConnectionUntilCompletion() throws Exception {
		PoolDataSource ds = start("tx", 0, 1);
		// Inside a transaction the connection comes with auto-commit off, and a second request
		// returns the same session.
		current = transaction();
		Connection c = ds.getConnection();
		assertFalse(c.getAutoCommit());
		Connection again = ds.getConnection();
		assertEquals("the transaction gets its connection again", session(c), session(again));
		again.close();
		c.close();
		// With both handles closed and no transaction current, the pool still keeps the connection
		// for the transaction, so a plain request waits; only afterCompletion frees it, with
		// auto-commit back on.
		current = null;
		Getter getter = new Getter(ds);
		assertTrue("closing does not free it before completion", getter.isAlive());
		// Only one synchronization: the second getConnection in the same transaction registered
		// none.
		assertEquals(1, syncs.size());
		syncs.get(0).afterCompletion(Status.STATUS_COMMITTED);
		getter.join(5000);
		assertNotNull("freed at completion", getter.got);
		assertTrue(getter.got.getAutoCommit());
	}

	@Test
	public void transactionWaitsAtMaxCapacityForAFreedConnection() throws Exception {
		PoolDataSource ds = start("txwait", 0, 1);
		Connection first = ds.getConnection();
		// A caller inside a transaction also waits at MaxCapacity while the only connection is
		// out, and takes it once freed.
		current = transaction();
		Getter getter = new Getter(ds);
		assertTrue("waits while the only connection is out", getter.isAlive());
		current = null;
		first.close();
		getter.join(5000);
		assertNotNull("gets the freed connection", getter.got);
	}

	@Test
	public void connectionStillOpenAtCompletionReturnsAtItsClose() throws Exception {
		PoolDataSource ds = start("txopen", 0, 1);
		current = transaction();
		Connection c = ds.getConnection();
		// Completion comes while the handle is still open, so the connection returns to the pool
		// only when that handle closes.
		syncs.get(0).afterCompletion(Status.STATUS_COMMITTED);
		current = null;
		c.close();
		Getter getter = new Getter(ds);
		getter.join(5000);
		assertNotNull("freed at its close", getter.got);
	}

	@Test
	public void startsAgainAfterStop() throws Exception {
		// Stop then start on the same object must again give working connections with auto-commit
		// on.
		PoolDataSource ds = start("restart", 1, 1);
		ds.stopPoolDataSource();
		ds.startPoolDataSource();
		assertTrue(ds.getConnection().getAutoCommit());
	}

	@Test
	public void keeperDropsExpiredFreeConnectionsDownToMinCapacity() throws Exception {
		// Three connections are taken and closed, leaving three free ones; since every free
		// connection counts as expired, the keeper closes two and stops at MinCapacity 1.
		PoolDataSource ds = start("keeper", 1, 3);
		final AtomicInteger closed = new AtomicInteger();
		ds.addPoolListener((PoolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { PoolListener.class }, (proxy, m, args) -> {
					if (m.getName().equals("connectionClose")) {
						closed.incrementAndGet();
					}
					return null;
				}));
		Connection[] cs = { ds.getConnection(), ds.getConnection(), ds.getConnection() };
		for (Connection c : cs) {
			c.close();
		}
		// Polls up to 5 s for the two closes, then waits 1.5 s more, over one PollTime, to check
		// that no third close follows.
		long end = System.currentTimeMillis() + 5000;
		while (closed.get() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Thread.sleep(1500);
		assertEquals("3 connections, MinCapacity 1", 2, closed.get());
	}

	/**
	 * A started pool on its own in-memory database: ExpirationTime 0 and PollTime 1 s, so the
	 * keeper finds every free connection expired at each pass.
	 */
	private PoolDataSource start(String db, int min, int max) throws Exception {
		PoolDataSource ds = new PoolDataSource(manager());
		ds.setDataSourceName(db);
		ds.setDriverClassName("org.h2.Driver");
		ds.setURL("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		ds.setPassword("");
		ds.setMinCapacity(min);
		ds.setMaxCapacity(max);
		ds.setPollTime(1);
		// Each call reads current at that moment, so assignments made on the test thread reach
		// both the pool and Getter threads; the field is volatile for that.
		TransactionManager tm = (TransactionManager) proxy(TransactionManager.class, (p, m, args) ->
				m.getName().equals("getTransaction") ? current : null);
		// Every method of the service answers with tm.
		ds.setTransactionServiceInterface((TransactionServiceInterface) proxy(TransactionServiceInterface.class,
				(p, m, args) -> tm));
		ds.startPoolDataSource();
		return ds;
	}

	/**
	 * An active transaction (a map key for the pool) that keeps its synchronizations and takes
	 * every resource.
	 */
	private Transaction transaction() {
		return (Transaction) proxy(Transaction.class, (p, m, args) -> {
			if (m.getName().equals("registerSynchronization")) {
				syncs.add((Synchronization) args[0]);
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(p);
			} else if (m.getName().equals("equals")) {
				return p == args[0];
			}
			// Any other boolean method, such as enlistResource, answers true; the rest answer
			// null.
			return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(PoolDataSourceTest.class.getClassLoader(), new Class[] { type }, h);
	}

	private static String session(Connection c) throws Exception {
		// H2 gives each physical connection its own session id, which the tests compare.
		ResultSet rs = c.createStatement().executeQuery("SELECT SESSION_ID()");
		rs.next();
		return rs.getString(1);
	}

	/**
	 * An instance manager of the component runtime's stand-in for a component without metadata.
	 */
	private static InstanceManager manager() throws Exception {
		// The context answers every call with a bundle, and the bundle answers every call by
		// loading the class named in its first argument.
		BundleContext bc = (BundleContext) proxy(BundleContext.class, (p, m, args) -> proxy(Bundle.class,
				(b, lm, largs) -> Class.forName((String) largs[0])));
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<component className=\"pku.as.datasvc.PoolDataSource\"/>".getBytes())).getDocumentElement();
		// The factory and manager constructors are made accessible and called directly, for a
		// component element with only a className.
		Class<?> factoryClass = Class.forName("org.apache.felix.ipojo.ComponentFactory");
		Constructor<?> fc = factoryClass.getDeclaredConstructor(BundleContext.class, Element.class);
		fc.setAccessible(true);
		Constructor<InstanceManager> ic = InstanceManager.class.getDeclaredConstructor(factoryClass, String.class,
				Dictionary.class);
		ic.setAccessible(true);
		return ic.newInstance(fc.newInstance(bc, e), "test", new Hashtable<String, Object>());
	}

	/**
	 * Asks for a connection in a thread of its own, and is still alive after 300 ms if it waits.
	 */
	private static class Getter extends Thread {
		private final PoolDataSource ds;
		volatile Connection got;

		Getter(PoolDataSource ds) throws InterruptedException {
			this.ds = ds;
			// Daemon, so a Getter still blocked in getConnection cannot keep the JVM alive after
			// the tests.
			setDaemon(true);
			start();
			// Starting and joining for 300 ms in the constructor means isAlive right after
			// construction tells whether getConnection was still waiting.
			join(300);
		}

		public void run() {
			try {
				got = ds.getConnection();
			} catch (Exception e) {
				// A failure leaves got null, which the tests read as no connection.
				e.printStackTrace();
			}
		}
	}
}
