package pku.as.ejb.message.interceptors;

import javax.ejb.TransactionRolledbackLocalException;
import javax.interceptor.InvocationContext;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.interceptor.tx.TxFactory;
import pku.as.metadata.TransactionType;
import pku.as.services.transaction.TxAssociation;

/**
 * Container-managed transactions of a message-driven bean, by the transaction attribute of
 * onMessage. Required, RequiresNew and Mandatory run each delivery in a new transaction: it
 * commits when the bean returns, and rolls back when the bean throws or marked it rollback-only;
 * then the exception (or TransactionRolledbackLocalException) goes on to the listener, whose
 * session rolls back, so the message is delivered again. Any other attribute runs the bean with
 * no transaction: its exception is logged and the message counts as delivered.
 */
public class CMTInterceptor extends TxInterceptor {

	private static final Log logger = LogFactory.getLog(CMTInterceptor.class);

	public Object intercept(InvocationContext ctx) throws Exception {
		byte attr = container.getTransactionAttr();
		if (attr != TransactionType.REQUIRED && attr != TransactionType.REQUIRES_NEW
				&& attr != TransactionType.MANDATORY) {
			try {
				return ctx.proceed();
			} catch (Exception e) {
				logger.error(container.getBeanName() + " failed (no transaction): ", e);
				return null;
			}
		}

		tm.begin();
		Transaction tx = tm.getTransaction();
		// server-side JMS sessions opened by the bean join the transaction through this Xid
		TxAssociation.setXid(TxFactory.getXidByTransactionImpl(tx));
		Object result;
		try {
			result = ctx.proceed();
		} catch (Throwable t) {
			TxAssociation.setXid(null);
			tm.rollback();
			logger.warn(container.getBeanName() + " failed, transaction rolled back: " + t);
			if (t instanceof Exception)
				throw (Exception) t;
			throw (Error) t;
		}
		TxAssociation.setXid(null);
		if (tx.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
			tm.rollback();
			throw new TransactionRolledbackLocalException(container.getBeanName()
					+ " marked the transaction for rollback");
		}
		tm.commit();
		return result;
	}
}
