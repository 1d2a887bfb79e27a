/*
 * Hosts a message-driven bean. The constructor fixes the interceptor descriptions, init builds the
 * naming context and the interceptor chain and creates the JMS listener, start registers that
 * listener, and stop shuts the instance manager down and then unregisters the listener. Each
 * message, or each timer firing through the response-returning invoke, runs on a pooled bean
 * instance. It passes through the container interceptors and then the bean's around-invoke
 * interceptors, with the bean's naming context and class loader installed for the call. init has
 * to run before start, because start only registers a listener that init created.
 */
package pku.as.ejb.message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBMetaData;
import javax.interceptor.InvocationContext;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;
import javax.transaction.TransactionManager;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.aop.api.BeanTypeInterceptor;
import pku.as.aop.api.MethodClassBind;
import pku.as.application.Application;
import pku.as.container.im.InstanceManager;
import pku.as.container.invocation.InitialContextHandle;
import pku.as.container.invocation.InvocationResponse;
import pku.as.ejb.Container;
import pku.as.ejb.InvocationContextImpl;
import pku.as.ejb.message.interceptors.Interceptor;
import pku.as.ejb.message.register.JMSListenerRegisterer;
import pku.as.invocation.InvocationResponseImpl;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.InterceptorMetaData;
import pku.as.metadata.MessageDrivenAware;
import pku.as.metadata.ResourceEnvRefMetaData;
import pku.as.metadata.ResourceRefMetaData;
import pku.as.services.naming.ENCManager;
import pku.as.services.naming.LookupAware;

