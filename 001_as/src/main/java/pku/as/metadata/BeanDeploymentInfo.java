/*
 * Abstract base that holds one bean's deployment state in protected fields, which subclasses fill.
 * The map getters return the stored map itself, so anything a caller puts into it changes this
 * object. The array getters build a new array on each call. Several hooks (timeout method, cluster
 * info, init and remove methods, application exceptions) return null, empty or false here. The
 * abstract methods leave the bean's kind, names, interface lookups, initialisation and binding to
 * each subclass.
 */
package pku.as.metadata;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import pku.as.aop.api.BeanTypeDI;
import pku.as.aop.api.BeanTypeInterceptor;
import pku.as.common.EJBVersion;
import pku.as.metadata.impl.ApplicationInfoImpl;

/**
 * Deployment information of one bean, handed to its container: its classes and interfaces, the
 * interface-to-bean method map, transaction attributes, method permissions and the references of
 * its naming context. The bean metadata classes extend it.
 */
public abstract class BeanDeploymentInfo {

	/**
	 * No setter sets this here, so a subclass must assign it; getAppInfo returns null until one
	 * does.
	 */
	protected ApplicationInfoImpl appInfo;

	protected String moduleName;

	protected String ejbName;

	protected Class beanClass;

	protected Class homeInterface;

	protected Class remoteInterface;

	protected Class localHomeInterface;

	protected Class localInterface;

	/**
	 * May stay null; the readers in this class check for null before using it.
	 */
	protected List<Class> localInterfaces;

	protected List<Class> remoteInterfaces;

	protected Method[] homeMethods;

	protected Method[] remoteMethods;

	protected Method[] localHomeMethods;

	protected Method[] localMethods;

	/**
	 * interface method -> bean method
	 */
	protected Map<Method, Method> methodMapping = new HashMap<Method, Method>();

	/**
	 * interface method -> Byte transaction attribute (TransactionType)
	 */
	protected Map<Method, Byte> transactionAttributes = new HashMap<Method, Byte>();

	/**
	 * interface method -> Set of role names
	 */
	protected HashMap methodPermissions = new HashMap();

	/**
	 * Raw set with no element type, returned as is by getExcludeList.
	 */
	protected Set excludeList = new HashSet();

	protected Map ejbRefMapping = new HashMap();

	protected Map ejbLocalRefMapping = new HashMap();

	protected Map securityRoleMapping = new HashMap();

	protected Map environmentMapping = new HashMap();

	/**
	 * Keyed by reference name, with untyped values; the persistence unit and context maps below
	 * follow the same pattern.
	 */
	protected Map<String, Object> resourseMapping = new HashMap<String, Object>();

	protected Map<String, Object> persistenceUnitMapping = new HashMap<String, Object>();

	protected Map<String, Object> persistenceContextMapping = new HashMap<String, Object>();

	protected Map resRefMapping = new HashMap();

	protected Map resEnvRefMapping = new HashMap();

	protected String runasRoleName;

	/**
	 * Set by subclasses; stays null until then.
	 */
	protected BeanTypeInterceptor bti;

	protected BeanTypeDI btdi;

	/**
	 * Starts as an empty list that getInterceptors hands out directly, so callers add to this
	 * list.
	 */
	protected List<InterceptorMetaData> interceptors = new ArrayList<InterceptorMetaData>();

