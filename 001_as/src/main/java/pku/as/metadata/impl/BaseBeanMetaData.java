/*
 * Builds and serves the deployment metadata of one EJB 2.0-style bean from two parsed descriptor
 * entries: its ejb-jar entry and the server-specific entry for the same module and bean name. The
 * constructor looks up both entries and the module class loader in the application info. init then
 * loads the bean and interface classes and, in a fixed order, fills the inherited tables:
 * interface-to-bean method mappings, ejb, resource and environment references, per-method
 * transaction attributes, method permissions and exclusions, security role links and the bean type
 * interceptor. Transaction, permission and exclude lookups all pass the assembly-descriptor method
 * entries through patternMatches, which applies the wildcard name, method-intf and parameter-list
 * rules. Queries such as getEjbRef read those tables, so they reflect init's work only after it
 * has run.
 */
package pku.as.metadata.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.Timer;
import javax.persistence.EntityManagerFactory;

import pku.as.aop.BeanTypeInterceptorImpl;
import pku.as.aop.DependencyInjectionPOJO;
import pku.as.aop.InterceptorMetaImpl;
import pku.as.aop.api.InterceptorMeta;
import pku.as.common.EJBVersion;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.ClusterMetaInfo;
import pku.as.metadata.DeploymentException;
import pku.as.metadata.EjbTypes;
import pku.as.metadata.InterceptorMetaData;
import pku.as.metadata.InterceptorType;
import pku.as.metadata.ResourceEnvRefMetaData;
import pku.as.metadata.ResourceRefMetaData;
import pku.as.metadata.TransactionType;
import pku.as.metadata.marshal.ejbjar.ContainerTransaction;
import pku.as.metadata.marshal.ejbjar.EnterpriseBeansItem;
import pku.as.metadata.marshal.ejbjar.EnvEntry;
import pku.as.metadata.marshal.ejbjar.ExcludeList;
import pku.as.metadata.marshal.ejbjar.Method;
import pku.as.metadata.marshal.ejbjar.MethodPermission;
import pku.as.metadata.marshal.ejbjar.SecurityIdentity;
import pku.as.metadata.marshal.ejbjar.SecurityRoleRef;
import pku.as.metadata.marshal.pkuas.Ejb;
import pku.as.metadata.marshal.pkuas.EjbLocalRef;
import pku.as.metadata.marshal.pkuas.EjbRef;
import pku.as.metadata.marshal.pkuas.ResourceEnvRef;
import pku.as.metadata.marshal.pkuas.ResourceRef;

/**
 * The bean kind comes from getEjbType, which this class reads but does not implement. That value
 * drives isEntity, isSession, loadClasses and the remove mappings, and the type, transaction and
 * interceptor constants come from the three implemented interfaces.
 */
