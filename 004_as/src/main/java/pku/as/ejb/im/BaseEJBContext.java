/*
 * Serves as the per-instance context shared by session and message-driven beans. It holds the bean
 * instance, its object id, the transaction currently associated with it and a UserTransaction, all
 * against one Container. Inner classes implement EJBContext, SessionContext and UserTransaction.
 * They read that shared state and the container's bean metadata, and they call back into the
 * abstract checkBeanState so subclasses can reject calls that are not allowed in the current bean
 * state. Lifecycle callbacks and business-method calls go through a per-context
 * BeanInstanceInterceptor, which builds an InvocationContext and proceeds it.
 */
package pku.as.ejb.im;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.interceptor.InvocationContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import pku.as.aop.InterceptorType;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.ejb.BeanInstanceInterceptor;
import pku.as.ejb.Container;
import pku.as.interceptor.security.JarAuthorizationManager;
import pku.as.interceptor.tx.TxFactory;
import pku.as.metadata.EjbTypes;
import pku.as.metadata.SessionAware;
import pku.as.services.naming.ENCManager;
import pku.as.services.security.SimplePrincipal;
import pku.as.services.transaction.TxAssociation;
import pku.as.timer.JavaTimerService;

/**
 * for SFSB, SLSB and MDB
 */
public abstract class BaseEJBContext implements CommonEJBContext {
	// constants for checking state
	public final static byte SECURITY_METHOD = 1;
	/**
	 * Codes passed to checkBeanState to say which kind of context operation is being attempted;
	 * SECURITY_METHOD is the one used by the caller-principal and role checks below.
	 */
	public final static byte USER_TRANSACTION_METHOD = 2;
	public final static byte ROLLBACK_METHOD = 3;
	public final static byte EJBOBJECT_METHOD = 4;
	public final static byte EJBHOME_METHOD = 5;

	public final static byte STORE_TYPE_CONTEXT = 1;
	public final static byte STORE_TYPE_TRANSACTION = 2;

	/**
	 * The bean instance this context serves; TimerService creation passes it along with the object
	 * id.
	 */
	private Object m_bean;
	/**
	 * Identity of the instance; session objects returned by SessionContextImpl carry it.
	 */
	protected Object m_objectId;
	/**
	 * Transaction associated with this instance; UserTransactionImpl sets it on begin and clears
	 * it on commit or rollback.
	 */
	private Transaction m_transaction;
	protected UserTransaction m_userTransaction;

	// the following objects are given via the constructor
	protected Container m_container;

	/**
	 * inner class EJBContextImpl implements the EJBContext interface
	 */
	protected EJBContext m_ejbContext;
	protected boolean m_isDirty;

	protected BeanInstanceInterceptor bii;
	protected Class businessInterface;

	/**
	 * The UserTransaction is built with this context so that begin, commit and rollback can update
	 * m_transaction here. Each context gets its own interceptor chain.
	 */
	public BaseEJBContext(Container p_container) {
		m_container = p_container;
		m_isDirty = false;
		m_userTransaction = new UserTransactionImpl(this);
		bii = new BeanInstanceInterceptor(p_container);
	}

	public final EJBContext getEJBContext() {
		return m_ejbContext;
	}

	/**
	 * Drops every reference, including the container and the user transaction. After this, any
	 * method that reaches m_container fails, so call it only when the context is discarded for
	 * good.
	 */
	public final void clean() {
		m_bean = null;
		m_objectId = null;
		m_transaction = null;
		m_userTransaction = null;
		m_container = null;
		m_ejbContext = null;
	}

	/**
	 * Keeps the container, bean and contexts but forgets the identity and transaction, so the same
	 * instance can serve another object id.
	 */
	public final void reuse() {
		m_objectId = null;
		m_transaction = null;
	}

	public abstract void checkBeanState(byte method)
			throws IllegalStateException;

	public final boolean isDirty() {
		return m_isDirty;
	}

	/**
	 * True only for a session bean whose metadata marks bean-managed transactions. Message-driven
	 * beans always yield false here, so the CMT-only rules below apply to them.
	 */
	protected final boolean isBeanManagedTx() {
		if (m_container.getBDI().isSession()
				&& ((SessionAware) m_container.getBDI()).isBeanManagedTx()) {
			return true;
		} else {
			return false;
		}
	}

	protected final boolean isMessageDriven() {
		return m_container.getBDI().isMessageDriven();
	}

