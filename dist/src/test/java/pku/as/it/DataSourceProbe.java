package pku.as.it;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import pku.as.datasvc.PoolDataSourceMBean;

/**
 * Code that DataSourceIT runs inside the server, on the data source jdbc_1 and table IT_ROWS.
 * Bean, deployed in a bundle of its own, binds itself as "DataSourceProbe" in the server's JNDI.
 */
public interface DataSourceProbe extends Remote {

	/**
	 * Inserts a row without a transaction and closes the connection: {rows that another database
	 * session sees, whether the next getConnection gets the same connection}.
	 */
	boolean[] outsideTransaction() throws Exception;

	/**
	 * Inserts a row in a rolled back UserTransaction, then in a committed one: {1 if the
	 * transaction got the same connection twice, rows after the rollback, rows after the commit}.
	 */
	int[] userTransaction() throws Exception;

	/**
	 * Takes the n connections that MaxCapacity allows and asks for one more: {whether it waited,
	 * whether it got the connection closed meanwhile}.
	 */
	boolean[] maxCapacity(int n) throws Exception;

	/**
	 * Takes and frees 3 connections and returns how many the pool has after the keeper's passes.
	 */
	int expiration() throws Exception;

	/**
	 * The pool's physical connections: the database's sessions but this one.
	 */
	int physical() throws Exception;

	public static class Bean implements DataSourceProbe {

		public void start() throws Exception {
			UnicastRemoteObject.exportObject(this, 0);
			new InitialContext().rebind("DataSourceProbe", this);
		}

		public boolean[] outsideTransaction() throws Exception {
			DataSource ds = dataSource();
			Connection c = ds.getConnection();
			String session = session(c);
			c.createStatement().executeUpdate("INSERT INTO IT_ROWS VALUES ('outside')");
			c.close();
			c = ds.getConnection();
			boolean same = session.equals(session(c));
			c.close();
			return new boolean[] { rows("outside") == 1, same };
		}

		public int[] userTransaction() throws Exception {
			DataSource ds = dataSource();
			UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:transaction/UserTransaction");
			ut.begin();
			Connection c = ds.getConnection();
			c.createStatement().executeUpdate("INSERT INTO IT_ROWS VALUES ('tx')");
			Connection again = ds.getConnection();
			int same = session(c).equals(session(again)) ? 1 : 0;
			again.close();
			c.close();
			ut.rollback();
			int rolledBack = rows("tx");
			ut.begin();
			c = ds.getConnection();
			c.createStatement().executeUpdate("INSERT INTO IT_ROWS VALUES ('tx')");
			c.close();
			ut.commit();
			return new int[] { same, rolledBack, rows("tx") };
		}

		public boolean[] maxCapacity(int n) throws Exception {
			final DataSource ds = dataSource();
			Connection[] cs = new Connection[n];
			for (int i = 0; i < n; i++) {
				cs[i] = ds.getConnection();
			}
			final Connection[] got = new Connection[1];
			Thread t = new Thread() {
				public void run() {
					try {
						got[0] = ds.getConnection();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
			t.join(500);
			boolean waited = t.isAlive();
			cs[0].close();
			t.join(5000);
			boolean served = got[0] != null;
			for (int i = 1; i < n; i++) {
				cs[i].close();
			}
			if (served) {
				got[0].close();
			}
			return new boolean[] { waited, served };
		}

		public int expiration() throws Exception {
			DataSource ds = dataSource();
			Connection[] cs = { ds.getConnection(), ds.getConnection(), ds.getConnection() };
			for (Connection c : cs) {
				c.close();
			}
			long end = System.currentTimeMillis() + 6000;
			while (physical() > 1 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			Thread.sleep(1500);
			return physical();
		}

		private static DataSource dataSource() throws Exception {
			DataSource ds = (DataSource) new InitialContext().lookup("jdbc_1");
			Connection c = ds.getConnection();
			c.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS IT_ROWS (NAME VARCHAR(20))");
			c.close();
			return ds;
		}

		private static String session(Connection c) throws Exception {
			ResultSet rs = c.createStatement().executeQuery("SELECT SESSION_ID()");
			rs.next();
			return rs.getString(1);
		}

		/**
		 * Runs a query on a connection of its own, outside the pool.
		 */
		private static int count(String sql, String arg) throws Exception {
			PoolDataSourceMBean pds = (PoolDataSourceMBean) new InitialContext().lookup("jdbc_1");
			Connection c = DriverManager.getConnection(pds.getURL(), pds.getUser(), pds.getPassword());
			try {
				PreparedStatement ps = c.prepareStatement(sql);
				if (arg != null) {
					ps.setString(1, arg);
				}
				ResultSet rs = ps.executeQuery();
				rs.next();
				return rs.getInt(1);
			} finally {
				c.close();
			}
		}

		private static int rows(String name) throws Exception {
			return count("SELECT COUNT(*) FROM IT_ROWS WHERE NAME = ?", name);
		}

		public int physical() throws Exception {
			return count("SELECT COUNT(*) - 1 FROM INFORMATION_SCHEMA.SESSIONS", null);
		}
	}
}
