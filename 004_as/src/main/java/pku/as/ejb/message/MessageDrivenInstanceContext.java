package pku.as.ejb.message;

import java.lang.reflect.Method;
import java.security.Identity;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenContext;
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

import pku.as.aop.InterceptorType;
import pku.as.container.ejb.CommonContainer;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.ejb.BeanInstanceInterceptor;
import pku.as.interceptor.tx.TxFactory;
import pku.as.metadata.MessageDrivenAware;
import pku.as.services.naming.ENCManager;
import pku.as.services.security.SimplePrincipal;
import pku.as.services.transaction.TxAssociation;
import pku.as.timer.JavaTimerService;

/**
 * Message Driven Instance Context
 * 
 */
public class MessageDrivenInstanceContext implements CommonEJBContext {
	private Object associatedBean;

	private UserTransaction m_userTransaction;

	private MessageDrivenContext m_ejbContext;

	private TransactionManager tm;

	private boolean isBeanManaged;

	private MessageDrivenContainer container;

	// 拦截器器职责链头
	protected BeanInstanceInterceptor bii;

	/**
	 * The transaction manager and the bean-managed flag are read once here, so later changes on
	 * the container do not reach this context. The cast requires the container's descriptor to be
	 * MessageDrivenAware.
	 */
	public MessageDrivenInstanceContext(MessageDrivenContainer container) {
		this.container = container;
		m_userTransaction = new UserTransactionImpl();
		m_ejbContext = new MessageDrivenContextImpl();
		tm = container.getTransactionManager();
		isBeanManaged = ((MessageDrivenAware) container.getBDI())
				.isBeanManagedTx();
		// 初始化拦截器实例，负责生命周期调用和函数调用
		bii = new BeanInstanceInterceptor(container);
	}

	public MessageDrivenContext getMessageDrivenContext() {
		return m_ejbContext;
	}

	/**
	 * After this call getMessageDrivenContext(), getEJBContext() and the user transaction return
	 * null. It is used for contexts the pool has no room for, which are never fetched again.
	 */
	public final void clean() {
		associatedBean = null;
		m_userTransaction = null;
		m_ejbContext = null;
	}

	/**
	 * Pooled contexts keep their bean and their context objects. Nothing is reset here, so the
	 * same bean instance is handed out again by the next fetch.
	 */
	public final void reuse() {
	}

	private boolean isBeanManagedTx() {
		return isBeanManaged;
	}

	public Object getBean() {
		return associatedBean;
	}

	public void setBean(Object bean) {
		this.associatedBean = bean;
	}

	protected class MessageDrivenContextImpl implements MessageDrivenContext {
		public MessageDrivenContextImpl() {
		}

		/**
		 * The getCallerPrincipal method allows the enterprise bean superclass
		 * to obtain the current caller principal that is associated with the
		 * container's security context. The container uses the MDB server's
		 * principal (if one can be obtained) or the default principal in the
		 * container as the caller principal.
		 * 
		 * @return the Principal that identifies either the message sender or the
		 *         MDB server.
		 */
		public java.security.Principal getCallerPrincipal() {
			// if no security manager in the container, return the default user
			pku.as.services.security.SecurityManager ejbSm = container.getSecurityManager();
			// Without a security manager every caller is reported as GUEST.
			if (ejbSm == null) {
				return SimplePrincipal.GUEST;
			}
			// try to get the principal associated with the thread
			Principal p = ejbSm.getCallerPrincipal(container.getBeanName());
			// if still not found,return the default user
			if (p == null) {
				return SimplePrincipal.GUEST;
			}
			// or return the principal associated with the thread
			return p;

		}

		/**
		 * The isCallerInRole method is inapplicable to a message-driven bean
		 * because a MDB server typically invokes a message-driven bean.
		 */
		public boolean isCallerInRole(String roleName) {
			throw new IllegalStateException(
					"Message Driven Bean must not call isCallerInRole()!");
		}

		/**
		 * The getEJBHome method returns a reference to the home interface for
		 * the enterprise bean instance. This method is not applicable to a
		 * message-driven bean, because a message-driven bean does not have a
		 * home interface.
		 */
		public EJBHome getEJBHome() {
			throw new IllegalStateException(
					"Message Driven Bean must not call getEJBHome()!");
		}

		/**
		 * The getEJBLocalHome method returns a reference to the local home
		 * interface for the enterprise bean instance. This method is not
		 * applicable to a message-driven bean, because a message-driven bean
		 * does not have a local home interface.
		 * 
		 * @return an instance of a Local Home
		 * @exception IllegalStateException
		 *                Thrown by the instance's container to indicate that
		 *                this method has been called from a MessageDrivenBean
		 *                instance
		 * 
		 */
		public EJBLocalHome getEJBLocalHome() {
			throw new IllegalStateException(
					"Message Driven Bean must not call getEJBLocalHome()!");
		}