	public final Object getObjectId() {
		return m_objectId;
	}

	public final void setObjectId(Object p_objectId) {
		m_objectId = p_objectId;
	}

	public final Object getBean() {
		return m_bean;
	}

	public final void setBean(Object p_bean) {
		m_bean = p_bean;
	}

	public final Transaction getTransaction() {
		return m_transaction;
	}

	public final void setTransaction(Transaction p_transaction) {
		m_transaction = p_transaction;
	}

	public final void resetTransaction() {
		m_transaction = null;
	}

	public void prepareForTxCommit() throws EJBException, RemoteException {
	}

	public void setBusinessInterface(Class clz) {
		businessInterface = clz;
	}

	public Class getBusinessInterface() {
		return businessInterface;
	}

	// //////////////////////////////////////////////////////////////////////
	// EJBContext

	/**
	 * inner class <code>EJBContextImpl</code> implements interface
	 *  <code>EJBContext</code>
	 */
	protected class EJBContextImpl implements EJBContext {
		/**
		 * Fetched once, when the context object is built; every rollback query and change below
		 * goes through this manager.
		 */
		TransactionManager tm = null;

		public EJBContextImpl() {
			tm = TxFactory.getTransactionManager();
		}

		/**
		 * implementation of interface EJBContext.getCallerPrincipal()
		 */
		public Principal getCallerPrincipal() {
			if (isMessageDriven()) {
				throw new IllegalStateException(
						"Message Driven Bean mustn't call getCallerPrincipal()!");
			}
			// Runs after the message-driven check, so an MDB gets that specific error whatever its
			// state.
			checkBeanState(SECURITY_METHOD);

			String domain = m_container.getBDI().getAppInfo().getRealm();
			pku.as.services.security.SecurityManager ejbSm = m_container
					.getSecurityManagerFactory().getSecurityManager(domain);
			// Without a security manager for the application's realm, every caller is reported as
			// the guest principal rather than null.
			if (ejbSm == null) {
				return SimplePrincipal.GUEST;
			}
			return ejbSm.getCallerPrincipal(m_container.getBeanName());
		}

		/**
		 * implementation of interface EJBContext.isCallerInRole(String roleName)
		 */
		public boolean isCallerInRole(String p_roleName) {
			if (isMessageDriven()) {
				throw new IllegalStateException(
						"Message Driven Bean mustn't call isCallerInRole()!");
			}
			checkBeanState(SECURITY_METHOD);
			String domain = m_container.getBDI().getAppInfo().getRealm();
			pku.as.services.security.SecurityManager ejbSm = m_container
					.getSecurityManagerFactory().getSecurityManager(domain);
			// With no security manager, or no authorization manager for the module, the caller
			// holds no role.
			if (ejbSm == null) {
				return false;
			}

			// we use the module name as the policy context identifier
			String policyContextIdentifier = m_container.getBDI()
					.getModuleName();
			// The role check uses getCallerPrincipal, so it repeats the security-state check and
			// may resolve the guest principal.
			JarAuthorizationManager authorizationManager = (JarAuthorizationManager) ejbSm
					.getAuthorizationManager(policyContextIdentifier);
			if (authorizationManager != null)

				return authorizationManager.isCallerInRole(m_container
						.getBeanName(), p_roleName, getCallerPrincipal());
			return false;
		}

		/**
		 * implementation of interface EJBContext.getEJBHome()
		 */
		public EJBHome getEJBHome() {
			return m_container.getEJBHome();
		}

		/**
		 * implementation of interface EJBContext.getEJBLocalHome()
		 */
		public EJBLocalHome getEJBLocalHome() {
			return m_container.getEJBLocalHome();
		}