public class MessageDrivenContainer extends Container implements
		MessageDrivenContainerMBean {

	/**
	 * These class names are loaded reflectively in init. Each class must implement Interceptor and
	 * have an accessible no-argument constructor.
	 */
	private final static String MESSAGE_SECURITY_INTERCEPTOR = "pku.as.ejb.message.interceptors.SecurityInterceptor";

	private final static String MESSAGE_BMT_INTERCEPTOR = "pku.as.ejb.message.interceptors.BMTInterceptor";

	private final static String MESSAGE_CMT_INTERCEPTOR = "pku.as.ejb.message.interceptors.CMTInterceptor";
	
	private final static String MESSAGE_TIMEOUTINTERCEPTOR = "pku.as.ejb.message.interceptors.TimeoutInterceptor";
	
	private Log logger;

	/**
	 * These classes are appended after the security and transaction interceptors, in array order.
	 */
	private String[] optionalInterceptorNameList = { MESSAGE_TIMEOUTINTERCEPTOR };

	// Bean deployment Info
	private BeanDeploymentInfo beanInfor;

	private Application application;

	private MessageDrivenInstanceManager instanceMgr;

	private JMSListenerRegisterer listenerRegister;

	private ContainerMessageListener listener;

	private List<InterceptorMetaData> interceptorsNames;

	private List<Interceptor> containerInterceptors;

	/**
	 * Built by buildContainerInterptorList as parallel lists: entry i is the intercept method of
	 * the interceptor object at index i. invoke copies both lists before adding anything.
	 */
	private List<Method> containerInterceptorMethodList;

	private List<Object> containerInterceptorInstanceList;

	private Context m_enc;

	public MessageDrivenContainer(Application app, BeanDeploymentInfo beanMetaData)
			throws MessageDrivenContainerException {
		super(app, beanMetaData);

		application = app;
		beanInfor = beanMetaData;

		logger = LogFactory.getLog("MessageDrivenContainer " + app.getAppName()
				+ " " + beanInfor.getEjbName());

		containerInterceptors = new ArrayList<Interceptor>(4);
	
		// The list returned by the deployment info is emptied and refilled. Whatever interceptors
		// it held are replaced by a fixed chain: security first, then the BMT or CMT transaction
		// interceptor, then the optional ones.
		interceptorsNames = beanInfor.getInterceptors();
		/**
		 * Add MDB intereptor: Security Tx
		 */
		interceptorsNames.clear();
		InterceptorMetaData interceptorMetaData;

		// Add security interceptor
		interceptorMetaData = new InterceptorMetaData();
		interceptorMetaData.setClassPath(MESSAGE_SECURITY_INTERCEPTOR);
		interceptorMetaData.setDescription("MessageDriven security interceptor");
		interceptorsNames.add(interceptorMetaData);

		// Add transaction interceptor
		interceptorMetaData = new InterceptorMetaData();
		// Bean-managed transactions get the BMT class; every other bean gets the CMT class.
		if (((MessageDrivenAware) beanInfor).isBeanManagedTx()) {
			interceptorMetaData.setClassPath(MESSAGE_BMT_INTERCEPTOR);
			interceptorMetaData
					.setDescription("MessageDriven BMT transactioninterceptor");
		} else {
			interceptorMetaData.setClassPath(MESSAGE_CMT_INTERCEPTOR);
			interceptorMetaData
					.setDescription("MessageDriven CMT transaction interceptor");
		}
		interceptorsNames.add(interceptorMetaData);

		logger.debug("Prepare to add optional interceptors");
		
		for (String s : optionalInterceptorNameList) {
			interceptorMetaData = new InterceptorMetaData();
			interceptorMetaData.setClassPath(s);
			interceptorMetaData
					.setDescription("Optional interceptor!");
			interceptorsNames.add(interceptorMetaData);
		}
 		
		instanceMgr = new MessageDrivenInstanceManager(this);
	}

	/**
	 * The steps run in this order: build the naming context, load, instantiate and init each
	 * interceptor in list order, derive the method and instance lists, then let myInit create the
	 * listener. An Exception is wrapped together with its cause, but an Error is wrapped with only
	 * its message.
	 */
	public void init() throws MessageDrivenContainerException {
		try {
			createENContext();
			Iterator iter = interceptorsNames.iterator();
			while (iter.hasNext()) {
				String className = ((InterceptorMetaData) iter.next())
						.getClassPath();

				// Class.forName with one argument resolves through the loader of this container
				// class, not the bean's class loader.
				Class clz = Class.forName(className);
				Interceptor itcpt = (Interceptor) clz.newInstance();
				itcpt.init(this);

				containerInterceptors.add(itcpt);
			}
			buildContainerInterptorList(containerInterceptors);
			myInit();
		}  catch (Exception ex) {
			throw new MessageDrivenContainerException(ex);
		} catch (Error er) {
			throw new MessageDrivenContainerException(er.getMessage());
		}
	}

	public void post_init() throws MessageDrivenContainerException {
	}

	public byte getTransactionAttr() {
		return ((MessageDrivenAware) beanInfor)
				.getOnMessageTransactionAttri();
	}

	/**
	 * Runs one message or timer callback on a pooled bean with the bean's naming context and class
	 * loader installed. Both are restored in finally. An exception that comes through the
	 * interceptors (the transaction interceptor lets through those whose transaction rolled back)
	 * is thrown on as an EJBException, so the listener's session rolls the message back.
	 */
	public void invoke(InvocationRequest request) {
		// The naming context is pushed before the try and popped in its finally. The thread's
		// class loader is switched to the bean's loader for the call and restored afterwards.
		ENCManager.push(m_enc);
		ClassLoader oldClassLoader = Thread.currentThread()
				.getContextClassLoader();

		Thread.currentThread().setContextClassLoader(
				this.getBDI().getEJBClassLoader());

		MessageDrivenInstanceContext ctx = null;

		try {
			/**
			 * Fetch a MessageBean from instance manager
			 */
			ctx = instanceMgr.fetch();
			Object bean = ctx.getBean();

			// Fetch the method
			String methodName = request.getTargetMethodName();
			Method method;

			// The method is chosen by name. A null name or onMessage gives onMessage(Message), and
			// ejbTimeout or the bean's timeout method name takes a javax.ejb.Timer. Any other name
			// is looked up by the runtime class of the argument, or with no parameters when the
			// argument is null. For example, a String argument needs a method declared with
			// exactly a String parameter, because getMethod does not match supertypes; a miss ends
			// up as an EJBException.
			if (methodName == null || methodName.equals("onMessage")) {
				method = bean.getClass().getMethod("onMessage",
						Message.class);
			} else if (methodName.equals("ejbTimeout") || methodName.equals(getBDI().getTimeoutMethod().getName())) {
				method = bean.getClass().getMethod(methodName,
						javax.ejb.Timer.class);
				
			} else {
				if (request.getTargetMethodParameter() != null) {
					method = bean.getClass().getMethod(methodName,
							request.getTargetMethodParameter().getClass());
				} else {
					method = bean.getClass().getMethod(methodName);
				}
			}

			// Copies are taken so that the around-invoke entries appended below do not pile up in
			// the container's shared lists across calls or threads.
			List<Method> methods = ((List<Method>) ((ArrayList) containerInterceptorMethodList)
					.clone());

			List<Object> instances = ((List<Object>) ((ArrayList) containerInterceptorInstanceList)
					.clone());

			BeanTypeInterceptor bti = getBDI().getBti();
			List<MethodClassBind> arounds = bti
					.getMethodClassBindList4BeanAround(method);
			for (MethodClassBind metBind : arounds) {
				methods.add(metBind.getMethodPart());
				// A new instance of each around-invoke interceptor class is created for every
				// call, so its instance fields do not carry over between messages. These
				// interceptors come after all the container interceptors.
				instances.add(metBind.getClassPart().newInstance());
			}

			// Create InvocationContext
			Map<String, Object> data = new HashMap<String, Object>();
			try {

				// The bean's EJBContext is made current for this thread so that the EJBContext and
				// TimerService naming entries resolve to it. The inner finally pops it before the
				// outer finally pools the instance.
				ThreadLocalEJBContext.push(ctx.getEJBContext());
				InvocationContext invoCtx = new InvocationContextImpl(ctx, bean,
						data, new Object[] { request
								.getTargetMethodParameter() }, method,
						instances, methods);
				// Following the InvocationContext contract, proceed walks the method lists in
				// order and ends at the chosen bean method.
				invoCtx.proceed();

			} finally {
				ThreadLocalEJBContext.pop();
			}

		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new EJBException(ex);
		} finally {
			// The instance goes back to the pool whether the call succeeded or failed, as long as
			// fetch returned one.
			if (ctx != null)
				getInstanceMgr().toPool(ctx);
			Thread.currentThread().setContextClassLoader(oldClassLoader);
			ENCManager.pop();
		}
	}

	/**
	 * A timer of the bean fires through this entry point (MyTimerTask): its timeout method runs as
	 * invoke above runs a message, with the timer as its argument. A failure comes back in the
	 * response.
	 */
	@Override
	public InvocationResponse invoke(pku.as.container.invocation.InvocationRequest request) throws Exception {
		InvocationResponse response = new InvocationResponseImpl();
		try {
			// Only the method name and the first argument are passed on. The inner invoke throws
			// only runtime exceptions, so every exception, including one caused by an empty
			// argument array, ends up in the response instead of being thrown.
			invoke(new InvocationRequest(request.getMethod().getName(), request.getArguments()[0]));
		} catch (RuntimeException e) {
			response.setException(e);
		}
		return response;
	}

	/**
	 * Nothing is registered here. The registerer is built from the deployment info and the
	 * application's class loader, and start uses it later.
	 */
	public void myInit() throws MessageDrivenContainerException {
		listener = new ContainerMessageListener(this);

		listenerRegister = new JMSListenerRegisterer(beanInfor, application
				.getClassLoader(), listener);

	}

	private void myStart() throws MessageDrivenContainerException {
		// If init has not run, listenerRegister is null and start registers nothing, without
		// reporting an error.
		if (listenerRegister != null) {
			try {
				listenerRegister.register();
			} catch (Exception e) {
				throw new MessageDrivenContainerException(
						"AS Config For Message Failure!", e);
			}
		}
	}

	public TransactionManager getTransactionManager() {
		return this.transactionMgr;
	}

	public Class getBeanClass() {
		return beanInfor.getBeanClass();
	}

	public pku.as.services.security.SecurityManager getSecurityManager() {
		return securityMgr;
	}

	public BeanDeploymentInfo getBDI() {
		return this.m_BDI;
	}

	public void start() throws MessageDrivenContainerException {
		logger.info("Starting");
		myStart();
		logger.info("Started");
	}

	/**
	 * The instance manager is shut down before the listener is unregistered, so an unregister
	 * failure is thrown after the shutdown has already happened.
	 */
	public void stop() throws MessageDrivenContainerException {
		logger.info("Stopping");
		instanceMgr.shutdown();
		myStop();
		logger.info("Stopped");
	}

	protected void myStop() throws MessageDrivenContainerException {
		if (listenerRegister != null) {
			try {
				listenerRegister.unregister();
			} catch (Exception e) {
				throw new MessageDrivenContainerException(
						"AS Config For Message Failure!", e);
			}
		}
	}

	public MessageDrivenInstanceManager getInstanceMgr() {
		return instanceMgr;
	}

	public String getBeanName() {
		return beanInfor.getEjbName();
	}

	public int getState() {
		return 0;
	}

	public String getStateString() {
		return null;
	}

	public Context getEnc() {
		return m_enc;
	}

	public void setEnc(Context enc) {
		this.m_enc = enc;
	}

	/**
	 * Builds the bean's own naming context. At the root it binds UserTransaction (a link, only for
	 * bean-managed transactions), EJBContext, TimerService and each persistence unit under its
	 * unit name. Every other entry goes under the env subcontext.
	 */
	@SneakyThrows
	private void createENContext() throws NamingException {
		
		this.m_enc = namingservice.createEnerpriseNamingContext();
		
		if (((MessageDrivenAware) this.beanInfor).isBeanManagedTx()){
			this.m_enc.bind("UserTransaction",
					new javax.naming.LinkRef("java:transaction/UserTransaction"));
		}
		
		// What is bound is the shared thread-local holder, not one particular context. The
		// TimerService entry below asks this holder for the current EJBContext.
		this.m_enc.bind("EJBContext", ThreadLocalEJBContext.getInstance());

		// Resolved at lookup time: each lookup returns the timer service of the EJBContext that
		// invoke has pushed on the calling thread.
		this.m_enc.bind("TimerService", new LookupAware() {

			public Object lookupObject(String jndi) throws Exception {
				return ((EJBContext) ThreadLocalEJBContext.getInstance().lookupObject(null)).getTimerService();
			}
		});
		
		/**
		 * To bind the persistence units
		 */
		Map<String, EntityManagerFactory> persitenceUnits = this.beanInfor.getPersistenceUnitMap();
		if (persitenceUnits != null) {
			for (String unitName : persitenceUnits.keySet()) {

				this.m_enc.bind(unitName, persitenceUnits.get(unitName));

			}
		}

		// Under env, EJB references and resource references are bound as LinkRef to their global
		// JNDI names, so each target is resolved when it is looked up. Environment entries,
		// resources, persistence unit refs and persistence context refs are bound as the objects
		// themselves.
		Context envCtx = this.m_enc.createSubcontext("env");
		/**
		 * To bind the ejbRef
		 */
		Map ejbRefs = this.beanInfor.getEjbRefMapping();
		// The ref, local ref, environment, resource env ref and resource ref maps are iterated
		// without a null check, so the deployment info must supply them, even if empty.
		for (Object refName : ejbRefs.keySet()) {
			String jndiName = (String) ejbRefs.get(refName);
			ENCManager.bind(envCtx, (String) refName,
					new javax.naming.LinkRef(jndiName));
		}

		/**
		 * To bind the ejbLocalRef
		 * 
		 */
		Map localEjbRefs = this.beanInfor.getEjbLocalRefMapping();
		for (Object localRefName : localEjbRefs.keySet()) {
			String jndiName = (String) localEjbRefs.get(localRefName);
			ENCManager.bind(envCtx, (String) localRefName,
					new javax.naming.LinkRef(jndiName));
		}

		/**
		 * To bind the environment, only need to bind value()
		 */

		Map environments = this.beanInfor.getEnvironmentMapping();
		for (Object envName : environments.keySet()) {
			Object envObj = environments.get(envName);

			ENCManager.bind(envCtx, (String) envName, envObj);

		}

		/**
		 * To bind the resource env ref
		 */
		Map resEnvRefs = this.beanInfor.getResEnvRefMapping();

		for (Object resEnvRefName : resEnvRefs.keySet()) {
			Object resEnvRef = resEnvRefs.get(resEnvRefName);
			// Each value must be a ResourceEnvRefMetaData, and its resource env name becomes the
			// link target.
			String jndiName = ((ResourceEnvRefMetaData) resEnvRef)
					.getResourceEnvName();
			
			ENCManager.bind(envCtx, (String) resEnvRefName,
					new javax.naming.LinkRef(jndiName));

		}

		/**
		 * To bind the resource ref, the same as resource env ref
		 */
		Map resRefs = this.beanInfor.getResRefMapping();

		for (Object resRefName : resRefs.keySet()) {
			Object resRef = resRefs.get(resRefName);
			
			// Each value must be a ResourceRefMetaData, and its resource name becomes the link
			// target.
			String jndiName = ((ResourceRefMetaData) resRef).getResourceName();
			ENCManager.bind(envCtx, (String) resRefName,
					new javax.naming.LinkRef(jndiName));
		}

		/**
		 * To bind the resource
		 */
		Map<String, Object> resources = this.beanInfor.getResourseMapping();
		
		if (resources != null) {
			for (String resName : resources.keySet()) {
				Object res = resources.get(resName);

				ENCManager.bind(envCtx, resName, res);
			}
		}
		// Persistence unit refs
		Map<String, Object> persistenceUnitRefs = this.beanInfor
				.getPersistenceUnitMapping();
		if (persistenceUnitRefs != null) {
			for (String puRefName : persistenceUnitRefs.keySet()) {
				Object puRef = persistenceUnitRefs.get(puRefName);
				ENCManager.bind(envCtx, puRefName, puRef);
			}
		}
		// Persistence context refs
		Map<String, Object> persistenceContextRefs = this.beanInfor
				.getPersistenceContextMapping();
		if (persistenceContextRefs != null) {
			for (String pcRefName : persistenceContextRefs.keySet()) {
				Object pcRef = persistenceContextRefs.get(pcRefName);
				ENCManager.bind(envCtx, pcRefName, pcRef);
			}
		}
	}

	/**
	 * getMethod throws NoSuchMethodException when an interceptor has no public
	 * intercept(InvocationContext), and init turns that into a MessageDrivenContainerException.
	 * The two lists stay index-aligned in chain order.
	 */
	private void buildContainerInterptorList(List<Interceptor> iList)
			throws NoSuchMethodException {
		containerInterceptorMethodList = new ArrayList<Method>();
		containerInterceptorInstanceList = new ArrayList<Object>();
		for (Interceptor inter : iList) {

			Method me = inter.getClass().getMethod("intercept",
					InvocationContext.class);
			if (me != null) {
				containerInterceptorInstanceList.add(inter);
				containerInterceptorMethodList.add(me);
			}
		}
	}

	@Override
	protected Object invokeBean(pku.as.container.invocation.InvocationRequest request) throws Exception {
		return null;
	}

	@Override
	protected Object invokeHome(pku.as.container.invocation.InvocationRequest request) throws Exception {
		return null;
	}

	public EJBMetaData getEJBMetaData() {
		return null;
	}

	public InitialContextHandle getICHandle() {
		return null;
	}

	public InstanceManager getInstanceManager() {
		return null;
	}

	public void setInstanceManager(InstanceManager im) {
	}

}
