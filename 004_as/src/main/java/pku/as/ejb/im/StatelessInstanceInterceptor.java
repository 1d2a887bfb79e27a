/*
 * Attaches a stateless bean instance fetched from the instance manager to each home or bean call,
 * and hands it back to the pool when the call ends.
 */
package pku.as.ejb.im;

import java.rmi.RemoteException;

import javax.transaction.Transaction;

import pku.as.container.invocation.InvocationRequest;
import pku.as.interceptor.tx.TxFactory;

public class StatelessInstanceInterceptor extends ContainerInstanceInterceptor {
	private static final long serialVersionUID = -3570650927665655282L;

	protected Object invokeHome(InvocationRequest request) throws Exception {
		try {
			request.setInstance(im.fetch(null));
			return getNext().intercept(request);
		} finally {
			im.toPool(request.getInstance());
		}
	}

	protected Object invokeBean(InvocationRequest request) throws Exception {
		request.setInstance(im.fetch(null));
		// The thread's current transaction, if there is one, is set on the instance before the
		// rest of the chain runs.
		Transaction tx = TxFactory.getTransactionManager().getTransaction();
		if (tx != null)
			request.getInstance().setTransaction(tx);

		try {
			return getNext().intercept(request);
		} catch (RuntimeException e) {
			// A runtime, remote or Error failure clears the request's instance, so the finally
			// block does not pool it; a checked exception still sends the instance back.
			request.setInstance(null);
			throw e;
		} catch (RemoteException e) {
			request.setInstance(null);
			throw e;
		} catch (Error e) {
			request.setInstance(null);
			throw e;
		} finally {
			if (request.getInstance() != null)
				im.toPool(request.getInstance());
		}
	}

	public String getName() {
		return "SLSB Instance Manager Slice";
	}

}