		/**
		 * implementation of interface EJBContext.getRollbackOnly()
		 */
		public boolean getRollbackOnly() {
			// Every failure, including the IllegalStateExceptions thrown here and
			// transaction-manager errors, is rethrown as a new IllegalStateException whose message
			// is the original exception's toString.
			try {
				if (isBeanManagedTx()) {
					throw new IllegalStateException(
							"getRollbackOnly() not allowed for BMT beans.");
				}
				if (tm.getTransaction() == null) {
					throw new IllegalStateException(
							"instance hasn't associated with a transaction");
				}
				int status = tm.getStatus();
				// Only STATUS_MARKED_ROLLBACK counts; an active or already rolled-back transaction
				// returns false.
				return (status == Status.STATUS_MARKED_ROLLBACK);
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}

		/**
		 * implementation of interface EJBContext.setRollbackOnly()
		 */
		public void setRollbackOnly() {
			try {
				if (isBeanManagedTx()) {
					throw new IllegalStateException(
							"setRollbackOnly() not allowed for BMT beans.");
				}
				if (tm.getTransaction() == null) {
					throw new IllegalStateException(
							"instance hasn't associated with a transaction");
				}
				// Marks whichever transaction the manager has on the current thread. Exceptions
				// are rewrapped in the same way as in getRollbackOnly.
				tm.setRollbackOnly();
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}

		/**
		 * implementation of interface EJBContext.getUserTransaction()
		 */
		public UserTransaction getUserTransaction() {
			if (!isBeanManagedTx()) {
				throw new IllegalStateException(
						"CMT beans are not allowed to call getUserTransaction");
			}
			// Bean-managed beans always get this context's single UserTransactionImpl, so repeated
			// calls share the same object.
			return m_userTransaction;
		}

		/**
		 * deprecated method, not supported
		 */
		public boolean isCallerInRole(Identity role) {
			throw new UnsupportedOperationException(
					"Class java.security.Identity and method "
							+ "EJBContext.isCallerInRole(Identity) have been deprecated.");
		}

		/**
		 * deprecated method, not supported
		 */
		public Identity getCallerIdentity() {
			throw new UnsupportedOperationException(
					"Class java.security.Identity has been deprecated.");
		}

		/**
		 * implementation of interface EJBContext.getEnvironment()
		 */
		public Properties getEnvironment() {
			// Copies the default InitialContext environment into Properties. If the naming context
			// cannot be created, the JVM's system properties object itself is returned instead of
			// a copy.
			try {
				Context t_ctx = new InitialContext();
				Hashtable env = t_ctx.getEnvironment();
				Properties prop = new Properties();
				prop.putAll(env);
				return prop;
			} catch (NamingException ne) {
				return System.getProperties();
			}
		}

		protected EJBLocalObject getEJBLocalObject()
				throws IllegalStateException {
			return m_container.getLocalObject();
		}

		protected EJBObject getEJBObject() throws IllegalStateException {
			return m_container.getRemoteObject();
		}

		/**
		 * implementation of interface EJBContext.lookup()
		 */
		public Object lookup(String name) {
			Object back = null;
			// The container's ENC is pushed before the lookup and popped in finally, so the
			// push/pop pair stays balanced even when the lookup fails.
			ENCManager.push(BaseEJBContext.this.getContainer().getEnc());
			try {
				// System.setProperty is JVM-wide, so this sets the initial-context factory for
				// every thread, not only for this lookup.
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
						"pku.as.naming.ServerCtxFactory");
				String jndiName = name;
				// Relative names are placed under the component environment, e.g. "ejb/Foo"
				// becomes "java:comp/env/ejb/Foo". Names already starting with "java:" are used as
				// given, and null is passed through unchanged.
				if (name != null && !name.startsWith("java:")) {
					jndiName = "java:comp/env/" + name;
				}
				back = new InitialContext().lookup(jndiName);
			} catch (NamingException e) {
				e.printStackTrace();
				// A failed lookup is printed and yields null rather than an exception.
				return back;
			} finally {
				ENCManager.pop();
			}
			return back;
		}

		public TimerService getTimerService() throws IllegalStateException {
			// ejb type 1 is a stateful session bean
			if (m_container.getBDI().getEjbType() == EjbTypes.STATEFUL) {
				throw new IllegalStateException(
						"This operation is not allowed for SFSB");
			}
			// The timer service is keyed by this instance's object id and the timeout method taken
			// from the bean metadata.
			Object beanId = getObjectId();
			Method method = m_container.getBDI().getTimeoutMethod();
			return JavaTimerService.getInstance().createTimerService(m_bean,
					beanId, method, m_container);
		}
	}

	/**
	 * The SessionContext of a session bean instance. Its object references carry the instance's
	 * object id (none for a stateless instance).
	 */
	protected class SessionContextImpl extends EJBContextImpl implements
			SessionContext {

		public SessionContextImpl() {
		}

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			// false asks the container for the local view, true for the remote view, in each case
			// bound to the current object id.
			return (EJBLocalObject) m_container.getBusinessObject(false, getObjectId());
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return (EJBObject) m_container.getBusinessObject(true, getObjectId());
		}

