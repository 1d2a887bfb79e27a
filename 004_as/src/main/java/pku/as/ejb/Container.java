/*
 * Hosts one deployed enterprise bean: the constructor reads its deployment info, start builds the
 * server interceptor chain and the bean's naming context and then binds its remote and local names
 * in JNDI, and stop unbinds those names, shuts the chain down and clears the container's
 * references. Each client call enters through invoke, which switches the thread's context class
 * loader and pushes the naming context, then runs the chain, whose last link calls the subclass's
 * invokeHome or invokeBean. start and createBusinessObject use namingservice, proxyManager and
 * m_instanceManager without null checks, so their setters must run before these are called.
 */
package pku.as.ejb;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.management.NotificationBroadcasterSupport;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;
import javax.transaction.TransactionManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.application.Application;
import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonContainer;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.im.InstanceManager;
import pku.as.container.invocation.ContainerInvoker;
import pku.as.container.invocation.InitialContextHandle;
import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;
import pku.as.container.invocation.ServiceContext;
import pku.as.container.remoting.ClientProxyManager;
import pku.as.container.remoting.Servant;
import pku.as.invocation.ConfigFactory;
import pku.as.invocation.InvocationResponseImpl;
import pku.as.invocation.StandardEJBConfig;
import pku.as.invocation.handle.PropertiesICHandle;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.EjbTypes;
import pku.as.metadata.ResourceEnvRefMetaData;
import pku.as.metadata.ResourceRefMetaData;
import pku.as.metadata.SessionAware;
import pku.as.remoting.ClientContainerImpl;
import pku.as.services.naming.ENCManager;
import pku.as.services.naming.LookupAware;
import pku.as.services.naming.NamingServiceInterface;
import pku.as.services.security.SecurityManagerFactory;
import pku.as.utility.IDGenerator;

