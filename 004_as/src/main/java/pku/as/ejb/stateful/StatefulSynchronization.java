package pku.as.ejb.stateful;

import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passes the transaction boundaries of a container-managed transaction on to a stateful bean that
 * implements SessionSynchronization: afterBegin when the bean joins the transaction,
 * beforeCompletion when it is about to commit, afterCompletion with whether it committed.
 */
public class StatefulSynchronization implements Synchronization {

	private static final Log logger = LogFactory.getLog(StatefulSynchronization.class);

	private SessionSynchronization bean;

	private Transaction tx;

	public StatefulSynchronization(Object bean, Transaction tx) {
		this.bean = (SessionSynchronization) bean;
		this.tx = tx;
	}

	public void afterBegin() throws Exception {
		bean.afterBegin();
	}

	/**
	 * Only a transaction that is to be committed calls the bean.
	 */
	public void beforeCompletion() {
		try {
			if (tx.getStatus() != Status.STATUS_MARKED_ROLLBACK)
				bean.beforeCompletion();
		} catch (Exception e) {
			// An exception here makes the transaction roll back.
			logger.error("beforeCompletion failed", e);
			throw new RuntimeException(e);
		}
	}

	public void afterCompletion(int status) {
		try {
			bean.afterCompletion(status == Status.STATUS_COMMITTED);
		} catch (Exception e) {
			logger.error("afterCompletion failed", e);
		}
	}
}