	public ApplicationInfoImpl getAppInfo() {
		return appInfo;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getEjbName() {
		return ejbName;
	}

	public void setEjbName(String ejbName) {
		this.ejbName = ejbName;
	}

	public Class getBeanClass() {
		return beanClass;
	}

	public Class getHomeInterface() {
		return homeInterface;
	}

	public Class getRemoteInterface() {
		return remoteInterface;
	}

	public Class getLocalHomeInterface() {
		return localHomeInterface;
	}

	public Class getLocalInterface() {
		return localInterface;
	}

	/**
	 * The business interfaces (EJB 3.0); null for a bean that has none (EJB 2.x).
	 */
	public Class[] getLocalInterfaces() {
		// Returns null, not an empty array, when the list is absent. An empty list gives a
		// zero-length array. Each call copies the list into a new array, so writing into the
		// result leaves the list unchanged.
		return localInterfaces == null ? null : localInterfaces.toArray(new Class[localInterfaces.size()]);
	}

	public Class[] getRemoteInterfaces() {
		return remoteInterfaces == null ? null : remoteInterfaces.toArray(new Class[remoteInterfaces.size()]);
	}

	public Map<Method, Method> getMethodMapping() {
		// Returns the live map, which is keyed by interface method and gives the bean method.
		return methodMapping;
	}

	/**
	 * The transaction attribute of an interface method; NONE when it has none.
	 */
	public byte getTransactionType(Method method) {
		// Methods that were never put in the map fall back to NONE. For example, an absent method
		// returns 6 and one stored with REQUIRED returns 1.
		Byte type = transactionAttributes.get(method);
		return type == null ? TransactionType.NONE : type.byteValue();
	}

	public HashMap getMethodPermissions() {
		return methodPermissions;
	}

	public Set getExcludeList() {
		return excludeList;
	}

	public Map getEjbRefMapping() {
		return ejbRefMapping;
	}

	public Map getEjbLocalRefMapping() {
		return ejbLocalRefMapping;
	}

	public Map getSecurityRoleMapping() {
		return securityRoleMapping;
	}

	public Map getEnvironmentMapping() {
		return environmentMapping;
	}

	public Map<String, Object> getResourseMapping() {
		return resourseMapping;
	}

	public Map<String, Object> getPersistenceUnitMapping() {
		return persistenceUnitMapping;
	}

	public Map<String, Object> getPersistenceContextMapping() {
		return persistenceContextMapping;
	}

	public Map getResRefMapping() {
		return resRefMapping;
	}

	public Map getResEnvRefMapping() {
		return resEnvRefMapping;
	}

	public String getRunasRoleName() {
		return runasRoleName;
	}

	public BeanTypeInterceptor getBti() {
		return bti;
	}

	public BeanTypeDI getBtdi() {
		return btdi;
	}

	public List<InterceptorMetaData> getInterceptors() {
		return interceptors;
	}

	/**
	 * The names of the remote business interfaces (EJB 3.0), each bound as
	 * beanClass_interface@Remote.
	 */
	public List<String> getRemoteBeanJndiNames() {
		// Builds a new list on each call, holding each interface's fully qualified name (for
		// example a.b.Cart gives "a.b.Cart"). The list is empty when remoteInterfaces is null.
		List<String> names = new LinkedList<String>();
		if (remoteInterfaces != null) {
			for (Class itf : remoteInterfaces) {
				names.add(itf.getName());
			}
		}
		return names;
	}

	public List<String> getLocalBeanJndiNames() {
		List<String> names = new LinkedList<String>();
		if (localInterfaces != null) {
			for (Class itf : localInterfaces) {
				names.add(itf.getName());
			}
		}
		return names;
	}

	public boolean isLocalBusinessInterface(Class itf) {
		// The null test short-circuits, so a bean without business interfaces answers false.
		return localInterfaces != null && localInterfaces.contains(itf);
	}

	public Method getTimeoutMethod() {
		// Default hook: returns null, with no timeout method, unless a subclass overrides it.
		return null;
	}

	public ClusterMetaInfo getClusterMetaInfo() {
		return null;
	}

	public List<InitMethod> getInitMethodList() {
		// Returns a fresh empty list on each call, so callers can add to it without affecting
		// later calls.
		return new LinkedList<InitMethod>();
	}

	public List<RemoveMethod> getRemoveMethod() {
		return new LinkedList<RemoveMethod>();
	}

	public boolean isApplicationException(Class excep) {
		// Defaults to false for every exception class unless a subclass overrides it.
		return false;
	}

	public boolean isRollback(Class excep) {
		return false;
	}

	public abstract EJBVersion getVersion();

	public abstract byte getEjbType();

	public abstract String getEjbClassName();

	public abstract String getHomeName();

	public abstract String getRemoteName();

	public abstract String getLocalHomeName();

	public abstract String getLocalName();

	public abstract String[] getLocalInterfaceNames();

	public abstract String[] getRemoteInterfaceNames();

	public abstract String getJndiName();

	public abstract String getLocalJndiName();

	public abstract ClassLoader getEJBClassLoader();

	public abstract boolean isEntity();

	public abstract boolean isMessageDriven();

	public abstract boolean isSession();

	public abstract boolean isRemote();

	public abstract boolean isLocal();

	public abstract Object getEjbRef(String name);

	/**
	 * Looks up a transaction code by method name, parameter types and interface kind rather than
	 * by Method object.
	 */
	public abstract byte getMethodTransactionType(String methodName, Class[] params, String methodIntf);

	public abstract Set getMethodPermissions(String methodName, Class[] params, String methodIntf);

	public abstract List getClientInterceptor();

	public abstract List getServerInterceptor();

	public abstract void init() throws DeploymentException;

	public abstract void bind() throws DeploymentException;

	public abstract Map<String, EntityManagerFactory> getPersistenceUnitMap();

	public abstract String getInterfaceTypeOfMethod(Method method);
}