public abstract class Container extends NotificationBroadcasterSupport
		implements Servant, CommonContainer, ContainerInvoker, EJB3Support,
		InterceptorMgmt, ContainerMBean {

	protected BeanDeploymentInfo m_BDI;
	protected InstanceManager m_instanceManager;
	protected EJBMetaData m_ejbMetaData;
	protected String m_containerName;
	protected String m_ejbName;
	protected ClassLoader m_loader;
	protected EJBHome m_ejbHome;
	protected EJBLocalHome m_ejbLocalHome;
	protected List m_clientChain;
	protected List m_remoteChain;
	protected List m_serverChain;
	protected ClientProxyManager proxyManager;
	protected Interceptor interceptorEntry;
	protected ConfigFactory configFactory;

	private static Log log = LogFactory.getLog(Container.class);

	/**
	 * getStateString uses this as an index into STATE_STRINGS, so any value outside 0 to 3 makes
	 * it throw ArrayIndexOutOfBoundsException.
	 */
	private int m_state;

	/**
	 * Index order matters: 0 is Stopped and 3 is Started, matching the values m_state is read
	 * with.
	 */
	public static final String[] STATE_STRINGS = { "Stopped", "Stopping",
			"Starting", "Started" };

	/**
	 * The bean's enterprise naming context, built by createENContext during start and pushed on
	 * ENCManager for the length of each invoke and createBusinessObject call.
	 */
	private Context m_enc;

	protected NamingServiceInterface namingservice;

	protected SecurityManagerFactory securityManagerFactory;

	protected TransactionManager transactionMgr;

	protected pku.as.services.security.SecurityManager securityMgr;

	public SecurityManagerFactory getSecurityManagerFactory() {
		return securityManagerFactory;
	}

	public void setSecurityManagerFactory(
			SecurityManagerFactory securityManagerFactory) {
		this.securityManagerFactory = securityManagerFactory;
	}

	public void setNamingservice(NamingServiceInterface namingservice) {
		this.namingservice = namingservice;
	}

	public void setSecurityManager(pku.as.services.security.SecurityManager sm) {
		this.securityMgr = sm;
	}

	public void setTransactionManager(TransactionManager tm) {
		this.transactionMgr = tm;
	}

	/**
	 * Installs a StandardEJBConfig over the deployment info as the default config factory;
	 * setConfigurationFactory can replace it, and it is read when start builds the interceptor
	 * chain.
	 */
	public Container(Application app, BeanDeploymentInfo beanMetaData) {
		m_BDI = beanMetaData;
		m_ejbName = m_BDI.getEjbName();
		m_ejbMetaData = new BaseEJBMetaDataImpl(this);
		m_loader = m_BDI.getEJBClassLoader();
		setConfigurationFactory(new StandardEJBConfig(m_BDI));
	}

	public InstanceManager getInstanceManager() {
		return m_instanceManager;
	}

	public void setInstanceManager(InstanceManager im) {
		this.m_instanceManager = im;
	}

	public void setConfigurationFactory(ConfigFactory factory) {
		this.configFactory = factory;
	}

	public BeanDeploymentInfo getBDI() {
		return m_BDI;
	}

	public String getBeanName() {
		return m_BDI.getEjbName();
	}

	public int getState() {
		return m_state;
	}

	public Context getEnc() {
		return this.m_enc;
	}

	public String getStateString() {
		return STATE_STRINGS[m_state];
	}

	public EJBHome getEJBHome() {
		return m_ejbHome;
	}

	public EJBLocalHome getEJBLocalHome() {
		return m_ejbLocalHome;
	}

	public EJBMetaData getEJBMetaData() {
		return m_ejbMetaData;
	}

	public InitialContextHandle getICHandle() {
		// A new handle is created on each call; the raw home and bean handlers each embed one.
		return new PropertiesICHandle();
	}

	/*
	 * Get the EJBObject without an object ID.
	 */
	public EJBObject getRemoteObject() {
		// A null id asks the proxy manager for a proxy with no object id.
		return (EJBObject) this.getRemoteObject(null);
	}

	/*
	 * Get the EJBLocalObject without an object ID.
	 */
	public EJBLocalObject getLocalObject() {
		return (EJBLocalObject) this.getLocalObject(null);
	}

	protected Object getRemoteObject(Object id) {
		// Remote proxies are tied to getJndiName and local ones, below, to getLocalJndiName.
		return proxyManager.getRemoteProxy(id, m_BDI.getJndiName());
	}

	protected Object getLocalObject(Object id) {
		return proxyManager.getLocalProxy(id, m_BDI.getLocalJndiName());
	}

	/**
	 * Subclasses implement the actual home and bean dispatch; ContainerInvocationInterceptor calls
	 * these at the end of the chain and unwraps any InvocationTargetException they throw.
	 */
	protected abstract Object invokeHome(InvocationRequest request)
			throws Exception;

	protected abstract Object invokeBean(InvocationRequest request)
			throws Exception;

	/**
	 * Sets up the server interceptor chain and the enterprise naming context,
	 * then binds the bean's business objects or home proxies in JNDI for the
	 * clients to connect.
	 */
	public void start() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Starting " + m_ejbName + "...");

		try {
			// Bootstrap the interceptor chain
			setupInterceptorChain();
			// Bootstrap the naming context.
			createENContext();
		} catch (Exception e) {
			// A failure here happens before anything is bound in JNDI, and checked causes arrive
			// wrapped in this RuntimeException.
			throw new RuntimeException("While setting up Interceptor Chain:", e);
		}

		InitialContext ctx = new InitialContext();
		// Each EJB3 business interface is bound under an encoded name to a LookupAware, so every
		// lookup of that name creates a new business object rather than returning a shared one.
		for (String jndi : getBDI().getRemoteBeanJndiNames()) {
			if (log.isDebugEnabled())
				log.debug("Binding JNDI name: "
						+ encodeJndiName(getBDI().getEjbClassName(), jndi,
								"Remote"));

			ctx.bind(encodeJndiName(getBDI().getEjbClassName(), jndi,
					"Remote"), new LookupAware() {
				public Object lookupObject(String jndi) throws IOException {
					return createBusinessObject(true);
				}
			});
		}

		for (String jndi : getBDI().getLocalBeanJndiNames()) {
			if (log.isDebugEnabled())
				log.debug("Binding JNDI name: "
						+ encodeJndiName(getBDI().getEjbClassName(), jndi,
								"Local"));

			ctx.bind(encodeJndiName(getBDI().getEjbClassName(), jndi,
					"Local"), new LookupAware() {
				public Object lookupObject(String jndi) {
					return createBusinessObject(false);
				}
			});
		}

		String jndiName = getBDI().getJndiName();
		// A null or empty name skips the binding entirely.
		if (jndiName != null && jndiName.length() != 0) {
			if (log.isDebugEnabled())
				log.debug("Binding JNDI name: " + jndiName);

			// EJB3 beans get a lookup-time business object, but only when the bean is remote;
			// older beans get the home proxy, kept in m_ejbHome so getEJBHome can return it, and
			// rebind replaces any object already under that name.
			if (this.getVersion() == EJBVersion.V3_0) {
				if (m_BDI.isRemote()) {
					ctx.bind(jndiName, new LookupAware() {
						public Object lookupObject(String jndi) {
							return createBusinessObject(true);
						}
					});
				}
			}
			else {
				m_ejbHome = (EJBHome) proxyManager.getHomeProxy();
				ctx.rebind(getBDI().getJndiName(), m_ejbHome);
			}
		}
		
		String localJndiName = getBDI().getLocalJndiName();
		if (localJndiName != null && localJndiName.length() != 0) {
			// Same choice for the local name: an EJB3 local bean gets a LookupAware, older beans
			// get the local home proxy kept in m_ejbLocalHome.
			if (this.getVersion() == EJBVersion.V3_0) {
				if (log.isDebugEnabled())
					log.debug("Binding JNDI name: " + localJndiName);
				if (m_BDI.isLocal()) {
					ctx.bind(localJndiName, new LookupAware() {
						public Object lookupObject(String jndi) {
							return createBusinessObject(false);
						}
					});
				}
			}
			else {
				m_ejbLocalHome = (EJBLocalHome) proxyManager
						.getLocalHomeProxy();
				ctx.rebind(getBDI().getLocalJndiName(), m_ejbLocalHome);
			}
		}

		if (log.isDebugEnabled())
			log.debug("Started " + m_ejbName + ".");
	}

	/**
	 * Unbinds the container's JNDI names and shuts it down.
	 */
	public void stop() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Stopping " + m_ejbName + "...");

		InitialContext ctx = new InitialContext();
		if (getBDI().getJndiName() != null) {
			log.debug("Unbind JNDI:" + getBDI().getJndiName());
			ctx.unbind(getBDI().getJndiName());
		}
		if (getBDI().getLocalJndiName() != null) {
			log.debug("Unbind LocalJNDI:" + getBDI().getLocalJndiName());
			ctx.unbind(getBDI().getLocalJndiName());
		}

		// EJB3 beans.
		for (String jndi : getBDI().getRemoteBeanJndiNames()) {
			log.debug("Unbind JNDI:"
					+ encodeJndiName(getBDI().getEjbClassName(), jndi, "Remote"));
			ctx.unbind(encodeJndiName(getBDI().getEjbClassName(), jndi,
					"Remote"));
		}

		for (String jndi : getBDI().getLocalBeanJndiNames()) {
			log.debug("Unbind LocalJNDI:"
					+ encodeJndiName(getBDI().getEjbClassName(), jndi, "Local"));
			ctx.unbind(encodeJndiName(getBDI().getEjbClassName(), jndi,
					"Local"));
		}

		if (log.isDebugEnabled())
			log.debug("Stopped " + m_ejbName + ".");

		// The chain is shut down before destroy clears interceptorEntry; any failure in either is
		// wrapped in a RuntimeException.
		try {
			// uninstall all interceptors.
			shutdownInterceptorChain();

			this.destroy();

		} catch (Exception e) {
			throw new RuntimeException("Error while shutdown container:", e);
		}
	}

	private void destroy() {
		// After this getBDI returns null, so start and the interface getters cannot be used on a
		// stopped container.
		m_BDI = null;
		m_serverChain = null;
		m_remoteChain = null;
		m_clientChain = null;
		interceptorEntry = null;
		// The proxy manager is told to remove itself before the reference is dropped.
		proxyManager.remove();
		proxyManager = null;
		m_ejbMetaData = null;
		configFactory = null;
		m_loader = null;
	}

	public String getServantName() {
		return getBDI().getEjbName();
	}

	public ClassLoader getContextClassLoader() {
		return m_loader;
	}

	public Class[] getHomeInterfaces() {
		// Returns null when the bean has no home interface; otherwise the home interface is joined
		// by javax.ejb.Handle and HandleHelper, both loaded by name.
		try {
			// javax.ejb.Handle
			// pku.as.invocation.handle.HandleHelper
			return m_BDI.getHomeInterface() == null ? null
					: new Class[] { m_BDI.getHomeInterface(),
							Class.forName("javax.ejb.Handle"),
							Class
									.forName("pku.as.invocation.handle.HandleHelper") };
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("javax.ejb.Handle class not found", e);
		}
	}

	public Class[] getRemoteInterfaces() {
		// A multi-interface array from the deployment info takes priority; otherwise the single
		// interface is wrapped in a one-element array, or null is returned when there is none.
		if (m_BDI.getRemoteInterfaces() == null) {
			return m_BDI.getRemoteInterface() == null ? null
					: new Class[] { m_BDI.getRemoteInterface() };
		} else {
			return m_BDI.getRemoteInterfaces();
		}
	}

	public Class[] getLocalHomeInterfaces() {
		// Null when the bean has no local home interface.
		return m_BDI.getLocalHomeInterface() == null ? null : new Class[] { m_BDI
				.getLocalHomeInterface() };
	}

	public Class[] getLocalInterfaces() {
		// Same rule as getRemoteInterfaces: the array wins, then the single interface, then null.
		if (m_BDI.getLocalInterfaces() == null) {
			return m_BDI.getLocalInterface() == null ? null : new Class[] { m_BDI
					.getLocalInterface() };
		}

		else {
			return m_BDI.getLocalInterfaces();
		}
	}

	/**
	 * Lazily fetched from configFactory and cached in m_clientChain.
	 */
	public List getClientInterceptorChain() {
		List chain;
		if (this.m_clientChain != null) {
			chain = this.m_clientChain;
		} else {
			this.m_clientChain = chain = configFactory
					.getClientInterceptorChain();
		}

		return chain;
	}

	/**
	 * Cached in m_serverChain. setupInterceptorChain reads configFactory directly, not this
	 * cache.
	 */
	public List getServerInterceptorChain() {
		List chain;

		if (this.m_serverChain != null) {
			chain = this.m_serverChain;
		} else {
			this.m_serverChain = chain = configFactory
					.getServerInterceptorChain();
		}

		return chain;
	}

	public void registerProxyManager(ClientProxyManager proxy) {
		// Must be registered before start, since start, destroy and every proxy getter call
		// proxyManager directly.
		this.proxyManager = proxy;
	}

	/**
	 * The trigger for the client side system to process the 1st client request.
	 * 
	 * @return raw home handler.
	 */
	public ClientContainerImpl getRawHomeHandler() {
		// The home handler carries the metadata and the initial-context handle (EJB_HANDLE_ID). The
		// bean handler below carries only the handle.
		ServiceContext envContext = new ServiceContext();
		envContext.addContext(ServiceContext.EJB_METADATA_ID, getEJBMetaData());
		envContext.addContext(ServiceContext.EJB_HANDLE_ID,
				getICHandle());

		ClientContainerImpl cc = new ClientContainerImpl(envContext);
		cc.setJNDI(getBDI().getJndiName());
		return cc;
	}

	/**
	 * Unlike the home handler, this carries no metadata and no JNDI name.
	 */
	public ClientContainerImpl getRawBeanHandler() {
		ServiceContext envContext = new ServiceContext();
		envContext.addContext(ServiceContext.EJB_HANDLE_ID,
				getICHandle());
		return new ClientContainerImpl(envContext);
	}

	public InvocationResponse invoke(InvocationRequest request)
			throws Exception {
		// Set the context ClassLoader, so that the whole thread can access the
		// context.
		ClassLoader oldcl = Thread.currentThread().getContextClassLoader();
		// The bean's class loader becomes the thread's context loader so the interceptors and the
		// bean can load classes from the bean's archive.
		Thread.currentThread().setContextClassLoader(getContextClassLoader());
		ENCManager.push(m_enc);
		InvocationResponse response = null;

		try {
			try {
				// Any Throwable from the chain, including an Error, is returned inside the
				// response instead of being thrown, so callers must check the response for an
				// exception.
				response = (InvocationResponse) interceptorEntry
						.intercept(request);
			} catch (Throwable t) {
				response = new InvocationResponseImpl();
				response.setException(t);
			}
			return response;
		} finally {
			// Cleanup runs in reverse order of setup, whether the chain returned or threw.
			ENCManager.pop();
			Thread.currentThread().setContextClassLoader(oldcl);
		}
	}

	/**
	 * Real method invoker.
	 */
	class ContainerInvocationInterceptor extends ContainerAwareInterceptor {
		private static final long serialVersionUID = -5695851135604975979L;

		public String getName() {
			return "Method Invocation in Container";
		}

		public Object intercept(InvocationRequest request) throws Exception {
			InvocationResponse response = new InvocationResponseImpl();

			// Requests of BEAN_TYPE go to invokeBean; every other type is treated as a home call.
			if (request.getType() == InvocationRequest.BEAN_TYPE) {
				response.setResult(invokeBean(request));
			} else {
				response.setResult(invokeHome(request));
			}

			return response;
		}

		protected Object invokeHome(InvocationRequest request) throws Exception {
			// Reflection failures are wrapped in EJBException; for InvocationTargetException the
			// bean's own exception is rethrown as it is, so the caller sees what the bean method
			// threw.
			try {
				return Container.this.invokeHome(request);
			} catch (IllegalArgumentException ex) {
				throw new EJBException(ex);
			} catch (IllegalAccessException ex) {
				throw new EJBException(ex);
			} catch (InvocationTargetException e) {
				Throwable ex = e.getTargetException();
				// Unwrap and rethrow the target exception.
				if (ex instanceof EJBException) {
					throw (EJBException) ex;
				} else if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else if (ex instanceof Exception) {
					throw (Exception) ex;
				}
				throw (Error) ex;
			}
		}

		protected Object invokeBean(InvocationRequest request) throws Exception {
			try {
				// Unwrapping follows the same rules as invokeHome.
				return Container.this.invokeBean(request);
			} catch (IllegalArgumentException ex) {
				throw new EJBException(ex);
			} catch (IllegalAccessException ex) {
				throw new EJBException(ex);
			} catch (InvocationTargetException e) {
				Throwable ex = e.getTargetException();

				// Unwrap and rethrow the target exception.
				if (ex instanceof EJBException) {
					throw (EJBException) ex;
				} else if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				} else if (ex instanceof Exception) {
					throw (Exception) ex;
				}

				throw (Error) ex;
			}
		}

		/**
		 * setupInterceptorChain never calls init on this link, though shutdownInterceptorChain
		 * does call shutdown on it; both do nothing here.
		 */
		public void init() {
		}

		public void shutdown() {
		}
	}

	// EJB3 support
	public Object invokeBeanMethod(CommonEJBContext bec, Method beanMethod,
			Object[] args) throws Exception {
		// Delegates to the bean context, which runs the around-invoke handling before the bean
		// method.
		return bec.aroundInvokeCall(beanMethod, args);
	}

	public EJBVersion getVersion() {
		return getBDI().getVersion();
	}

	public Object getBusinessObject(boolean isRemote, Object id) {
		return isRemote ? getRemoteObject(id) : getLocalObject(id);
	}

	/**
	 * m_enc is pushed and the bean's class loader made the context class loader, so that creating
	 * or fetching the instance can resolve names from the bean's naming context and load the
	 * classes of what they are bound to.
	 */
	public Object createBusinessObject(boolean isRemote) {
		ClassLoader oldcl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getContextClassLoader());
		ENCManager.push(m_enc);

		try {
			// The null argument fetches an instance without naming an object id.
			CommonEJBContext bec = m_instanceManager.fetch(null);

			// For stateful beans, every call gets a fresh object id and the instance is moved to ready.
			// Other types keep whatever id the fetched instance already has, which may be null.
			if (getBDI().getEjbType() == EjbTypes.STATEFUL) {
				bec.setObjectId(IDGenerator.newObjectId());
				m_instanceManager.toReady(bec);
			}

			Object id = bec.getObjectId();

			// The proxy is bound to the instance's id, so for a stateful bean the client keeps
			// talking to that same instance.
			return isRemote ? getRemoteObject(id) : getLocalObject(id);
		} finally {
			ENCManager.pop();
			Thread.currentThread().setContextClassLoader(oldcl);
		}
	}

	/**
	 * Create enterprise naming context.
	 * 
	 * @throws NamingException
	 */
	private void createENContext() throws NamingException {
		try {
			// Everything below is bound into this fresh context, and it replaces any context from
			// an earlier start.
			m_enc = namingservice.createEnerpriseNamingContext();

			// UserTransaction
			if (m_BDI.getEjbType() == EjbTypes.STATEFUL
					|| m_BDI.getEjbType() == EjbTypes.STATELESS) {
				// Only session beans are cast to SessionAware. UserTransaction is linked only for
				// bean-managed transactions.
				if (((SessionAware) m_BDI).isBeanManagedTx()) {
					// The LinkRef is resolved only when the bean looks the name up, so it points
					// to the server's transaction context, not to a copied object.
					m_enc.bind("UserTransaction", new LinkRef(
							"java:transaction/UserTransaction"));
				}

			}

			// A single thread-local object is bound, so each call resolves EJBContext to the
			// context of its own thread.
			m_enc.bind("EJBContext", ThreadLocalEJBContext.getInstance());

			// Not bound for stateful beans. It is resolved at lookup time from the EJBContext of the
			// current thread.
			if (m_BDI.getEjbType() != EjbTypes.STATEFUL) {
				m_enc.bind("TimerService", new LookupAware() {
					public Object lookupObject(String jndi) throws Exception {
						return ((EJBContext) ThreadLocalEJBContext
								.getInstance().lookupObject(null))
								.getTimerService();
					}
				});
			}

			// Persistence Units.
			Map<String, EntityManagerFactory> persitenceUnits = m_BDI
					.getPersistenceUnitMap();
			// Persistence units go in the root of the context, not under env; a null map is
			// skipped.
			if (persitenceUnits != null) {
				for (String unitName : persitenceUnits.keySet()) {
					this.m_enc.bind(unitName, persitenceUnits.get(unitName));
				}
			}

			// All remaining references are bound below this env subcontext.
			Context envCtx = m_enc.createSubcontext("env");

			/**
			 * EJBReference in another bean.
			 */
			Map ejbRefs = m_BDI.getEjbRefMapping();
			// Each map entry links a reference name to a JNDI name as a string; these maps, unlike
			// the persistence maps, are not checked for null.
			for (Object refName : ejbRefs.keySet()) {
				String jndiName = (String) ejbRefs.get(refName);
				ENCManager.bind(envCtx, (String) refName, new LinkRef(jndiName));
			}

			Map localEjbRefs = m_BDI.getEjbLocalRefMapping();
			for (Object localRefName : localEjbRefs.keySet()) {
				String jndiName = (String) localEjbRefs.get(localRefName);
				ENCManager.bind(envCtx, (String) localRefName, new LinkRef(
						jndiName));
			}

			/**
			 * Environments.
			 */

			Map environments = m_BDI.getEnvironmentMapping();
			for (Object envName : environments.keySet()) {
				Object envObj = environments.get(envName);
				ENCManager
						.bind(envCtx, (String) envName, envObj);
			}

			/**
			 * Mapping for Resource Enviroment references.
			 */

			Map resEnvRefs = m_BDI.getResEnvRefMapping();
			for (Object resEnvRefName : resEnvRefs.keySet()) {
				Object resEnvRef = resEnvRefs.get(resEnvRefName);
				String jndiName = ((ResourceEnvRefMetaData) resEnvRef)
						.getResourceEnvName();
				ENCManager.bind(envCtx, (String) resEnvRefName, new LinkRef(
						jndiName));
			}

			/**
			 * Mapping for Resource References.
			 */

			Map resRefs = m_BDI.getResRefMapping();
			for (Object resRefName : resRefs.keySet()) {
				Object resRef = resRefs.get(resRefName);
				String jndiName = ((ResourceRefMetaData) resRef)
						.getResourceName();

				if (((ResourceRefMetaData) resRef).getType() != null) {
					// A resource ref whose type is exactly java.net.URL is bound as a URL object
					// built from its resource name; a malformed URL prints a stack trace and
					// leaves that name unbound.
					if (((ResourceRefMetaData) resRef).getType().equals(
							java.net.URL.class.getName())) {
						try {
							ENCManager
							.bind(envCtx, (String) resRefName, new URL(jndiName));
							continue;
						} catch (MalformedURLException e) {
							e.printStackTrace();
							continue;
						}
					}
				}
				// Every other resource ref becomes a LinkRef, resolved at lookup time.
				ENCManager.bind(envCtx, (String) resRefName, new LinkRef(jndiName));
			}

			Map<String, Object> resources = m_BDI.getResourseMapping();
			if (resources != null) {
				for (String resName : resources.keySet()) {
					Object res = resources.get(resName);
					ENCManager.bind(envCtx, resName, res);
				}
			}

			Map<String, Object> persistenceUnitRefs = m_BDI
					.getPersistenceUnitMapping();
			if (persistenceUnitRefs != null) {
				for (String puRefName : persistenceUnitRefs.keySet()) {
					Object puRef = persistenceUnitRefs.get(puRefName);
					ENCManager.bind(envCtx, puRefName, puRef);
				}
			}

			Map<String, Object> persistenceContextRefs = m_BDI
					.getPersistenceContextMapping();
			if (persistenceContextRefs != null) {
				for (String pcRefName : persistenceContextRefs.keySet()) {
					Object pcRef = persistenceContextRefs.get(pcRefName);
					ENCManager.bind(envCtx, pcRefName, pcRef);
				}
			}
		} catch (Throwable t) {
			// Rethrows the original throwable unwrapped, so a NamingException reaches start as it
			// is, where it is wrapped.
			rethrow(t);
		}
	}

	/**
	 * Encode a JNDI name in the following format:
	 * 
	 * bean-class_interface@type
	 * 
	 * @param beanClassName
	 * @param itfName
	 * @param type
	 * @return
	 */
	private String encodeJndiName(String beanClassName, String itfName,
			String type) {
		// For example, bean class com/x/Bean, interface com/x/Foo and type Remote encode to
		// com.x.Bean_com.x.Foo@Remote.
		return beanClassName.replace("/", ".") + "_"
				+ itfName.replace("/", ".") + "@" + type;
	}

	private final Interceptor createContainerInterceptor() {
		return new ContainerInvocationInterceptor();
	}

	private final void setupInterceptorChain() throws Exception {
		Interceptor last = createContainerInterceptor();
		// Each entry is a class name; the class must have a no-argument constructor and be a
		// ContainerAwareInterceptor.
		List list = configFactory.getServerInterceptorChain();

		// Built from the end, so the first configured interceptor becomes the
		// entry of the chain.
		for (int i = list.size() - 1; i >= 0; --i) {
			Class clz = Class.forName((String) list.get(i));
			ContainerAwareInterceptor preItcp = (ContainerAwareInterceptor) clz
					.newInstance();
			// The container is set before init so init can already use it.
			preItcp.setContainer(this);
			preItcp.init();
			preItcp.setNext(last);
			last = preItcp;
		}

		interceptorEntry = last;
	}

	private final void shutdownInterceptorChain() throws Exception {
		// Walks from the entry through getNext, shutting each link down, and leaves
		// interceptorEntry null at the end.
		while (interceptorEntry != null) {
			ContainerAwareInterceptor cEntry = (ContainerAwareInterceptor) interceptorEntry;
			cEntry.shutdown();
			interceptorEntry = interceptorEntry.getNext();
		}
	}

	/**
	 * Default implementation does nothing and returns null.
	 */
	protected Object create(InvocationRequest request) throws Exception {
		// Subclasses override this; when wrapped by ContainerManagementInterceptor, a call still
		// sends an ejb.created notification first.
		return null;
	}

	/**
	 * Default implementation does nothing and returns null.
	 */
	protected Object remove(InvocationRequest request) throws Exception {
		// Subclasses override this; the management wrapper sends ejb.removed before calling it.
		return null;
	}

	/**
	 * T is inferred as RuntimeException at the call site, so checked throwables pass through
	 * without being declared; the return type only lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
