package pku.as.ejb.im;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Remove;
import javax.ejb.SessionSynchronization;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.EJBVersion;
import pku.as.container.invocation.InvocationRequest;
import pku.as.ejb.stateful.StatefulSynchronization;
import pku.as.interceptor.tx.TxFactory;
import pku.as.metadata.SessionAware;
import pku.as.utility.IDGenerator;

public class StatefulInstanceInterceptor extends ContainerInstanceInterceptor {

	private static final Log logger = LogFactory.getLog(StatefulInstanceInterceptor.class);
	private static final long serialVersionUID = -5172629126312074816L;

	protected Object invokeHome(InvocationRequest request) throws Exception {
		String t_methodName = request.getMethod().getName();

		// Only create methods need a fresh instance; every other home call passes straight
		// through.
		if (!t_methodName.startsWith("create"))
			return getNext().intercept(request);

		try {
			request.setInstance(im.fetch(null));
			// The new object id is copied into the request so that later bean calls can fetch this
			// same instance by id.
			request.getInstance().setObjectId(IDGenerator.newObjectId());
			request.setId(request.getInstance().getObjectId());
			return getNext().intercept(request);
		} catch (Exception e) {
			// Clearing the instance stops the finally block from moving a half-created instance to
			// the ready state.
			request.setInstance(null);
			throw e;
		} finally {
			if (request.getInstance() != null) {
				im.toReady(request.getInstance());
			}
		}
	}

	protected Object invokeBean(InvocationRequest request) throws Exception {
		try {
			request
					.setInstance(im.fetch(request.getId()));
		} catch (RuntimeException e) {
			// A failed fetch by id is reported according to the spec version: EJB 3.0 gets
			// NoSuchEJBException, and earlier versions get the remote or local no-such-object
			// exception.
			if (container.getVersion() == EJBVersion.V3_0)
				throw new NoSuchEJBException(e.getMessage(), e);
			if (request.isRemote())
				throw new NoSuchObjectException(e.getMessage());
			else
				throw new NoSuchObjectLocalException(e.getMessage());
		}catch(Exception ex){
			logger.error(ex);
		}
		
		Transaction tx = null;
		// Only container-managed session beans get the thread's current transaction attached to
		// the instance.
		if ((container.getBDI().isSession())
				&& ((SessionAware) container.getBDI())
						.isContainerManagedTx()) {
			tx = TxFactory.getTransactionManager().getTransaction();
			if (tx != null)
				request.getInstance().setTransaction(tx);
		}						

		Object bean = request.getInstance().getBean();

		/*
		 * If the instance does not implement the SessionSynchronization
		 * interface, no transaction synchronization callbacks are invoked. If
		 * the instance implements the SessionSynchronization interface, the
		 * container must register the instance with the transaction before
		 * the instance's business method executes. The container then receives
		 * transaction synchronization callbacks at the transaction boundaries.
		 * The synchronization callbacks invoke the afterBegin,
		 * beforeCompletion, and afterCompletion methods of the
		 * SessionSynchronization interface for the instance.
		 */

		if (!((SessionAware) container.getBDI()).isBeanManagedTx()
				&& bean instanceof SessionSynchronization) {
			// Synchronization uses the transaction captured above, so it is registered only when
			// that step found one.
			if (tx != null) {
				StatefulSynchronization sync = new StatefulSynchronization(bean,
						tx);
				tx.registerSynchronization(sync);
				sync.afterBegin();
			}
		}

		boolean isAppEx = false;

		try {
			return getNext().intercept(request);
		} catch (RuntimeException e) {
			// An application exception keeps the instance and a system exception discards it. In
			// both cases the ready entry for this id is removed.
			if (!container.getBDI().isApplicationException(e.getClass())) {
				request.setInstance(null);
			}
			im.removeReadyInstance(request.getId());
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Error e) {
			request.setInstance(null);
			im.removeReadyInstance(request.getId());
			throw e;
		} catch (Exception e) {
			if (isAppException(e, request))
				isAppEx = true;
			throw e;
		} finally {
			// A remove call (remove() or an EJB 3.0 @Remove method) sends the instance back to the
			// pool unless it threw a checked application exception. Every other method returns it
			// to the ready state.
			if (!isRemove(request) || isAppEx)
				im.toReady(request.getInstance());
			else
				im.toPool(request.getInstance());
		}
	}

	private boolean isRemove(InvocationRequest request) {
		if (request.getMethod().getName().equals("remove"))
			return true;
		Method beanMethod = container.getBDI().getMethodMapping().get(request.getMethod());
		return beanMethod != null && beanMethod.isAnnotationPresent(Remove.class);
	}

	public String getName() {
		return "SFSB Instance Manager Slice";
	}

}
