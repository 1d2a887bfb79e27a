package pku.as.examples.greeter;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

/**
 * EJB 2.0 stateless session bean (ejb-jar.xml, pkuas-ejb.xml) with bean-managed transactions.
 */
public class GreeterBean implements SessionBean {

	private SessionContext context;

	public void ejbCreate() {
	}

	/**
	 * Greets inside a transaction of its own.
	 */
	public String greet(String name) {
		UserTransaction ut = context.getUserTransaction();
		try {
			ut.begin();
			String greeting = "Hello, " + name;
			ut.commit();
			return greeting;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void setSessionContext(SessionContext context) {
		this.context = context;
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}
}
