/*
 * Serves remote and local calls of a stateless session bean. add is plain arithmetic, and greet
 * creates an EJB 2.0 greeter through the injected home. audit is limited to the manager role.
 * recordAndFail and count share the RECORDS table of the injected data source. recordAndFail runs
 * in a container transaction and throws after its insert, so the insert is rolled back and count
 * stays as before.
 */
package pku.as.examples.calc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.sql.DataSource;

import pku.as.examples.greeter.GreeterHome;

/**
 * EJB 3.0 stateless session bean with container-managed transactions; jdbc_1 and the greeter's
 * home are injected.
 */
@Stateless(mappedName = "examples/Calculator")
@Remote(Calculator.class)
@Local(CalculatorLocal.class)
public class CalculatorBean implements Calculator, CalculatorLocal {

	/**
	 * Injected by the container; both table methods take their connections from it.
	 */
	@Resource
	private DataSource ds;

	@EJB(mappedName = "examples/Greeter")
	private GreeterHome greeterHome;

	public int add(int a, int b) {
		return a + b;
	}

	public String greet(String name) {
		try {
			// Creates a new greeter session for each call. Any failure, checked or not, comes back
			// as IllegalStateException.
			return greeterHome.create().greet(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@RolesAllowed("manager")
	public String audit() {
		return "audited";
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void recordAndFail(String value) {
		try {
			Connection c = ds.getConnection();
			try {
				c.createStatement().execute("CREATE TABLE IF NOT EXISTS RECORDS (V VARCHAR(64))");
				PreparedStatement ps = c.prepareStatement("INSERT INTO RECORDS (V) VALUES (?)");
				ps.setString(1, value);
				ps.executeUpdate();
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// This runtime exception, thrown after a successful insert, makes the REQUIRED transaction
		// roll the insert back.
		throw new IllegalStateException("recorded " + value + ", then failed");
	}

	public int count() {
		try {
			Connection c = ds.getConnection();
			try {
				// The table is created here too, so count returns 0 before recordAndFail has ever
				// run.
				c.createStatement().execute("CREATE TABLE IF NOT EXISTS RECORDS (V VARCHAR(64))");
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM RECORDS");
				rs.next();
				return rs.getInt(1);
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
