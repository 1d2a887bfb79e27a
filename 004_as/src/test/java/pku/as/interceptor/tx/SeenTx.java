package pku.as.interceptor.tx;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionImpl;

import pku.as.container.invocation.InvocationRequest;
import pku.as.services.transaction.TransactionServiceInterface;
import pku.as.services.transaction.TxAssociation;

/**
 * For the tests of the transaction interceptors, over JOTM: what the bean under an interceptor
 * saw when it ran (the thread's transaction and Xid) and how that transaction completed.
 */
public class SeenTx {

	public Transaction tx;

	public Xid xid;

	/** The status that the transaction completed with (0, active, until it does). */
	public int completion;

	/**
	 * A JOTM transaction manager, which TxFactory's transaction service now gives.
	 */
	public static Current startJotm() {
		final Current tm = new Current();
		TxFactory.setTransactionService(new TransactionServiceInterface() {
			public TransactionManager getTransactionManager() {
				return tm;
			}

			public Xid getXidByTransactionImpl(Transaction tx) {
				return ((TransactionImpl) tx).getXid();
			}

			public Transaction getTransactionByGlobalId(Xid xid) {
				return tm.getTxByXid((org.objectweb.jotm.Xid) xid);
			}
		});
		return tm;
	}

	public static Transaction begin(Current tm) throws Exception {
		tm.begin();
		return tm.getTransaction();
	}

	/**
	 * A local call of the method m that carries the client's transaction (none when null) as the
	 * service context entry 1003.
	 */
	public static InvocationRequest request(Method m, Transaction client) {
		Xid xid = client == null ? null : ((TransactionImpl)client).getXid();
		return (InvocationRequest)Proxy.newProxyInstance(InvocationRequest.class.getClassLoader(),
				new Class[] { InvocationRequest.class }, (p, im, a) -> {
					switch (im.getName()) {
					case "getMethod": return m;
					case "getServiceContext": return (Integer)a[0] == 1003 ? xid : null;
					case "isLocal": return true;
					case "isIntraVM": case "isRemote": return false;
					default: return null;
					}
				});
	}

	/**
	 * Rolls back the transaction that a test left on the thread, and clears the thread's Xid.
	 */
	public static void clear(Current tm) throws Exception {
		Transaction left = tm.suspend();
		if (left != null && left.getStatus() == Status.STATUS_ACTIVE)
			left.rollback();
		TxAssociation.setXid(null);
	}

	/**
	 * Called by the bean: notes its transaction and Xid, and later the status it completes with.
	 */
	public void see(TransactionManager tm) throws Exception {
		tx = tm.getTransaction();
		xid = TxAssociation.getXid();
		if (tx != null)
			tx.registerSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					completion = status;
				}
			});
	}
}
