/*
 * Runs a transaction walk-through inside the server. It looks up the UserTransaction and the
 * TransactionManager from the local naming context, runs begin, commit and rollback on each, reads
 * the thread's Xid after a commit, and lets a one-second timeout expire before committing. Each
 * result goes to standard output as a name=value line. A failure prints its stack trace there
 * instead, and "TxProbe done" follows as the end marker.
 */
package pku.as.it;

import javax.naming.InitialContext;
import javax.transaction.RollbackException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import pku.as.services.transaction.TransactionServiceInterface;
import pku.as.services.transaction.TxAssociation;

/**
 * Code the server runs for TransactionIT: a component of a probe bundle that starts once the
 * transaction service is up, uses java:transaction/UserTransaction and TransactionManager, and
 * prints each outcome as "TxProbe name=value".
 */
public class TxProbe {

	public void bind(TransactionServiceInterface service) {
	}

	public void run() {
		try {
			InitialContext ctx = new InitialContext();
			UserTransaction ut = (UserTransaction) ctx.lookup("java:transaction/UserTransaction");
			TransactionManager tm = (TransactionManager) ctx.lookup("java:transaction/TransactionManager");
			report("comp", ctx.lookup("java:comp/UserTransaction").getClass().getName());
			ut.begin();
			report("begin", ut.getStatus());
			ut.commit();
			report("commit", ut.getStatus());
			// Shows which Xid, if any, the thread still holds once its transaction has committed.
			report("xidAfterCommit", TxAssociation.getXid());
			ut.begin();
			ut.rollback();
			report("rollback", ut.getStatus());
			tm.begin();
			tm.setRollbackOnly();
			report("tmRollbackOnly", tm.getStatus());
			tm.rollback();
			report("tmRollback", tm.getStatus());
			// The one-second timeout and the two-second sleep make sure the transaction outlives
			// its limit before its status is read and commit is tried.
			ut.setTransactionTimeout(1);
			ut.begin();
			Thread.sleep(2000);
			report("timedOut", ut.getStatus());
			try {
				ut.commit();
				report("timedOutCommit", "committed");
			} catch (RollbackException e) {
				report("timedOutCommit", "RollbackException");
			}
			// A timeout of 0 puts later transactions on this thread back on the default timeout.
			ut.setTransactionTimeout(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		System.out.println("TxProbe done");
	}

	private static void report(String name, Object value) {
		System.out.println("TxProbe " + name + "=" + value);
	}
}
