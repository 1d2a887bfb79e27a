/*
 * Wraps a javax.transaction TransactionManager, forwarding each call to it and broadcasting a JMX
 * notification after a successful begin, commit or rollback. Every transaction it returns is
 * wrapped by TransactionProxy.getInstantce. In begin, the manager subscribes to the new
 * transaction's proxy, so commit and rollback notifications sent by that proxy are re-sent from
 * this broadcaster through handleNotification. A static field holds the one shared instance.
 */
package pku.as.transaction;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import pku.as.services.transaction.TransactionNotification;

/**
 *
 *         Class TransactionManagerProxy is an 'interface proxy' of TransactionManager interface
 */
public class TransactionManagerProxy extends NotificationBroadcasterSupport implements
		TransactionManager, NotificationListener {
	
	/**
	 * Starts at 0 and numbers only this manager's own notifications, so successive begin, commit
	 * and rollback calls from any thread get 0, 1, 2. Relayed transaction notifications keep their
	 * own numbers.
	 */
	private AtomicLong sequenceNumber = new AtomicLong();

	/**
	 * An reference of an instantce for TransactionManager.
	 */
	private TransactionManager origin;

	/**
	 * The private constructor method.
	 * 
	 * @param origin
	 */
	private TransactionManagerProxy(TransactionManager origin) {
		super();
		this.origin = origin;
	}

	/**
	 * An reference of the instance for this class Singleton.
	 */
	private static TransactionManagerProxy instance = null;

	/**
	 * Gets the instance for this class Singleton.
	 * 
	 * @return The instance of TransactionManagerProxy.
	 * @param origin
	 */
	public static synchronized TransactionManagerProxy getInstance(TransactionManager origin) {
		// The first call fixes which manager is wrapped. Later calls return that same instance and
		// ignore their argument.
		if (instance == null)
			instance = new TransactionManagerProxy(origin);

		return instance;
	}

	/**
	 * @return Returns the origin TransactionManager instance.
	 */
	public TransactionManager getOrigin() {
		return origin;
	}

	/**
	 * @see TransactionManager
	 */
	public void begin() throws NotSupportedException, SystemException {
		origin.begin();
		// The cast holds because getTransaction always returns a TransactionProxy.
		TransactionProxy curr = (TransactionProxy) getTransaction();
		// Subscribing here means commit or rollback called directly on the transaction proxy also
		// reaches this manager's listeners. The proxy is cached per transaction, so later
		// getTransaction calls return this same subscribed object.
		curr.addNotificationListener(this, null, null);
		Notification notification = new TransactionNotification(TransactionNotification.BEGIN_MESSAGE, this,
				sequenceNumber.getAndIncrement());
		// This is reached only if origin.begin did not throw, so a failed begin sends no
		// notification.
		sendNotification(notification);
	}


	/**
	 * @see TransactionManager
	 */
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException,
			SystemException {
		origin.commit();
		Notification notification = new TransactionNotification(TransactionNotification.COMMIT_MESSAGE, this, sequenceNumber.getAndIncrement());
		sendNotification(notification);
	}


	/**
	 * @see TransactionManager
	 */
	public int getStatus() throws SystemException {
		return origin.getStatus();
	}


	/**
	 * @see TransactionManager
	 */
	public Transaction getTransaction() throws SystemException {
		return TransactionProxy.getInstantce(origin.getTransaction());
	}


	/**
	 * @see TransactionManager
	 */
	public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException {
		// The argument must be a TransactionProxy, such as one returned by suspend or
		// getTransaction, because the wrapped manager expects its own transaction object.
		origin.resume(((TransactionProxy) transaction).getOrigin());
	}


	/**
	 * @see TransactionManager
	 */
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		origin.rollback();
		Notification notification = new TransactionNotification(TransactionNotification.ROLLBACK_MESSAGE, this, sequenceNumber.getAndIncrement());
		sendNotification(notification);
	}


	/**
	 * @see TransactionManager
	 */
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		origin.setRollbackOnly();
	}


	/**
	 * @see TransactionManager
	 */
	public void setTransactionTimeout(int seconds) throws SystemException {
		origin.setTransactionTimeout(seconds);
	}


	/**
	 * @see TransactionManager
	 */
	public Transaction suspend() throws SystemException {
		// A null result from the wrapped manager stays null, because getInstantce returns null for
		// null.
		return TransactionProxy.getInstantce(origin.suspend());
	}


	public void handleNotification(Notification notification, Object handback) {
		// Passes the transaction proxy's notification on unchanged, keeping its source and
		// sequence number.
		sendNotification(notification);
	}
	
}
