package pku.as.ejb.message.interceptors;

import javax.interceptor.InvocationContext;
import javax.transaction.Transaction;

import pku.as.ejb.message.MessageDrivenContainer;
import pku.as.timer.TimerImpl;
import pku.as.timer.XAResourceImpl;

/**
 * A timeout callback (its one argument is the timer that fired) enlists its timer in the
 * transaction it runs in, so that the timer follows that transaction's outcome.
 */
public class TimeoutInterceptor implements Interceptor {

	private MessageDrivenContainer container;

	public void init(MessageDrivenContainer container) {
		this.container = container;
	}

	public Object intercept(InvocationContext ctx) throws Exception {
		Object[] params = ctx.getParameters();
		if (params.length == 1 && params[0] instanceof TimerImpl) {
			Transaction tx = container.getTransactionManager().getTransaction();
			if (tx != null) {
				TimerImpl timer = (TimerImpl) params[0];
				timer.xaResrc = new XAResourceImpl(timer, tx);
				tx.enlistResource(timer.xaResrc);
			}
		}
		return ctx.proceed();
	}
}