public abstract class BaseBeanMetaData extends BeanDeploymentInfo implements
		EjbTypes, TransactionType, InterceptorType {

	/**
	 * Module class loader taken from the application info; every bean and interface class loaded
	 * here goes through it, so names resolve in the module's scope.
	 */
	protected ClassLoader ecl = null;
	/**
	 * The bean's ejb-jar entry; class and interface names, references, env entries, role refs and
	 * the security identity are read from it.
	 */
	protected EnterpriseBeansItem ejb = null;
	/**
	 * The bean's server-descriptor entry; JNDI names, concrete reference bindings, interceptors
	 * and cluster settings come from it. Several getters dereference it without a null check, so
	 * it must be set.
	 */
	protected Ejb pkuasEjb = null;

	/**
	 * Package-private; appInfo has to be assigned first because the class loader and both
	 * descriptor entries are looked up through it by module and bean name.
	 */
	BaseBeanMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super();
		this.appInfo = info;
		this.ecl = appInfo.getEjbCL(moduleName);
		setModuleName(moduleName);
		setEjbName(ejbName);
		setEjb(appInfo.getEnterpriseBean(moduleName, ejbName));
		setPkuasEjb(appInfo.getPkuasEjb(moduleName, ejbName));
	}

	public void setEjb(EnterpriseBeansItem ejb) {
		this.ejb = ejb;
	}

	public void setPkuasEjb(Ejb pkuasEjb) {
		this.pkuasEjb = pkuasEjb;

	}

	@Override
	public String getJndiName() {
		// Text of the server descriptor's jndi-name element, or null when the element is absent;
		// ejb-link resolution in other beans reads this value.
		return (pkuasEjb.getJndiName() != null) ? pkuasEjb.getJndiName()
				.getContent() : null;
	}

	@Override
	public ClassLoader getEJBClassLoader() {
		return ecl;
	}

	@Override
	public String getLocalJndiName() {
		return (pkuasEjb.getLocalJndiName() != null) ? pkuasEjb
				.getLocalJndiName().getContent() : null;
	}

	@Override
	public boolean isEntity() {
		// Entity covers both the bean-managed and the container-managed persistence codes.
		return ((getEjbType() == CMP_ENTITY)
				|| (getEjbType() == BMP_ENTITY) ? true : false);
	}

	@Override
	public boolean isMessageDriven() {
		return ((getEjbType() == MESSAGE_DRIVEN) ? true : false);
	}

	@Override
	public boolean isSession() {
		return ((getEjbType() == STATEFUL)
				|| (getEjbType() == STATELESS) ? true : false);
	}
	
	@Override
	public boolean isRemote() {
		// Needs both the home and component interface names; a bean declaring only one of the pair
		// is not reported as remote, and isLocal applies the same rule to the local pair.
		if (getHomeName() == null || getRemoteName() == null) return false;
		else return true;
	}
	
	@Override
	public boolean isLocal() {
		if (getLocalHomeName() == null || getLocalName() == null) return false;
		else return true;
	}

	/*
	 * get the JNDI name of EJB with ejb-ref or ejb-local-ref name
	 */
	@Override
	public Object getEjbRef(String key) {
		// Remote references are searched before local ones, so a name bound in both maps resolves
		// to the remote JNDI name. Null means neither map holds the name, which also covers an
		// ejb-link that could not be resolved.
		Object result = ejbRefMapping.get(key);

		if (result != null) {
			return result;
		}

		// result is null if above search is not successful
		result = ejbLocalRefMapping.get(key);

		if (result != null) {
			return result;
		}

		return null;
	}

	/**
	 * get the Transaction Attribute of EJB method
	 */
	@Override
	public byte getMethodTransactionType(String methodName, Class[] params,
			String methodIntf) {
		// NONE lies outside the codes getTransactionType returns, so it means that no
		// container-transaction entry matched this method.
		byte result = NONE;

		for (int i = 0; i < appInfo.getEjbJar(getModuleName())
				.getAssemblyDescriptor().getContainerTransactionCount(); i++) {
			ContainerTransaction ct = appInfo.getEjbJar(getModuleName())
					.getAssemblyDescriptor().getContainerTransaction(i);
			for (int j = 0; j < ct.getMethodCount(); j++) {
				Method method = ct.getMethod(j);

				// check if the ejb-name in container-transaction equals ejb-name
				// of the bean
				if (method.getEjbName().getContent().equals(getEjbName())) {
					// check if the method pattern in container-transaction
					// matches the current method
					if (patternMatches(method, methodName,
							getClassNames(params), methodIntf)) {
						// Matches are scanned in descriptor order: a "*" match only records its
						// attribute and keeps scanning, so a later "*" entry overrides an earlier
						// one, while the first explicit-name match returns at once. For example,
						// with "*" Required and "update" Never, update gets NEVER and every other
						// method REQUIRED, whichever order the two entries come in.
						result = getTransactionType(ct.getTransAttribute()
								.getContent());
						// an explicit method name wins over the "*" pattern
						if (!"*".equals(method.getMethodName().getContent())) {
							return result;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * get the security roles for a EJB method
	 */
	@Override
	public Set getMethodPermissions(String methodName, Class[] params,
			String methodIntf) {

		// Collects the union of roles from every matching method-permission entry, so one method
		// can get roles from several entries, plus the "unchecked" marker if any matching entry is
		// unchecked.
		Set result = new HashSet();

		for (int i = 0; i < appInfo.getEjbJar(getModuleName())
				.getAssemblyDescriptor().getMethodPermissionCount(); i++) {
			MethodPermission mp = appInfo.getEjbJar(getModuleName())
					.getAssemblyDescriptor().getMethodPermission(i);
			for (int j = 0; j < mp.getMethodCount(); j++) {
				Method method = mp.getMethod(j);
				// check if the ejb-name in method-permission equals ejb-name of
				// the bean
				if (method.getEjbName().getContent().equals(getEjbName())) {
					// check if the method pattern in method-permission matches
					// the current method
					if (patternMatches(method, methodName,
							getClassNames(params), methodIntf)) {
						// An unchecked entry adds only the marker; role names are read only from
						// entries that are not unchecked.
						if (mp.getMethodPermissionChoice().getUnchecked() != null) {
							result.add("unchecked");
						} else {
							for (int k = 0; k < mp.getMethodPermissionChoice()
									.getRoleNameCount(); k++) {
								result.add(mp.getMethodPermissionChoice()
										.getRoleName(k).getContent());
							}
						}
					}
				}
			}
		}

		// Null rather than an empty set lets buildMethodPermissionMapping skip methods that no
		// permission entry names.
		if (result.isEmpty()) {
			return null;
		} else {
			return result;
		}
	}

	@Override
	public List getClientInterceptor() {
		// Null both when the element is missing and when it lists no interceptors; each name is
		// trimmed of surrounding whitespace from the descriptor text.
		if (pkuasEjb.getClientInterceptor() == null) {
			return null;
		} else {
			if (pkuasEjb.getClientInterceptor().getInterceptorCount() > 0) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < pkuasEjb.getClientInterceptor()
						.getInterceptorCount(); i++) {
					String name = pkuasEjb.getClientInterceptor()
							.getInterceptor(i).getContent().trim();
					list.add(name);
				}
				return list;
			} else
				return null;
		}
	}

	@Override
	public List getServerInterceptor() {
		// Same shape as getClientInterceptor, read from the server-interceptor element.
		if (pkuasEjb.getServerInterceptor() == null) {
			return null;
		} else {
			if (pkuasEjb.getServerInterceptor().getInterceptorCount() > 0) {
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < pkuasEjb.getServerInterceptor()
						.getInterceptorCount(); i++) {
					String name = pkuasEjb.getServerInterceptor()
							.getInterceptor(i).getContent().trim();
					list.add(name);
				}
				return list;
			} else
				return null;
		}
	}

	@Override
	public void init() throws DeploymentException {
		// loadClasses must run first: every later builder reads beanClass and the interface fields
		// it sets, and a missing class stops init here before any table is touched.
		loadClasses();
		buildHomeMapping();
		buildLocalHomeMapping();

		buildRemoteMapping();
		buildLocalMapping();
		buildReferenceMapping();

		// The transaction and permission tables are keyed by the interface Method objects, so they
		// depend on the same interface classes loaded above.
		buildTransactionAttributes();
		buildMethodPermissionMapping();

		buildInterceptorList();
		buildSecurityRoleMapping();

		buildBeanTypeInterceptor();
		buildBeanTypeDI();
	}

	@Override
	public void bind() throws DeploymentException {
	}

	private void buildBeanTypeInterceptor() {
		// Builds the bean type interceptor for the loaded bean class and adds a
		// DependencyInjectionPOJO interceptor through addSystemInterceptor2Front; beanClass must
		// already be loaded.
		bti = new BeanTypeInterceptorImpl(beanClass);
		InterceptorMeta im = new InterceptorMetaImpl(DependencyInjectionPOJO.class);
		bti.addSystemInterceptor2Front(im);
	}

	private void buildBeanTypeDI() {
	}

	/**
	 * Converts an env-entry value into the wrapper its type names, so type java.lang.Integer with
	 * value "42" yields Integer 42. Any other type, such as java.lang.String, keeps the raw
	 * string. A malformed number throws NumberFormatException out of init, and Boolean gives true
	 * only for "true" in any case.
	 */
	private Object getEnvironmentValue(String type, String value) {
		if (type.equals("java.lang.Integer")) {
			return new Integer(value);
		} else if (type.equals("java.lang.Long")) {
			return new Long(value);
		} else if (type.equals("java.lang.Double")) {
			return new Double(value);
		} else if (type.equals("java.lang.Float")) {
			return new Float(value);
		} else if (type.equals("java.lang.Byte")) {
			return new Byte(value);
		} else if (type.equals("java.lang.Short")) {
			return new Short(value);
		} else if (type.equals("java.lang.Boolean")) {
			return new Boolean(value);
		} else {
			return value;
		}
	}

	/**
	 * Does this method match the method-name pattern rules as defined in the
	 * specification..
	 */
	private boolean patternMatches(Method method, String name, String[] arg,
			String intf) {

		// Without a method-intf element the entry applies to every interface. With one it applies
		// only to methods of that interface: the callers pass "Home", "Remote", "LocalHome" or
		// "Local", and null for a method of no interface (onMessage, ejbTimeout).
		boolean _same = true;
		boolean _need = false;
		if (method.getMethodIntf() != null) {
			_need = true;
		}

		if (method.getMethodIntf() != null
				&& !method.getMethodIntf().getContent().equals(intf)) {
			_same = false;
		}

		// A "*" name matches every method name and every parameter list; only the interface rule
		// can still reject it.
		if (method.getMethodName().getContent().equals("*")) {
			if (_need && !_same) {
				return false;
			} else {
				return true;
			}
		}

		// An explicit name must equal the method name exactly, case included.
		if (!method.getMethodName().getContent().equals(name)) {
			return false;
		}

		if (_need && !_same) {
			return false;
		}

		// Without method-params the entry covers every overload of that name; with them the
		// parameter list must match, so an empty method-params element matches only the
		// no-argument form.
		if (method.getMethodParams() == null) {
			return true;
		} else {
			return sameParams(method, arg);
		}
	}

	private byte getTransactionType(String type) {
		// Names match ignoring case, with or without the underscore. For example, "requires_new"
		// and "RequiresNew" both give REQUIRES_NEW, and an unrecognised value fails the deployment.
		byte transactionType = NOT_SUPPORTED;
		if (type.equalsIgnoreCase("NotSupported")
				|| type.equalsIgnoreCase("Not_Supported")) {
			transactionType = NOT_SUPPORTED;
		} else if (type.equalsIgnoreCase("Supports")) {
			transactionType = SUPPORTS;
		} else if (type.equalsIgnoreCase("Required")) {
			transactionType = REQUIRED;
		} else if (type.equalsIgnoreCase("RequiresNew")
				|| type.equalsIgnoreCase("Requires_New")) {
			transactionType = REQUIRES_NEW;
		} else if (type.equalsIgnoreCase("Mandatory")) {
			transactionType = MANDATORY;
		} else if (type.equalsIgnoreCase("Never")) {
			transactionType = NEVER;
		} else {
			throw new RuntimeException("invalid transaction-attribute : " + type);
		}
		return transactionType;
	}

	/**
	 * Returns the type name of each class in the parameter array, with "[]"
	 * appended per array dimension.
	 */
	private String[] getClassNames(Class[] source) {
		// Class.getName on an array gives a descriptor form such as "[I", so the loop strips each
		// dimension and appends "[]" to the component name: int[][] becomes "int[][]" and String[]
		// becomes "java.lang.String[]".
		String[] out = new String[source.length];
		for (int i = 0; i < out.length; i++) {
			String buf = "";
			Class cls = source[i];
			while (cls.isArray()) {
				buf += "[]";
				cls = cls.getComponentType();
			}
			out[i] = cls.getName() + buf;
		}
		return out;
	}

	private boolean sameParams(Method method, String[] arg) {
		ArrayList paramList = new ArrayList();
		for (int i = 0; i < method.getMethodParams().getMethodParamCount(); i++) {
			paramList.add(method.getMethodParams().getMethodParam(i)
					.getContent());
		}
		String PRE_LANG = "java.lang."; // NOI18N

		// check if the number of parameters is the same
		if (arg.length != paramList.size()) {
			return false;
		}

		// compare the list of parameters (they are ordered as in the method)
		for (int i = 0; i < arg.length; i++) {
			// Either exact text or the text with "java.lang." prefixed is enough, so "String"
			// matches java.lang.String and "String[]" matches "java.lang.String[]"; only java.lang
			// gets this shortcut, so "List" does not match java.util.List.
			if ((!arg[i].equals(paramList.get(i))) // fast exit
					&& // If names differ, check for a java.lang type
					(!arg[i].equals(
							PRE_LANG + paramList.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the method is excluded from application
	 */
	private boolean isExcluded(String methodName, Class[] params,
			String intf) {

		if (appInfo.getEjbJar(moduleName).getAssemblyDescriptor()
				.getExcludeList() == null) {
			return false;
		}

		ExcludeList list = appInfo.getEjbJar(moduleName)
				.getAssemblyDescriptor().getExcludeList();

		for (int i = 0; i < list.getMethodCount(); i++) {
			Method method = list.getMethod(i);
			// The ejb-name is compared ignoring case here, whereas the transaction and permission
			// lookups compare it exactly; the first matching entry excludes the method.
			if (method.getEjbName().getContent().equalsIgnoreCase(getEjbName())) {
				if (patternMatches(method, methodName, getClassNames(params),
						intf)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Loads the bean class and the remote, home, local and local home (may be)
	 * interfaces of a EJB object.
	 * 
	 * @throws DeploymentException
	 */
	protected void loadClasses() throws DeploymentException {
		try {

			// The bean class is loaded for every kind of bean; a message-driven bean stops here
			// because it has no home or component interfaces to load.
			beanClass = ecl.loadClass(getEjbClassName());
			if (isMessageDriven()) {
				return;
			}

			// The home interface is loaded only when a remote name is given, and the local home
			// only when a local name is given; any missing class becomes a DeploymentException
			// wrapping the ClassNotFoundException.
			if (getRemoteName() != null) {
				homeInterface = ecl.loadClass(getHomeName());
				remoteInterface = ecl.loadClass(getRemoteName());
			}

			if (getLocalName() != null) {
				localHomeInterface = ecl.loadClass(getLocalHomeName());
				localInterface = ecl.loadClass(getLocalName());
			}

		} catch (ClassNotFoundException e) {
			throw new DeploymentException(e);
		}
	}

	/**
	 * Maps each home interface method to its matching bean method.
	 * 
	 * @throws DeploymentException
	 */
	protected void buildHomeMapping() throws DeploymentException {
		// Beans without a remote home leave homeMethods unchanged and add nothing to
		// methodMapping.
		if (homeInterface == null)
			return;

		// setup method level mapping
		try {
			homeMethods = homeInterface.getMethods();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < homeMethods.length; i++) {
			java.lang.reflect.Method method = homeMethods[i];
			// Methods declared by EJBHome map to themselves; every other home method must have a
			// public bean counterpart with identical parameter types, found by a naming rule.
			if (method.getDeclaringClass() != EJBHome.class) {
				try {
					java.lang.reflect.Method beanMethod = null;
					// createWithId becomes ejbCreateWithId, because "ejbC" plus the name without
					// its first letter restores the rest of the word; findByKey becomes
					// ejbFindByKey the same way. Any other name is a home business method, so
					// total becomes ejbHomeTotal.
					if (method.getName().startsWith("create")) {
						String beanMethodName = "ejbC"
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					} else if (method.getName().startsWith("find")) {
						String beanMethodName = "ejbF"
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					} else {
						String beanMethodName = "ejbHome"
								+ method.getName().substring(0, 1).toUpperCase()
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					}
					methodMapping.put(homeMethods[i], beanMethod);
				} catch (NoSuchMethodException e) {
					throw new DeploymentException("Invalid method:"
							+ method.getName() + " Not declared by "
							+ beanClass.getName() + " class");
				}
			} else {
				methodMapping.put(homeMethods[i], homeMethods[i]);
			}
		}

		// map the client-side remove methods to the bean's ejbRemove
		try {
			// This runs after the loop, so these entries replace the self-mappings the loop put in
			// for EJBHome.remove(Handle) and remove(Object). The session and entity types are
			// those of isSession and isEntity.
			if (getEjbType() == STATEFUL || getEjbType() == STATELESS) {
				java.lang.reflect.Method beanMethod = SessionBean.class
						.getDeclaredMethod("ejbRemove");
				java.lang.reflect.Method clientMethod = EJBHome.class.getDeclaredMethod("remove",
						new Class[] { Handle.class });
				methodMapping.put(clientMethod, beanMethod);

				clientMethod = EJBHome.class.getDeclaredMethod("remove",
						new Class[] { Object.class });
				methodMapping.put(clientMethod, beanMethod);

				clientMethod = EJBObject.class.getDeclaredMethod("remove");
				methodMapping.put(clientMethod, beanMethod);

			} else if (getEjbType() == BMP_ENTITY || getEjbType() == CMP_ENTITY) {
				java.lang.reflect.Method beanMethod = EntityBean.class
						.getDeclaredMethod("ejbRemove");
				java.lang.reflect.Method clientMethod = EJBHome.class.getDeclaredMethod("remove",
						new Class[] { Handle.class });
				methodMapping.put(clientMethod, beanMethod);

				clientMethod = EJBHome.class.getDeclaredMethod("remove",
						new Class[] { Object.class });
				methodMapping.put(clientMethod, beanMethod);
				clientMethod = EJBObject.class.getDeclaredMethod("remove");
				methodMapping.put(clientMethod, beanMethod);
			}
		} catch (NoSuchMethodException e) {
			throw new DeploymentException(e);
		}
	}

	/**
	 * Maps each local home interface method to its matching bean method.
	 * 
	 * @throws DeploymentException
	 */
	protected void buildLocalHomeMapping() throws DeploymentException {
		// Same naming rules as buildHomeMapping applied to the local home, with results added to
		// the shared methodMapping table keyed by the reflected interface methods.
		if (localHomeInterface == null)
			return;
		localHomeMethods = localHomeInterface.getMethods();
		for (int i = 0; i < localHomeMethods.length; i++) {
			java.lang.reflect.Method method = localHomeMethods[i];
			if (method.getDeclaringClass() != EJBLocalHome.class) {

				try {
					java.lang.reflect.Method beanMethod = null;
					if (method.getName().startsWith("create")) {
						String beanMethodName = "ejbC"
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					} else if (method.getName().startsWith("find")) {
						String beanMethodName = "ejbF"
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					} else {
						String beanMethodName = "ejbHome"
								+ method.getName().substring(0, 1).toUpperCase()
								+ method.getName().substring(1);
						beanMethod = beanClass.getMethod(beanMethodName, method
								.getParameterTypes());
					}
					methodMapping.put(localHomeMethods[i], beanMethod);
				} catch (NoSuchMethodException e) {
					// Here a missing bean method surfaces as a RuntimeException, not a
					// DeploymentException.
					throw new RuntimeException("Invalid method:"
							+ method.getName() + " Not declared by "
							+ beanClass.getName() + " class");
				}
			}else {
				methodMapping.put(localHomeMethods[i], localHomeMethods[i]);
			}
		}

		// map the client-side remove methods to the bean's ejbRemove
		try {
			// EJBLocalHome has only remove(Object), with no Handle variant, so the local side maps
			// two client methods instead of three.
			if (getEjbType() == STATEFUL || getEjbType() == STATELESS) {
				java.lang.reflect.Method beanMethod = SessionBean.class
						.getDeclaredMethod("ejbRemove");
				java.lang.reflect.Method clientMethod = EJBLocalHome.class.getDeclaredMethod(
						"remove", new Class[] { Object.class });
				methodMapping.put(clientMethod, beanMethod);

				clientMethod = EJBLocalObject.class.getDeclaredMethod("remove");
				methodMapping.put(clientMethod, beanMethod);
			} else if (getEjbType() == BMP_ENTITY || getEjbType() == CMP_ENTITY) {
				java.lang.reflect.Method beanMethod = EntityBean.class
						.getDeclaredMethod("ejbRemove");
				java.lang.reflect.Method clientMethod = EJBLocalHome.class.getDeclaredMethod(
						"remove", new Class[] { Object.class });
				methodMapping.put(clientMethod, beanMethod);
				clientMethod = EJBLocalObject.class.getDeclaredMethod("remove");
				methodMapping.put(clientMethod, beanMethod);
			}
		} catch (NoSuchMethodException e) {
			throw new DeploymentException(e);
		}
	}

	/**
	 * Maps each remote interface method to the bean method of the same name
	 * and parameter types.
	 */
	protected void buildRemoteMapping() {

		if (remoteInterface == null)
			return;

		// setup method level mapping

		remoteMethods = remoteInterface.getMethods();

		// Business methods are matched by exact name and parameter types among the bean's public
		// methods; methods EJBObject itself declares, such as getHandle, map to themselves.
		for (int i = 0; i < remoteMethods.length; i++) {
			if (remoteMethods[i].getDeclaringClass() != EJBObject.class) {
				try {
					java.lang.reflect.Method beanMethod = beanClass.getMethod(remoteMethods[i]
							.getName(), remoteMethods[i].getParameterTypes());
					methodMapping.put(remoteMethods[i], beanMethod);

				} catch (NoSuchMethodException e) {
					// An unresolved business method aborts with a RuntimeException carrying the
					// full method signature.
					throw new RuntimeException("Invalid method ["
							+ remoteMethods[i] + "]. Not declared by "
							+ beanClass.getName() + " class");
				}
			} else { // declaring class of method = EJBObject
				methodMapping.put(remoteMethods[i], remoteMethods[i]);
			}
		}
	}

	// do a separate methodlevel mapping for the local interface
	protected void buildLocalMapping() {
		// Mirror of buildRemoteMapping for the local component interface, where methods declared
		// by EJBLocalObject map to themselves.
		if (localInterface == null)
			return;

		localMethods = localInterface.getMethods();

		for (int i = 0; i < localMethods.length; i++) {
			if (localMethods[i].getDeclaringClass() != EJBLocalObject.class) {
				try {
					java.lang.reflect.Method beanMethod = beanClass.getMethod(localMethods[i]
							.getName(), localMethods[i].getParameterTypes());
					methodMapping.put(localMethods[i], beanMethod);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException("Invalid method ["
							+ localMethods[i] + "]. Not declared by "
							+ beanClass.getName() + " class");
				}
			} else { // declaring class of method = EJBLocalObject
				methodMapping.put(localMethods[i], localMethods[i]);
			}
		}
	}

	protected void buildReferenceMapping() {

		// EJB references are resolved first; their ejb-link lookups may read other beans' metadata
		// through appInfo.
		createEjbRefMapping();
		createEjbLocalRefMapping();
		createEnvEntryMapping();

		// Each table is cleared before it is refilled, so a repeated init does not keep entries
		// from an earlier run.
		resRefMapping.clear();

		// Server-descriptor resource refs come first and carry the binding: JNDI name, type and
		// principal credentials, each copied only when its element is present.
		for (int i = 0; i < pkuasEjb.getResourceRefCount(); i++) {
			ResourceRefMetaData resRefMetaData = new ResourceRefMetaData();
			ResourceRef resRef = pkuasEjb.getResourceRef(i);
			resRefMetaData.setRefName(resRef.getResRefName().getContent());
			if (resRef.getJndiName() != null) {
				resRefMetaData.setName(resRef.getJndiName().getContent());
			}

			if (resRef.getResType() != null) {
				resRefMetaData.setType(resRef.getResType().getContent());
			}
			if (resRef.getPrincipalName() != null) {
				resRefMetaData.setPrincipal_name(resRef.getPrincipalName()
						.getContent());
			}
			if (resRef.getPrincipalPassword() != null) {
				resRefMetaData.setPrincipal_password(resRef
						.getPrincipalPassword().getContent());
			}
			resRefMapping.put(resRef.getResRefName().getContent(),
					resRefMetaData);

		}
		// add the ejb-jar resource refs not already mapped by the server descriptor
		Iterator it = getResourceRefs().iterator();
		while (it.hasNext()) {

			pku.as.metadata.marshal.ejbjar.ResourceRef resRef = (pku.as.metadata.marshal.ejbjar.ResourceRef) it
					.next();
			// An ejb-jar ref already bound by the server descriptor is skipped, so jdbc/Orders
			// declared in both keeps the server entry's JNDI name; the remaining refs get only
			// name and type, with no JNDI name.
			if (resRefMapping.get(resRef.getResRefName().getContent()) != null) {
				continue;
			}
			ResourceRefMetaData resRefMetaData = new ResourceRefMetaData();
			resRefMetaData.setRefName(resRef.getResRefName().getContent());
			// Unlike the server loop, res-type is read here without a null check, so each ejb-jar
			// resource ref must carry it.
			resRefMetaData.setType(resRef.getResType().getContent());
			resRefMapping.put(resRef.getResRefName().getContent(),
					resRefMetaData);
		}

		resEnvRefMapping.clear();

		// Resource environment refs follow the same two-pass scheme; the server entry's jndi-name
		// and type are read unconditionally.
		for (int i = 0; i < pkuasEjb.getResourceEnvRefCount(); i++) {
			ResourceEnvRefMetaData resRefEnvMetaData = new ResourceEnvRefMetaData();
			ResourceEnvRef resEnvRef = pkuasEjb.getResourceEnvRef(i);
			resRefEnvMetaData.setRefName(resEnvRef.getResourceEnvRefName()
					.getContent());
			resRefEnvMetaData.setName(resEnvRef.getJndiName().getContent());
			resRefEnvMetaData.setType(resEnvRef.getResourceEnvRefType()
					.getContent());

			resEnvRefMapping.put(resEnvRef.getResourceEnvRefName().getContent(),
					resRefEnvMetaData);
		}

		it = getResourceEnvRefs().iterator();
		while (it.hasNext()) {
			pku.as.metadata.marshal.ejbjar.ResourceEnvRef resEnvRef = (pku.as.metadata.marshal.ejbjar.ResourceEnvRef) it
					.next();
			if (resEnvRefMapping.get(resEnvRef.getResourceEnvRefName()
					.getContent()) != null) {
				continue;
			}
			ResourceEnvRefMetaData resRefEnvMetaData = new ResourceEnvRefMetaData();
			resRefEnvMetaData.setRefName(resEnvRef.getResourceEnvRefName()
					.getContent());
			resRefEnvMetaData.setType(resEnvRef.getResourceEnvRefType()
					.getContent());

			resEnvRefMapping.put(resEnvRef.getResourceEnvRefName().getContent(),
					resRefEnvMetaData);
		}

	}

	private void createEnvEntryMapping() {
		// Env entries are rebuilt from scratch; a repeated name keeps the value of the last entry
		// the set iterator yields.
		environmentMapping.clear();
		Iterator it = getEnvEntrys().iterator();
		while (it.hasNext()) {
			EnvEntry env = (EnvEntry) it.next();
			String name = env.getEnvEntryName().getContent();
			String value = env.getEnvEntryValue().getContent();
			String type = env.getEnvEntryType().getContent();
			environmentMapping.put(name, getEnvironmentValue(type, value));
		}
	}

	private void createEjbRefMapping() {
		// Explicit server bindings win: a server ejb-ref counts only with both a name and a JNDI
		// name, and only names it leaves unbound are resolved from the ejb-jar ejb-link.
		ejbRefMapping.clear();
		for (int i = 0; i < pkuasEjb.getEjbRefCount(); i++) {
			EjbRef ejbRef = pkuasEjb.getEjbRef(i);
			if ((ejbRef.getEjbRefName() != null)
					&& (ejbRef.getJndiName() != null)) {
				ejbRefMapping.put(ejbRef.getEjbRefName().getContent(), ejbRef
						.getJndiName().getContent());
			}

		}
		Iterator it = getEjbRefs().iterator();
		while (it.hasNext()) {
			pku.as.metadata.marshal.ejbjar.EjbRef ref = (pku.as.metadata.marshal.ejbjar.EjbRef) it
					.next();
			if (ejbRefMapping.get(ref.getEjbRefName().getContent()) != null) {
				continue;
			}
			String ejbLink = ref.getEjbLink().getContent();
			// An ejb-link that names no known bean leaves the reference unmapped, so getEjbRef
			// returns null for it.
			String jndi = getJndi4ejbLink(ejbLink, true);
			if (jndi != null) {
				ejbRefMapping.put(ref.getEjbRefName().getContent(), jndi);
			}
		}

	}

	private void createEjbLocalRefMapping() {
		// Same two-step scheme as createEjbRefMapping, but ejb-links resolve to the target's local
		// JNDI name.
		ejbLocalRefMapping.clear();
		for (int i = 0; i < pkuasEjb.getEjbLocalRefCount(); i++) {
			EjbLocalRef ejbLocalRef = pkuasEjb.getEjbLocalRef(i);
			if ((ejbLocalRef.getEjbRefName() != null)
					&& (ejbLocalRef.getJndiName() != null)) {
				ejbLocalRefMapping.put(ejbLocalRef.getEjbRefName().getContent(),
						ejbLocalRef.getJndiName().getContent());
			}

		}
		Iterator it = getEjbLocalRefs().iterator();
		while (it.hasNext()) {
			pku.as.metadata.marshal.ejbjar.EjbLocalRef localref = (pku.as.metadata.marshal.ejbjar.EjbLocalRef) it
					.next();
			if (ejbLocalRefMapping.get(localref.getEjbRefName().getContent()) != null) {
				continue;
			}
			String ejbLink = localref.getEjbLink().getContent();
			String jndi = getJndi4ejbLink(ejbLink, false);
			if (jndi != null) {
				ejbLocalRefMapping.put(localref.getEjbRefName().getContent(),
						jndi);
			}
		}
	}

	// an ejb-link is either "ejbName" or "module#ejbName"
	private String getJndi4ejbLink(String ejbLink, boolean remote) {
		// Splits at the first "#": "orders.jar#OrderBean" gives module "orders.jar" and bean
		// OrderBean, while plain "OrderBean" leaves module null, meaning this bean's own module.
		int index = ejbLink.indexOf("#");
		String module = null;
		String ejbName = null;
		if (index == -1) {
			ejbName = ejbLink;
			module = null;
		} else {
			module = ejbLink.substring(0, index);
			ejbName = ejbLink.substring(index + 1);
		}

		// The remote flag picks which of the target's two JNDI names is returned.
		if (remote) {
			return getJndiName(module, ejbName);
		} else {
			return getLocalJndiName(module, ejbName);
		}
	}

	private String getJndiName(String module, String ejbName) {
		// A null module falls back to this bean's own module; a module and bean pair that appInfo
		// does not know gives null.
		if (module == null) {
			return getJndiName(ejbName);
		} else {
			BeanDeploymentInfo bdi = appInfo.getComponent(module, ejbName);
			if (bdi != null) {
				return bdi.getJndiName();

			}
		}
		return null;
	}

	private String getLocalJndiName(String module, String ejbName) {

		if (module == null) {
			return getLocalJndiName(ejbName);
		} else {
			BeanDeploymentInfo bdi = appInfo.getComponent(module, ejbName);
			if (bdi != null) {
				return bdi.getLocalJndiName();

			}
		}
		return null;
	}

	/**
	 * Delegates with moduleName, so the two-argument overload takes its lookup branch as long as
	 * moduleName is set.
	 */
	private String getJndiName(String ejbName) {
		return getJndiName(moduleName, ejbName);
	}

	private String getLocalJndiName(String ejbName) {
		return getLocalJndiName(moduleName, ejbName);
	}

	protected void buildTransactionAttributes() {

		// Without an assembly-descriptor there are no container-transaction entries, so the table
		// is left as it is.
		if (appInfo.getEjbJar(getModuleName()).getAssemblyDescriptor() == null) {
			return;
		}

		// The home interface is read under the remote check because loadClasses loads home and
		// remote together; the local branch below relies on the same pairing.
		if (remoteInterface != null) {
			// Each method is looked up with the method-intf value of its interface, which
			// patternMatches compares with the entry's.
			java.lang.reflect.Method[] homeMethods = homeInterface.getMethods();
			int i;
			for (i = 0; i < homeMethods.length; i++) {
				// Every interface method gets an entry, including those inherited from EJBHome and
				// EJBObject; a method that no container-transaction entry matches is stored as
				// NONE.
				Byte transactionType = new Byte(getMethodTransactionType(
						homeMethods[i].getName(), homeMethods[i]
								.getParameterTypes(), "Home"));
				transactionAttributes.put(homeMethods[i], transactionType);
			}

			java.lang.reflect.Method[] remoteMethods = remoteInterface.getMethods();
			for (i = 0; i < remoteMethods.length; i++) {
				Byte transactionType = new Byte(getMethodTransactionType(
						remoteMethods[i].getName(), remoteMethods[i]
								.getParameterTypes(), "Remote"));
				transactionAttributes.put(remoteMethods[i], transactionType);
			}
		}

		if (localInterface != null) {
			java.lang.reflect.Method[] homeMethods = localHomeInterface.getMethods();
			int i;
			for (i = 0; i < homeMethods.length; i++) {
				Byte transactionType = new Byte(getMethodTransactionType(
						homeMethods[i].getName(), homeMethods[i]
								.getParameterTypes(), "LocalHome"));
				transactionAttributes.put(homeMethods[i], transactionType);
			}

			java.lang.reflect.Method[] localMethods = localInterface.getMethods();
			for (i = 0; i < localMethods.length; i++) {
				Byte transactionType = new Byte(getMethodTransactionType(
						localMethods[i].getName(), localMethods[i]
								.getParameterTypes(), "Local"));
				transactionAttributes.put(localMethods[i], transactionType);
			}
		}
		// ejbTimeout(Timer) is looked up as a public method and given a null interface, so only
		// entries without method-intf can match it. If the bean has no such method, the lookup
		// throws, the exception is swallowed and no timeout entry is recorded.
		try {
			java.lang.reflect.Method timeoutMethod = beanClass.getMethod("ejbTimeout",
					Timer.class);
			if (timeoutMethod == null) {
				timeoutMethod = getTimeoutMethod();
			}
			if (timeoutMethod != null) {
				Byte transactionType = new Byte(getMethodTransactionType(
						timeoutMethod.getName(), timeoutMethod
								.getParameterTypes(), null));
				transactionAttributes.put(timeoutMethod, transactionType);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Each interface method ends up either in excludeList or, when some permission entry names it,
	 * in methodPermissions; methods matched by neither get no entry.
	 */
	protected void buildMethodPermissionMapping() {
		if (appInfo.getEjbJar(getModuleName()).getAssemblyDescriptor() == null) {
			return;
		}

		if (remoteInterface != null) {
			java.lang.reflect.Method[] homeMethods = homeInterface.getMethods();
			int i;
			for (i = 0; i < homeMethods.length; i++) {
				// Exclusion is checked first, so an excluded method gets no roles even when a
				// method-permission entry also names it.
				if (isExcluded(homeMethods[i].getName(), homeMethods[i]
						.getParameterTypes(), "Home")) {
					excludeList.add(homeMethods[i]);
				} else {
					Set roles = getMethodPermissions(homeMethods[i].getName(),
							homeMethods[i].getParameterTypes(), "Home");
					if (roles != null) {
						methodPermissions.put(homeMethods[i], roles);
					}
				}
			}

			java.lang.reflect.Method[] remoteMethods = remoteInterface.getMethods();
			for (i = 0; i < remoteMethods.length; i++) {
				if (isExcluded(remoteMethods[i].getName(), remoteMethods[i]
						.getParameterTypes(), "Remote")) {
					excludeList.add(remoteMethods[i]);
				} else {
					Set roles = getMethodPermissions(remoteMethods[i].getName(),
							remoteMethods[i].getParameterTypes(), "Remote");
					if (roles != null) {
						methodPermissions.put(remoteMethods[i], roles);
					}
				}
			}
		}
		if (localInterface != null) {
			java.lang.reflect.Method[] homeMethods = localHomeInterface.getMethods();
			int i;
			for (i = 0; i < homeMethods.length; i++) {
				if (isExcluded(homeMethods[i].getName(), homeMethods[i]
						.getParameterTypes(), "LocalHome")) {
					excludeList.add(homeMethods[i]);
				} else {
					Set roles = getMethodPermissions(homeMethods[i].getName(),
							homeMethods[i].getParameterTypes(), "LocalHome");
					if (roles != null) {
						methodPermissions.put(homeMethods[i], roles);
					}
				}
			}

			java.lang.reflect.Method[] localMethods = localInterface.getMethods();
			for (i = 0; i < localMethods.length; i++) {
				if (isExcluded(localMethods[i].getName(), localMethods[i]
						.getParameterTypes(), "Local")) {
					excludeList.add(localMethods[i]);
				} else {
					Set roles = getMethodPermissions(localMethods[i].getName(),
							localMethods[i].getParameterTypes(), "Local");
					if (roles != null) {
						methodPermissions.put(localMethods[i], roles);
					}
				}
			}
		}

	}

	protected void buildInterceptorList() throws DeploymentException {
		InterceptorMetaData interceptorMetaData = new InterceptorMetaData();

	}

	protected void buildSecurityRoleMapping() {
		// Only a run-as choice yields a role name; any exception while walking that chain leaves
		// runasRoleName null instead of failing init.
		SecurityIdentity si = getSecurityIdentity();
		if (si != null) {
			try {
				runasRoleName = si.getSecurityIdentityChoice().getRunAs()
						.getRoleName().getContent();
			} catch (Exception e) {
				runasRoleName = null;
			}
		}
		// Maps each role name the bean code uses to the role-link it stands for, with whitespace
		// trimmed from both; a repeated role name keeps the last one iterated.
		Iterator refs = getSecurityRoleRefs().iterator();
		while (refs.hasNext()) {
			SecurityRoleRef ref = (SecurityRoleRef) refs.next();
			securityRoleMapping.put(ref.getRoleName().getContent().trim(), ref
					.getRoleLink().getContent().trim());
		}
	}

	@Override
	public ClusterMetaInfo getClusterMetaInfo() {
		// Null when the server descriptor has no cluster element. Otherwise clustered is set only
		// for "true" in any case, and each policy field is copied only when its element exists,
		// leaving ClusterMetaInfo's defaults in place.
		if (pkuasEjb.getCluster() == null) {
			return null;
		}
		ClusterMetaInfo clusterMeta = new ClusterMetaInfo();

		if (pkuasEjb.getCluster().getClustered().getContent().equalsIgnoreCase(
				"True")) {
			clusterMeta.setClustered(true);
		}

		if (pkuasEjb.getCluster().getHomePolicy() != null) {
			clusterMeta.setHomePolicy(pkuasEjb.getCluster().getHomePolicy()
					.getContent());
		}

		if (pkuasEjb.getCluster().getRemotePolicy() != null) {
			clusterMeta.setRemotePolicy(pkuasEjb.getCluster().getRemotePolicy()
					.getContent());
		}

		if (pkuasEjb.getCluster().getHomePolicyPara() != null) {
			clusterMeta.setHomePolicyPara(pkuasEjb.getCluster().getHomePolicyPara()
					.getContent());
		}

		if (pkuasEjb.getCluster().getRemotePolicyPara() != null) {
			clusterMeta.setRemotePolicyPara(pkuasEjb.getCluster().getRemotePolicyPara()
					.getContent());
		}

		if (pkuasEjb.getCluster().getClientRefreshFre() != null) {
			clusterMeta.setClientRefreshFre(pkuasEjb.getCluster().getClientRefreshFre()
					.getContent());
		}

		return clusterMeta;
	}

	@Override
	public Map<String, EntityManagerFactory> getPersistenceUnitMap() {
		// These beans expose no persistence units; callers get null, not an empty map.
		return null;
	}

	@Override
	public String getInterfaceTypeOfMethod(java.lang.reflect.Method method) {
		// Classifies by the declaring class, so an inherited method follows the interface that
		// declares it: EJBObject.remove gives "Remote", and a class outside all four hierarchies
		// gives null. The strings are the same method-intf values used when building the
		// transaction and permission tables.
		Class clazz = method.getDeclaringClass();
		if (EJBObject.class.isAssignableFrom(clazz)) {
			return "Remote";
		}
		if (EJBHome.class.isAssignableFrom(clazz)) {
			return "Home";
		}
		if (EJBLocalObject.class.isAssignableFrom(clazz)) {
			return "Local";
		}
		if (EJBLocalHome.class.isAssignableFrom(clazz)) {
			return "LocalHome";
		}

		return null;
	}

	/**
	 * Every bean of an ejb-jar.xml is an EJB 2.0 one here.
	 */
	@Override
	public EJBVersion getVersion() {
		return EJBVersion.V2_0;
	}

	@Override
	public String getEjbClassName() {
		// Reads the ejb-class element unconditionally, so the ejb-jar entry must name the bean
		// class.
		return ejb.getEjbClass().getContent();
	}

	@Override
	public String getHomeName() {
		// Each interface name is null when its element is absent; isRemote, isLocal and
		// loadClasses use that null to decide which interfaces exist.
		return ejb.getHome() == null ? null : ejb.getHome().getContent();
	}

	@Override
	public String getRemoteName() {
		return ejb.getRemote() == null ? null : ejb.getRemote().getContent();
	}

	@Override
	public String getLocalHomeName() {
		return ejb.getLocalHome() == null ? null : ejb.getLocalHome().getContent();
	}

	@Override
	public String getLocalName() {
		return ejb.getLocal() == null ? null : ejb.getLocal().getContent();
	}

	/**
	 * An EJB 2.0 bean has no business interfaces.
	 */
	@Override
	public String[] getLocalInterfaceNames() {
		return new String[0];
	}

	@Override
	public String[] getRemoteInterfaceNames() {
		return new String[0];
	}

	/**
	 * get the security identity
	 */
	protected SecurityIdentity getSecurityIdentity() {
		return ejb.getSecurityIdentity();
	}

	/**
	 * get ejb references
	 */
	protected Set getEjbRefs() {
		// The reference sets come straight from the ejb-jar entry and feed the second pass of each
		// reference mapping.
		return ejb.getEjbRefs();
	}

	/**
	 * get ejb local references
	 */
	protected Set getEjbLocalRefs() {
		return ejb.getEjbLocalRefs();
	}

	/**
	 * get security role references
	 */
	protected Set getSecurityRoleRefs() {
		return ejb.getSecurityRoleRefs();
	}

	/**
	 * get environment entry
	 */
	protected Set getEnvEntrys() {
		return ejb.getEnvEntrys();
	}

	/**
	 * get resource references
	 */
	protected Set getResourceRefs() {
		return ejb.getResourceRefs();
	}

	/**
	 * get resource environment references
	 */
	protected Set getResourceEnvRefs() {
		return ejb.getResourceEnvRefs();
	}

}
