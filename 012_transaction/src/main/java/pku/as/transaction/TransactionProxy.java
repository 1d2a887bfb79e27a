package pku.as.transaction;

import java.util.HashMap;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import pku.as.services.transaction.TransactionNotification;

/**
 * 
 * Class TransactionProxy is an 'interface proxy' of Transaction interface. It's used to add our own behaviour, such as
 * send and receive TransactionNotification.
 *  
 */
public class TransactionProxy extends NotificationBroadcasterSupport implements Transaction {
	
	/**
	 * Counter for this transaction's own notifications. It starts at 0 and advances only on a
	 * successful commit or rollback.
	 */
	private long sequenceNumber = 0;
	
	/**
	 * An reference of an instantce for Transaction.
	 */
	private Transaction origin;

	/**
	 * The private constructor method.
	 * 
	 * @param origin
	 */
	private TransactionProxy(Transaction origin) {
		super();
		this.origin = origin;

	}

	/**
	 * An reference of the instances for this class Singleton.
	 * Multi-Instance, HashMap, the key is 'Transaction instance'.
	 */
	private static HashMap instances = new HashMap();

	/**
	 * Gets the instance for this class Singleton, the call param - origin is the
	 * key of instances, only this parameter's value is different with before
	 * cache - then we try to create a new instance (when here call the
	 * constructor method).
	 * 
	 * @return The instance of TransactionProxy, null means invalid.
	 * @param origin
	 */
	public static synchronized TransactionProxy getInstantce(Transaction origin) {
        // A null origin yields null, so getTransaction and suspend pass "no transaction" through
        // as null.
        if(origin == null) return null;
		// There is one proxy per origin transaction, matched by the origin's equals and hashCode.
		// Repeated lookups return the same object, so its listeners and its sequence counter
		// persist until the transaction completes; then the entry is removed. A transaction that
		// takes no synchronization any more (it is completing or completed) gets a proxy not kept.
		TransactionProxy proxy = (TransactionProxy) instances.get(origin);
		if (proxy == null) {
			proxy = new TransactionProxy(origin);
			instances.put(origin, proxy);
			try {
				origin.registerSynchronization(new Synchronization() {
					public void beforeCompletion() {
					}

					public void afterCompletion(int status) {
						synchronized (TransactionProxy.class) {
							instances.remove(origin);
						}
					}
				});
			} catch (Exception e) {
				instances.remove(origin);
			}
		}
		return proxy;
	}

	/**
	 * @return Returns the origin Transaction instance.
	 */
	public Transaction getOrigin() {
		return origin;
	}

	/**
	 * @see Transaction
	 */
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException, SystemException {
		// Notify only after the origin commit returns. An exception skips the notification and
		// keeps the counter unchanged.
		origin.commit();

		Notification notification = new TransactionNotification(
				TransactionNotification.COMMIT_MESSAGE, this, sequenceNumber++);
		sendNotification(notification);
	}

	/**
	 * @see Transaction
	 */
	public boolean delistResource(XAResource xaResource, int flags)
			throws IllegalStateException, SystemException {
		return origin.delistResource(xaResource, flags);
	}

	/**
	 * @see Transaction
	 */
	public boolean enlistResource(XAResource xaResource)
			throws RollbackException, IllegalStateException, SystemException {
		return origin.enlistResource(xaResource);
	}

	/**
	 * @see Transaction
	 */
	public int getStatus() throws SystemException {
		return origin.getStatus();
	}

	/**
	 * @see Transaction
	 */
	public void registerSynchronization(Synchronization synchronization)
			throws RollbackException, IllegalStateException, SystemException {
		origin.registerSynchronization(synchronization);
	}

	/**
	 * @see Transaction
	 */
	public void rollback() throws IllegalStateException, SystemException {
		// Same rule as commit: notify only after the origin rollback succeeds.
		origin.rollback();

		Notification notification = new TransactionNotification(
				TransactionNotification.ROLLBACK_MESSAGE, this, sequenceNumber++);
		sendNotification(notification);
	}

	/**
	 * @see Transaction
	 */
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		origin.setRollbackOnly();
	}

}
