/*
 * Drives a remote UserTransaction from its own JVM through a fixed run of begin, commit, rollback
 * and rollback-only calls. It prints each status, or the type of exception it caught, so a test
 * reading standard output can check every step. Each step uses the one handle that the naming
 * lookup returned.
 */
package pku.as.it;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * The client JVM of TransactionIT: gets the UserTransaction from the server's JNDI (args[0] is the
 * provider URL) and prints each outcome as "TxClient name=value".
 */
public class TxClient {

	public static void main(String[] args) throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		System.setProperty(Context.PROVIDER_URL, args[0]);
		UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:transaction/UserTransaction");
		ut.begin();
		report("begin", ut.getStatus());
		ut.commit();
		report("commit", ut.getStatus());
		ut.begin();
		ut.rollback();
		report("rollback", ut.getStatus());
		// No transaction is active after the rollback above. Either outcome of this commit is
		// reported, and any other exception type ends main.
		try {
			ut.commit();
			report("noTxCommit", "committed");
		} catch (SystemException e) {
			report("noTxCommit", "SystemException");
		}
		try {
			ut.setRollbackOnly();
			report("noTxRollbackOnly", "marked");
		} catch (SystemException e) {
			report("noTxRollbackOnly", "SystemException");
		}
		ut.begin();
		ut.setRollbackOnly();
		report("rollbackOnly", ut.getStatus());
		try {
			ut.commit();
			report("rollbackOnlyCommit", "committed");
		} catch (RollbackException e) {
			report("rollbackOnlyCommit", "RollbackException");
		}
		// System.exit ends the JVM even while non-daemon threads are still running.
		System.exit(0);
	}

	private static void report(String name, Object value) {
		System.out.println("TxClient " + name + "=" + value);
	}
}
