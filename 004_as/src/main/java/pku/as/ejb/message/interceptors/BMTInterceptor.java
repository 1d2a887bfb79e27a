package pku.as.ejb.message.interceptors;

import javax.interceptor.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.transaction.TxAssociation;

/**
 * Bean-managed transactions of a message-driven bean: the bean begins and ends its transactions
 * through its UserTransaction, and one still open when it returns is rolled back. The receipt of
 * the message is no part of them: an exception of the bean is logged and the message counts as
 * delivered.
 */
public class BMTInterceptor extends TxInterceptor {

	private static final Log logger = LogFactory.getLog(BMTInterceptor.class);

	public Object intercept(InvocationContext ctx) throws Exception {
		try {
			return ctx.proceed();
		} catch (Exception e) {
			logger.error(container.getBeanName() + " failed: ", e);
			return null;
		} finally {
			if (tm.getTransaction() != null) {
				logger.error(container.getBeanName() + " did not complete its transaction: rolled back");
				tm.rollback();
				TxAssociation.setXid(null);
			}
		}
	}
}