		/**
		 * No call reaches a bean as a web service endpoint here.
		 */
		public MessageContext getMessageContext() throws IllegalStateException {
			throw new IllegalStateException("Not called as a web service endpoint");
		}

		public Object getBusinessObject(Class businessInterface)
				throws IllegalStateException {
			// The interface is treated as remote unless the metadata lists it as a local business
			// interface.
			return m_container.getBusinessObject(!m_container.getBDI()
					.isLocalBusinessInterface(businessInterface), getObjectId());
		}

		public Class getInvokedBusinessInterface() throws IllegalStateException {
			// Returns whatever setBusinessInterface last stored, or null if it was never called.
			return getBusinessInterface();
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// UserTransaction

	protected class UserTransactionImpl implements UserTransaction {
		TransactionManager tm = null;
		/**
		 * Owning context whose transaction field mirrors the one this object starts and ends.
		 */
		BaseEJBContext m_ctx;

		public UserTransactionImpl() {
			tm = TxFactory.getTransactionManager();
		}

		public UserTransactionImpl(BaseEJBContext p_ctx) {
			tm = TxFactory.getTransactionManager();
			m_ctx = p_ctx;
		}

		/**
		 * impl. of UserTrans.begin()
		 * 
		 */
		public void begin() throws NotSupportedException, SystemException {

			// After the manager begins, the new transaction is recorded on the bean context and
			// its Xid is published to TxAssociation, so both agree with the thread's transaction.
			tm.begin();

			Transaction transaction = tm.getTransaction();
			m_ctx.setTransaction(transaction);
			TxAssociation.setXid(TxFactory.getXidByTransactionImpl(transaction));
		}

		public void commit() throws RollbackException,
				HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException {
			// The context and Xid are cleared only after a successful commit. If commit throws,
			// they still refer to the old transaction.
			tm.commit();
			m_ctx.setTransaction(null);
			TxAssociation.setXid(null);
		}

		public void rollback() throws IllegalStateException,
				SecurityException, SystemException {
			// Rollback clears the same two associations as commit, and again only if the manager
			// call returns normally.
			tm.rollback();
			m_ctx.setTransaction(null);
			TxAssociation.setXid(null);
		}

		public void setRollbackOnly() throws IllegalStateException,
				SystemException {
			// Unlike begin, commit and rollback, these calls change nothing on the bean context
			// and pass straight to the manager.
			tm.setRollbackOnly();
		}

		public int getStatus() throws SystemException {
			return tm.getStatus();
		}

		public void setTransactionTimeout(int seconds) throws SystemException {
			tm.setTransactionTimeout(seconds);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// life cycle methods
	// ///////////////////////////////////////////////////////////////////////////
	public void initializeBeanInstanceInterceptor()
			throws InstantiationException, IllegalAccessException {
		try {
			// Errors are printed and then rethrown unchanged to the caller.
			bii.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public final Object lifeCycleCall(InterceptorType type) throws Exception {
		// The interceptor builds the chain for the given lifecycle callback type, and proceeding
		// runs it. The chain's return value is passed back.
		InvocationContext ic = bii.getInvocationContext4LifeCycle(type);
		return ic.proceed();
	}

	public final Object aroundInvokeCall(Method m, Object[] args)
			throws Exception {
		// A business-method call goes through the around-invoke chain built for method m and its
		// arguments.
		InvocationContext ic = bii.getInvocationContext4Method(m, args);
		return ic.proceed();
	}

	public Container getContainer() {
		return m_container;
	}

	/**
	 * Binds the context under the name "EJBContext" in the container's ENC only when that name is
	 * not yet bound. The first context bound for a container stays, and later calls leave it in
	 * place.
	 */
	protected void bindEJBContext() {
		Context enc = m_container.getEnc();

		try {
			enc.lookup("EJBContext");
		} catch (NameNotFoundException e) {
			try {
				// If another bind takes the name between the lookup and this call, the resulting
				// NameAlreadyBoundException is ignored.
				enc.bind("EJBContext", m_ejbContext);
			} catch (NameAlreadyBoundException ex) {
			} catch (NamingException ne) {
				ne.printStackTrace();
			}
		} catch (NamingException ne) {
			ne.printStackTrace();
		}
	}
}
