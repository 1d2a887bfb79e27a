/*
 * Holds the data of one container call: target id, arguments, two per-request context maps, the
 * reflective Method, servant name, flags for local or remote and home or bean, and the JNDI name
 * and naming-context handle. The method, invoker, instance and upper fields are transient, so they
 * are lost when the request is serialized. MarshalledInvocationRequest copies the other fields and
 * overrides isIntraVM. A new request describes a remote home call.
 */
package pku.as.invocation;

import java.io.Serializable;
import java.lang.reflect.Method;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InitialContextHandle;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.container.remoting.Invoker;
import pku.as.container.remoting.Servant;

/**
 * One call as the client container fills it. The method, the invoker, the target instance and the
 * upper servant stay in this JVM; MarshalledInvocationRequest carries the method as a hash.
 */
public class InvocationRequestImpl implements InvocationRequest, Serializable {

	private static final long serialVersionUID = -6425011562284339472L;

	protected Object id;

	protected Object[] arguments;

	/**
	 * Each request gets its own empty contexts, so addEnvContext and addServiceContext work
	 * without calling a setter first.
	 */
	protected ServiceContext envContext = new ServiceContext();

	protected ServiceContext serviceContext = new ServiceContext();

	/**
	 * A Method cannot be serialized, so after deserialization this is null and the server must
	 * find the method again some other way.
	 */
	protected transient Method method;

	protected String servantName;

	protected transient Invoker invoker;

	protected transient CommonEJBContext instance;

	protected transient Servant upper;

	/**
	 * HOME_TYPE matches the defaults isHome = true and isRemote = true below; setIsHome keeps type
	 * and isHome in step.
	 */
	protected byte type = HOME_TYPE;

	protected boolean isRemote = true;

	protected boolean isHome = true;

	protected String jndi;

	protected InitialContextHandle icHandle;

	public InvocationRequestImpl() {
	}

	/**
	 * A local call on a bean object (not through a home).
	 */
	public InvocationRequestImpl(Object id, Method method, Object[] arguments) {
		this.id = id;
		this.method = method;
		this.arguments = arguments;
		// With both flags false, setIsHome also sets type to BEAN_TYPE, so this constructor
		// describes a local call on a bean.
		setIsRemote(false);
		setIsHome(false);
	}

	public void setId(Object identifier) {
		id = identifier;
	}

	public Object getId() {
		return id;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public void setEnvConext(ServiceContext context) {
		envContext = context;
	}

	public void addEnvContext(int id, Object data) {
		envContext.addContext(id, data);
	}

	public Object getEnvContext(int id) {
		// Returns null instead of failing when setEnvConext has replaced the context with null;
		// getServiceContext does the same.
		return envContext == null ? null : envContext.getContext(id);
	}

	public ServiceContext getServiceContexts() {
		return serviceContext;
	}

	public void setServiceContext(ServiceContext context) {
		serviceContext = context;
	}

	public void addServiceContext(int id, Object data) {
		serviceContext.addContext(id, data);
	}

	public Object getServiceContext(int id) {
		return serviceContext == null ? null : serviceContext.getContext(id);
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	/**
	 * Home methods are called as they are: there is nothing to map.
	 */
	public void flushMethod() {
	}

	public String getServantName() {
		return servantName;
	}

	public void setServantName(String name) {
		servantName = name;
	}

	public Invoker getInvoker() {
		return invoker;
	}

	public void setInvoker(Invoker in) {
		invoker = in;
	}

	public CommonEJBContext getInstance() {
		return instance;
	}

	public void setInstance(CommonEJBContext instance) {
		this.instance = instance;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public boolean isLocal() {
		// Plain negation, so every request is either local or remote, never both.
		return !isRemote;
	}

	public boolean isRemote() {
		return isRemote;
	}

	public boolean isHome() {
		return isHome;
	}

	public boolean isBean() {
		return !isHome;
	}

	/**
	 * True until the request is marshalled for another JVM.
	 */
	public boolean isIntraVM() {
		// The base class always answers true; MarshalledInvocationRequest overrides this and
		// returns false.
		return true;
	}

	public void setIsRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	/**
	 * Also sets the type: HOME_TYPE for a home call, BEAN_TYPE otherwise.
	 */
	public void setIsHome(boolean isHome) {
		this.isHome = isHome;
		// For example, setIsHome(false) sets type to BEAN_TYPE. setIsRemote has no such side
		// effect.
		type = isHome ? HOME_TYPE : BEAN_TYPE;
	}

	public void setUpper(Servant upper) {
		this.upper = upper;
	}

	public Servant getUpper() {
		return upper;
	}

	public String getJNDI() {
		return jndi;
	}

	public void setJNDI(String jndi) {
		this.jndi = jndi;
	}

	public void setICHandler(InitialContextHandle handler) {
		icHandle = handler;
	}

	public InitialContextHandle getICHandle() {
		return icHandle;
	}
}
