/*
 * Keeps a bank account as a row of ACCOUNTS while the EJB container drives its life cycle.
 * setEntityContext finds the data source and creates the table. ejbCreate inserts a row, the
 * finders query ids, ejbLoad fills the fields from the row of the primary key, and ejbStore writes
 * them back. Business methods touch only the fields, so a deposit reaches the database at the next
 * ejbStore. Each callback opens its own connection and closes it in finally.
 */
package pku.as.examples.account;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * EJB 2.0 entity bean with bean-managed persistence: an account kept in the table ACCOUNTS of
 * jdbc_1 (java:comp/env/jdbc/accounts), read and written by its own JDBC code.
 */
public class AccountBean implements EntityBean {

	/**
	 * ejbLoad and ejbRemove read the primary key from this context rather than from the id field.
	 */
	private EntityContext context;

	private DataSource ds;

	/**
	 * Set by ejbCreate and ejbLoad; ejbStore uses it as the key of its UPDATE.
	 */
	private String id;

	private String owner;

	private int balance;

	public String ejbCreate(String id, String owner, int balance) throws CreateException {
		Connection c = connect();
		try {
			// Checking first means a taken id yields DuplicateKeyException, which AccountClient
			// catches, rather than a SQLException from the primary key.
			if (exists(c, id))
				throw new DuplicateKeyException("Account " + id + " exists");
			PreparedStatement ps = c.prepareStatement("INSERT INTO ACCOUNTS (ID, OWNER, BALANCE) VALUES (?, ?, ?)");
			ps.setString(1, id);
			ps.setString(2, owner);
			ps.setInt(3, balance);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
		// The fields are set only after the insert succeeded, so a failed create leaves them as
		// they were.
		this.id = id;
		this.owner = owner;
		this.balance = balance;
		return id;
	}

	public void ejbPostCreate(String id, String owner, int balance) {
	}

	/**
	 * Once the row is found, the id itself is returned as the primary key.
	 */
	public String ejbFindByPrimaryKey(String id) throws ObjectNotFoundException {
		Connection c = connect();
		try {
			if (!exists(c, id))
				throw new ObjectNotFoundException("No account " + id);
			return id;
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
	}

	public Collection ejbFindByOwner(String owner) {
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT ID FROM ACCOUNTS WHERE OWNER = ? ORDER BY ID");
			ps.setString(1, owner);
			ResultSet rs = ps.executeQuery();
			// Ids come in ID order. An owner with no rows gets an empty collection, not an
			// exception.
			Collection ids = new ArrayList();
			while (rs.next())
				ids.add(rs.getString(1));
			return ids;
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
	}

	public String getOwner() {
		return owner;
	}

	public int getBalance() {
		return balance;
	}

	/**
	 * Changes only the field; ejbStore writes it. With a balance of 100, deposit(25) holds 125 in
	 * memory until then.
	 */
	public void deposit(int amount) {
		balance += amount;
	}

	public void ejbLoad() {
		// A pooled instance may have served another account, so the key is taken afresh from the
		// context. Without this, ejbStore would update the row of that other id.
		id = (String) context.getPrimaryKey();
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("SELECT OWNER, BALANCE FROM ACCOUNTS WHERE ID = ?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			// A missing row ends in NoSuchEntityException rather than in empty fields.
			if (!rs.next())
				throw new NoSuchEntityException("No account " + id);
			owner = rs.getString(1);
			balance = rs.getInt(2);
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
	}

	public void ejbStore() {
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("UPDATE ACCOUNTS SET OWNER = ?, BALANCE = ? WHERE ID = ?");
			ps.setString(1, owner);
			ps.setInt(2, balance);
			ps.setString(3, id);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
	}

	public void ejbRemove() {
		Connection c = connect();
		try {
			PreparedStatement ps = c.prepareStatement("DELETE FROM ACCOUNTS WHERE ID = ?");
			// Deletes by the context's key, not by the id field.
			ps.setString(1, (String) context.getPrimaryKey());
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new EJBException(e);
		} finally {
			close(c);
		}
	}

	/**
	 * Looks the data source up and creates the table if it is not there yet.
	 */
	public void setEntityContext(EntityContext context) {
		this.context = context;
		try {
			// Every connect() call relies on this data source. Running CREATE again on later
			// instances does nothing because of IF NOT EXISTS.
			ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/accounts");
			Connection c = ds.getConnection();
			try {
				c.createStatement().execute("CREATE TABLE IF NOT EXISTS ACCOUNTS "
						+ "(ID VARCHAR(32) PRIMARY KEY, OWNER VARCHAR(64), BALANCE INT)");
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void unsetEntityContext() {
		context = null;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	private Connection connect() {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * True when a row with this id exists. The caller owns the connection and closes it.
	 */
	private static boolean exists(Connection c, String id) throws SQLException {
		PreparedStatement ps = c.prepareStatement("SELECT ID FROM ACCOUNTS WHERE ID = ?");
		ps.setString(1, id);
		return ps.executeQuery().next();
	}

	/**
	 * Wraps a failing close in EJBException, so the callbacks need not declare SQLException.
	 */
	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			throw new EJBException(e);
		}
	}
}