		protected EJBLocalObject getEJBLocalObject()
				throws IllegalStateException {
			throw new IllegalStateException(
					"Message Driven Bean must not call getEJBLocalObject()!");
		}

		protected EJBObject getEJBObject() throws IllegalStateException {
			throw new IllegalStateException(
					"Message Driven Bean must not call getEJBObject()!");
		}

		/**
		 * Only container-managed transactions may ask. Every failure, including the two checks
		 * below, comes out as a new IllegalStateException carrying the original's toString(). True
		 * means exactly STATUS_MARKED_ROLLBACK; a transaction already rolling back or rolled back
		 * reads as false.
		 */
		public boolean getRollbackOnly() {
			try {
				if (isBeanManagedTx()) {
					throw new IllegalStateException(
							"BMT Message Driven Bean must not call getRollbackOnly()!");
				}
				if (tm.getTransaction() == null) {
					throw new IllegalStateException(
							"This instance hasn't been associated with a transaction!");
				}
				int status = tm.getStatus();
				return (status == Status.STATUS_MARKED_ROLLBACK);
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}

		/**
		 * Same rules as getRollbackOnly(): CMT only, an active transaction is required, and all
		 * failures are rethrown as IllegalStateException.
		 */
		public void setRollbackOnly() {
			try {
				if (isBeanManagedTx()) {
					throw new IllegalStateException(
							"BMT Message Driven Bean must not call setRollbackOnly()!");
				}
				if (tm.getTransaction() != null) {
					tm.setRollbackOnly();
				} else {
					throw new IllegalStateException(
							"instance hasn't associated with a transaction");
				}
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}

		/**
		 * Only bean-managed beans get the UserTransaction; it is null once clean() has run.
		 */
		public UserTransaction getUserTransaction() {
			if (!isBeanManagedTx()) {
				throw new IllegalStateException(
						"CMT Message Driven Bean must not call getUserTransaction()");
			}
			return m_userTransaction;
		}

		/**
		 * this method is deprecated and should not be used.
		 */
		public boolean isCallerInRole(Identity role) {
			throw new UnsupportedOperationException(
					"Class java.security.Identity and method "
							+ "EJBContext.isCallerInRole(Identity) have been deprecated.");
		}

		/**
		 * this method is deprecated and should not be used
		 */
		public Identity getCallerIdentity() {
			throw new UnsupportedOperationException(
					"Class java.security.Identity has been deprecated.");
		}

		/**
		 * Copies the default JNDI environment into Properties. If the initial context cannot be
		 * built, the JVM system properties are returned instead.
		 */
		public Properties getEnvironment() {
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

		/**
		 * Each call creates a new timer service bound to the bean currently set and the
		 * descriptor's timeout method.
		 */
		public TimerService getTimerService() throws IllegalStateException {
			Method method = container.getBDI().getTimeoutMethod();
			return JavaTimerService.getInstance().createTimerService(
					associatedBean, null, method, container);
		}

		/**
		 * The container's ENC is pushed for the lookup and popped in finally, so the stack stays
		 * balanced even when the lookup fails. Relative names go under java:comp/env, e.g.
		 * "jdbc/ds" becomes "java:comp/env/jdbc/ds"; names starting with "java:" are used
		 * unchanged. A NamingException yields null.
		 */
		public Object lookup(String name) {
			Object back = null;
			ENCManager.push(getContainer().getEnc());
			try {
				// This sets the initial context factory for the whole JVM, not only for this
				// lookup.
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
						"pku.as.naming.ServerCtxFactory");
				String jndiName = name;
				if (name != null && !name.startsWith("java:")) {
					jndiName = "java:comp/env/" + name;
				}
				back = new InitialContext().lookup(jndiName);
			} catch (NamingException e) {
				e.printStackTrace();
			} finally {
				ENCManager.pop();
			}
			return back;
		}

	}

	/**
	 * Delegates to the container's transaction manager and keeps the Xid in TxAssociation in step
	 * with the thread's transaction.
	 */
	protected class UserTransactionImpl implements UserTransaction {
		public UserTransactionImpl() {
		}

		/**
		 * Create a new transaction and associate it with the current thread.
		 * 
		 * @exception NotSupportedException
		 *                Thrown if the thread is already associated with a
		 *                transaction and the Transaction Manager implementation
		 *                does not support nested transactions.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public void begin() throws NotSupportedException, SystemException {
			tm.begin();
			Transaction transaction = tm.getTransaction();
			// The Xid is read after begin(), so it belongs to the new transaction; if begin()
			// throws, the recorded Xid is left unchanged.
			TxAssociation.setXid(TxFactory
					.getXidByTransactionImpl(transaction));
		}

		/**
		 * Complete the transaction associated with the current thread. When this
		 * method completes, the thread becomes associated with no transaction.
		 * 
		 * @exception SecurityException
		 *                Thrown to indicate that the thread is not allowed to
		 *                commit the transaction.
		 * @exception IllegalStateException
		 *                Thrown if the current thread is not associated with a
		 *                transaction.
		 * @exception HeuristicMixedException
		 *                Thrown to indicate that a heuristic decision was made
		 *                and that some relevant updates have been committed
		 *                while others have been rolled back.
		 * @exception HeuristicRollbackException
		 *                Thrown to indicate that a heuristic decision was made
		 *                and that all relevant updates have been rolled back.
		 * @exception RollbackException
		 *                Thrown to indicate that the transaction has been
		 *                rolled back rather than committed.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public void commit() throws RollbackException,
				HeuristicMixedException, HeuristicRollbackException,
				SecurityException, IllegalStateException, SystemException {
			// The Xid is cleared only when commit returns normally; if commit throws, it stays
			// set.
			tm.commit();
			// set xid to null
			TxAssociation.setXid(null);

		}

		/**
		 * Rollback the transaction associated with the current thread. When
		 * this method completes, the thread becomes associated with no
		 * transaction.
		 * 
		 * @exception SecurityException
		 *                Thrown to indicate that the thread is not allowed to
		 *                roll-back the transaction.
		 * @exception IllegalStateException
		 *                Thrown if the current thread is not associated with a
		 *                transaction.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public void rollback() throws IllegalStateException, SecurityException,
				SystemException {
			// As with commit, the Xid is cleared only after rollback returns normally.
			tm.rollback();
			// set xid to null
			TxAssociation.setXid(null);

		}

		/**
		 * Modify the transaction associated with the current thread such that
		 * the only possible outcome of the transaction is to roll back the
		 * transaction.
		 * 
		 * @exception IllegalStateException
		 *                Thrown if the current thread is not associated with a
		 *                transaction.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public void setRollbackOnly() throws IllegalStateException,
				SystemException {
			tm.setRollbackOnly();
		}

		/**
		 * Obtain the status of the transaction associated with the current
		 * thread.
		 * 
		 * @return The transaction status. If no transaction is associated with
		 *         the current thread, this method returns the No Transaction
		 *         status.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public int getStatus() throws SystemException {
			return tm.getStatus();
		}

		/**
		 * Modify the timeout value that is associated with transactions started
		 * by the current thread with the begin method.
		 * 
		 * <p>
		 * If an application has not called this method, the transaction service
		 * uses some default value for the transaction timeout.
		 * 
		 * @param seconds
		 *            The value of the timeout in seconds. If the value is zero,
		 *            the transaction service restores the default value. If the
		 *            value is negative a SystemException is thrown.
		 * @exception SystemException
		 *                Thrown if the transaction manager encounters an
		 *                unexpected error condition.
		 */
		public void setTransactionTimeout(int seconds) throws SystemException {
			tm.setTransactionTimeout(seconds);
		}

	}

	/**
	 * Returns the same object as getMessageDrivenContext().
	 */
	public EJBContext getEJBContext() {
		return m_ejbContext;
	}

	public CommonContainer getContainer() {
		return this.container;
	}

	/**
	 * Initializes the bean instance interceptor with this context.
	 */
	public void initializeBeanInstanceInterceptor()
			throws InstantiationException, IllegalAccessException {
		// Runs on every fetch, including reused contexts. Failures are printed and swallowed, so
		// the declared exceptions never leave this method.
		try {
			// 初始化拦截器实例，负责生命周期调用和函数调用
			bii.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions from the lifecycle interceptors propagate to the caller.
	 */
	public final Object lifeCycleCall(InterceptorType type) throws Exception {
		InvocationContext ic = bii.getInvocationContext4LifeCycle(type);
		return ic.proceed();
	}

	/**
	 * 
	 * 绑定java:comp/env/EJBContext资源
	 * 
	 */
	private void bindEJBContext() {
		// Binds only when nothing is bound under "EJBContext". An existing binding, or one made
		// between the lookup and the bind, is kept.
		Context enc = container.getEnc();
		try {
			enc.lookup("EJBContext");
		} catch (NameNotFoundException e) {
			try {
				enc.bind("EJBContext", this.m_ejbContext);
			} catch (NameAlreadyBoundException ex) {

			} catch (NamingException ne) {
				ne.printStackTrace();
			}
		} catch (NamingException ne) {
			ne.printStackTrace();
		}
	}

	/**
	 * A message-driven instance has no object identity or instance transaction, so these members
	 * return null or false or do nothing.
	 */
	public Object getObjectId() {
		return null;
	}

	public void setObjectId(Object id) {
	}

	public Transaction getTransaction() {
		return null;
	}

	public void setTransaction(Transaction tx) {
	}

	public boolean isDirty() {
		return false;
	}
	public Object aroundInvokeCall(Method m, Object[] args) throws Exception {
		return null;
	}

	public void setBusinessInterface(Class clz) {
	}
}
