package pku.as.interceptor.timer;

import java.lang.reflect.Method;

import javax.ejb.Timer;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;
import javax.transaction.xa.XAResource;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InvocationRequest;
import pku.as.interceptor.tx.TxFactory;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.timer.TimerImpl;
import pku.as.timer.XAResourceImpl;

/**
 * ContainerTimerInterceptor handles the ejbTimeout method in timer bean
 * 
 */
public class ContainerTimerInterceptor extends ContainerAwareInterceptor {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public Object intercept(InvocationRequest request) throws Exception {
		try {
			// Computed for each call, since calls of the container run through this one
			// interceptor at the same time; dealTx runs only when it is true.
			beforeInvoke(request, isNeeded(request));
			return getNext().intercept(request);
		} catch (Exception e) {
			throw e;
		} finally {
			afterInvoke(request);
		}
	}
	
	/**
	 * Returns true only when the request targets the timeout method. That is the deployment
	 * info's timeout method, or else a public ejbTimeout(Timer) on the bean class. Matching is by
	 * method name only, so an overload with the same name also matches.
	 */
	private boolean isNeeded(InvocationRequest request) {
		boolean isNeeded = false;
		CommonEJBContext ctx = request.getInstance();
		Method method = null;
		
		if (ctx != null) {
			method = container.getBDI().getTimeoutMethod();
			
			if (method == null) {
				try {
					method = ctx.getBean().getClass().getMethod("ejbTimeout", Timer.class);
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}
				
				if (method != null) {
					if (request.getMethod().getName().equals(method.getName()))
						isNeeded = true;
				}
			} else {
				if (request.getMethod().getName().equals(method.getName()))
					isNeeded = true;
			}
		}
		return isNeeded;
	}
	
	private void beforeInvoke(InvocationRequest request, boolean isNeeded) throws Exception {
		if(isNeeded)
			dealTx(request);
	}

	private void afterInvoke(InvocationRequest request) throws Exception {
	}
	
	private void dealTx(InvocationRequest request) throws Exception {
		// The first argument of a timeout call is taken to be the TimerImpl that fired.
		TimerImpl timer = (TimerImpl) (request.getArguments())[0];
		// With no transaction on the thread, the timer's resource is left as it is.
		Transaction currentTx = TxFactory.getTransactionManager().getTransaction();
		
		if (currentTx != null) {//current tx automatically enlist the new timer 
			if (timer.xaResrc != null) {
				Xid xid = TxFactory.getXidByTransactionImpl(currentTx);
				//if timeout is triggered by a different transaction,
				//delist the resource from the transaction it was enlisted with
				Xid oldXid = timer.xaResrc.xid;
				// A resource still enlisted with another transaction (one that has not ended yet)
				// is delisted from it with TMSUCCESS before the timer gets a new one.
				if (!xid.equals(oldXid)) {
					Transaction oldTx = TxFactory.getTransactionByGlobalId(timer.xaResrc.xid);
					if (oldTx != null)
						oldTx.delistResource(timer.xaResrc, XAResource.TMSUCCESS);
					timer.xaResrc = null;
				}
			}
				// A fresh XAResourceImpl is created and enlisted with the current transaction in
				// every case, even when the Xid matched.
				timer.xaResrc = new XAResourceImpl(timer, currentTx);	
				currentTx.enlistResource(timer.xaResrc);
		}
	}

	public String getName() {
		return "timer timeout method Interceptor";
	}

	@Override
	public void init() {
	}

	@Override
	public void shutdown() {
	}

}
