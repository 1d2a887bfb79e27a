package pku.as.examples.client;

import javax.ejb.DuplicateKeyException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.transaction.UserTransaction;

import pku.as.examples.account.Account;
import pku.as.examples.account.AccountHome;

/**
 * Uses the example entity bean from a client JVM: creates two accounts, finds them, changes one,
 * changes it in transactions of the client (rolled back, then committed), and removes the other.
 * Arguments: naming host and port (default localhost 2001). Class path: the server's lib/ jars and
 * this jar.
 */
public class AccountClient {

	public static void main(String[] args) throws Exception {
		Context ctx = Examples.connect(args);
		Object token = Examples.login("guest");

		AccountHome home = (AccountHome) ctx.lookup("examples/Account");
		// accounts of an earlier run
		for (Object o : home.findByOwner("alice"))
			((Account) o).remove();

		Account a1 = home.create("a1", "alice", 100);
		home.create("a2", "alice", 50);
		try {
			home.create("a1", "bob", 0);
		} catch (DuplicateKeyException e) {
			System.out.println("create a1 again refused: " + e.getClass().getName());
		}
		Account found = home.findByPrimaryKey("a1");
		System.out.println("findByPrimaryKey(a1): key " + found.getPrimaryKey() + ", owner " + found.getOwner()
				+ ", identical " + found.isIdentical(a1));
		System.out.println("findByPrimaryKey(a2): balance " + home.findByPrimaryKey("a2").getBalance());
		System.out.println("findByOwner(alice): " + home.findByOwner("alice").size() + " accounts");

		a1.deposit(25);
		System.out.println("a1 after deposit: " + home.findByPrimaryKey("a1").getBalance());

		UserTransaction ut = (UserTransaction) ctx.lookup("java:transaction/UserTransaction");
		ut.begin();
		a1.deposit(1000);
		System.out.println("a1 in transaction: " + a1.getBalance());
		ut.rollback();
		System.out.println("a1 after rollback: " + a1.getBalance());
		ut.begin();
		a1.deposit(5);
		ut.commit();
		System.out.println("a1 after commit: " + a1.getBalance());

		home.findByPrimaryKey("a2").remove();
		try {
			home.findByPrimaryKey("a2");
		} catch (ObjectNotFoundException e) {
			System.out.println("a2 after remove: " + e.getClass().getName());
		}
		Examples.logout("guest", token);
	}
}
