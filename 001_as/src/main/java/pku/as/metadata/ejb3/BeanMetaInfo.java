/*
 * Builds one EJB 3.0 bean's metadata by reflection over its annotations. create picks the subclass
 * from the class annotations and then calls scan. scan stores beanClass and fills the name, kind,
 * mapped name, business and home interfaces, transaction management and class-level references.
 * The other readers depend on beanClass, so they work only after scan has run. Per-method
 * transaction and security settings are computed on first request and cached in methodMetaInfos.
 * The env, persistence and EntityManagerFactory accessors return new empty collections here.
 */
package pku.as.metadata.ejb3;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.annotation.security.RunAs;
import javax.ejb.ApplicationException;
import javax.ejb.EJB;
import javax.ejb.EJBs;
import javax.ejb.Local;
import javax.ejb.LocalHome;
import javax.ejb.MessageDriven;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManagerFactory;

import pku.as.metadata.EjbTypes;

/**
 * The metadata of one EJB 3.0 session bean, read from the annotations of its class: name and
 * kind, business interfaces, transaction management, method transaction attributes and
 * permissions, references and the timeout method.
 */
public class BeanMetaInfo {

	protected Class beanClass;

	protected String ejbName;

	protected String mappedName;

	protected byte ejbType;

	protected List<Class> localInterfaces = new ArrayList<Class>();

	protected List<Class> remoteInterfaces = new ArrayList<Class>();

	protected Class homeInterface;

	protected Class localHomeInterface;

	protected boolean beanManagedTx;

	protected List<EJBReference> ejbs = new ArrayList<EJBReference>();

	protected List<ResourceReference> resources = new ArrayList<ResourceReference>();

	/**
	 * Cache of per-method results; it is read and written only inside the synchronized
	 * getMethodMetaInfo.
	 */
	private Map<Method, MethodMetaInfo> methodMetaInfos = new HashMap<Method, MethodMetaInfo>();

	/**
	 * Whether the class is an EJB 3.0 bean (annotated @Stateless, @Stateful or @MessageDriven).
	 */
	public static boolean isBean(Class clazz) {
		return clazz.isAnnotationPresent(Stateless.class) || clazz.isAnnotationPresent(Stateful.class)
				|| clazz.isAnnotationPresent(MessageDriven.class);
	}

	/**
	 * The metadata of a bean class: SFBMetaInfo for a stateful bean, MDBMetaInfo for a
	 * message-driven one.
	 */
	public static BeanMetaInfo create(Class clazz) {
		BeanMetaInfo bmi = clazz.isAnnotationPresent(Stateful.class) ? new SFBMetaInfo()
				: clazz.isAnnotationPresent(MessageDriven.class) ? new MDBMetaInfo() : new BeanMetaInfo();
		// scan is overridable, so a subclass's version runs here on the freshly created instance.
		bmi.scan(clazz);
		return bmi;
	}

	/**
	 * Precondition: clazz carries one of the three bean annotations, which is what isBean checks.
	 * When neither Stateless nor MessageDriven is present, the Stateful annotation is read and
	 * used.
	 */
	protected void scan(Class clazz) {
		beanClass = clazz;
		String name;
		Stateless stateless = (Stateless) clazz.getAnnotation(Stateless.class);
		MessageDriven messageDriven = (MessageDriven) clazz.getAnnotation(MessageDriven.class);
		// Stateless is tested first, then MessageDriven, and Stateful last.
		if (stateless != null) {
			ejbType = EjbTypes.STATELESS;
			name = stateless.name();
			mappedName = stateless.mappedName();
		} else if (messageDriven != null) {
			ejbType = EjbTypes.MESSAGE_DRIVEN;
			name = messageDriven.name();
			mappedName = messageDriven.mappedName();
		} else {
			Stateful stateful = (Stateful) clazz.getAnnotation(Stateful.class);
			ejbType = EjbTypes.STATEFUL;
			name = stateful.name();
			mappedName = stateful.mappedName();
		}
		// An unnamed bean takes the simple class name; for example @Stateless() on com.x.CartBean
		// gives "CartBean".
		ejbName = (name == null || name.length() == 0) ? clazz.getSimpleName() : name;

		// Runs after the name is set and before the transaction and reference scans.
		scanInterfaces(clazz);

		TransactionManagement tm = (TransactionManagement) clazz.getAnnotation(TransactionManagement.class);
		// A missing annotation or CONTAINER both give false, meaning container-managed
		// transactions.
		beanManagedTx = tm != null && tm.value() == TransactionManagementType.BEAN;

		// Both the single @EJB and the grouped @EJBs are collected, with the single one first;
		// @Resource and @Resources below follow the same order.
		EJB ejb = (EJB) clazz.getAnnotation(EJB.class);
		if (ejb != null) {
			ejbs.add(toReference(ejb));
		}
		EJBs ejbList = (EJBs) clazz.getAnnotation(EJBs.class);
		if (ejbList != null) {
			for (EJB one : ejbList.value()) {
				ejbs.add(toReference(one));
			}
		}
		Resource resource = (Resource) clazz.getAnnotation(Resource.class);
		if (resource != null) {
			resources.add(toReference(resource));
		}
		Resources resourceList = (Resources) clazz.getAnnotation(Resources.class);
		if (resourceList != null) {
			for (Resource one : resourceList.value()) {
				resources.add(toReference(one));
			}
		}
	}

	/**
	 * @Remote and @Local on the bean class name the business interfaces; else each interface the
	 * class implements counts by its own annotation, and a single unannotated one is local.
	 */
	private void scanInterfaces(Class clazz) {
		// Interfaces listed on the class are recorded first, so the loop below can skip them when
		// deciding which interfaces count as plain.
		Remote remote = (Remote) clazz.getAnnotation(Remote.class);
		if (remote != null) {
			for (Class itf : remote.value()) {
				remoteInterfaces.add(itf);
			}
		}
		Local local = (Local) clazz.getAnnotation(Local.class);
		if (local != null) {
			for (Class itf : local.value()) {
				localInterfaces.add(itf);
			}
		}
		List<Class> plain = new ArrayList<Class>();
		for (Class itf : clazz.getInterfaces()) {
			// Skips interfaces from java.io (such as Serializable) and javax.ejb, so they never
			// count as business interfaces.
			if (itf.getName().startsWith("java.io.") || itf.getName().startsWith("javax.ejb.")) {
				continue;
			}
			// An interface's own @Remote wins over its @Local. The contains checks keep an
			// interface listed both on the class and on itself from being added twice.
			if (itf.isAnnotationPresent(Remote.class)) {
				if (!remoteInterfaces.contains(itf)) {
					remoteInterfaces.add(itf);
				}
			} else if (itf.isAnnotationPresent(Local.class)) {
				if (!localInterfaces.contains(itf)) {
					localInterfaces.add(itf);
				}
			} else if (!remoteInterfaces.contains(itf) && !localInterfaces.contains(itf)) {
				plain.add(itf);
			}
		}
		// Example: a bean that implements only Foo, with no @Remote or @Local anywhere, gets Foo
		// as its local interface. One that implements two plain interfaces, Foo and Bar, gets
		// neither.
		if (remoteInterfaces.isEmpty() && localInterfaces.isEmpty() && plain.size() == 1) {
			localInterfaces.add(plain.get(0));
		}
		// Home interfaces come only from class annotations; when those are absent the fields stay
		// null.
		RemoteHome remoteHome = (RemoteHome) clazz.getAnnotation(RemoteHome.class);
		if (remoteHome != null) {
			homeInterface = remoteHome.value();
		}
		LocalHome localHome = (LocalHome) clazz.getAnnotation(LocalHome.class);
		if (localHome != null) {
			localHomeInterface = localHome.value();
		}
	}

	private EJBReference toReference(EJB ejb) {
		// Copies the annotation values as they are, so attributes that were not given keep the
		// annotation defaults.
		return new EJBReference(ejb.name(), ejb.beanInterface(), ejb.beanName(), ejb.mappedName());
	}

	private ResourceReference toReference(Resource resource) {
		return new ResourceReference(resource.name(), resource.type(), resource.mappedName());
	}

	public Class getBeanClass() {
		return beanClass;
	}

	public String getEjbName() {
		return ejbName;
	}

	public String getMappedName() {
		return mappedName;
	}

	public byte getEjbType() {
		return ejbType;
	}

	public List<Class> getLocalInterfaces() {
		// Returns the live list that scan filled.
		return localInterfaces;
	}

	public List<Class> getRemoteInterfaces() {
		return remoteInterfaces;
	}

	public Class getHomeInterface() {
		return homeInterface;
	}

	public Class getLocalHomeInterface() {
		return localHomeInterface;
	}

	public boolean isBeanManagedTx() {
		return beanManagedTx;
	}

	/**
	 * The transaction attribute (the method's, else the class's, else REQUIRED) and permissions
	 * (the method's @RolesAllowed, @PermitAll or @DenyAll, else the class's) of a bean method.
	 */
	public synchronized MethodMetaInfo getMethodMetaInfo(Method method) {
		// A cache hit returns the same instance as the first call did.
		MethodMetaInfo info = methodMetaInfos.get(method);
		if (info != null) {
			return info;
		}
		TransactionAttribute ta = method.getAnnotation(TransactionAttribute.class);
		if (ta == null) {
			ta = (TransactionAttribute) beanClass.getAnnotation(TransactionAttribute.class);
		}
		// Precedence is the method, then the class, then REQUIRED. For example, a method with no
		// annotation in a class marked REQUIRES_NEW gets REQUIRES_NEW.
		TransactionAttributeType type = ta == null ? TransactionAttributeType.REQUIRED : ta.value();

		String[] roles = null;
		boolean denyAll = false;
		// @RolesAllowed on the method wins, then @DenyAll. @PermitAll on the method leaves roles
		// null and denyAll false. Only a method with none of the three inherits the class's
		// @RolesAllowed. Example: class @RolesAllowed("admin") with method @PermitAll gives roles
		// null.
		RolesAllowed ra = method.getAnnotation(RolesAllowed.class);
		if (ra != null) {
			roles = ra.value();
		} else if (method.isAnnotationPresent(DenyAll.class)) {
			denyAll = true;
		} else if (!method.isAnnotationPresent(PermitAll.class)) {
			ra = (RolesAllowed) beanClass.getAnnotation(RolesAllowed.class);
			if (ra != null) {
				roles = ra.value();
			}
		}
		info = new MethodMetaInfo(type, roles, denyAll);
		// Stored under the lock, so each method's settings are built at most once.
		methodMetaInfos.put(method, info);
		return info;
	}

	public String getRunAs() {
		// Read from beanClass on every call, not cached; returns null when the annotation is
		// absent.
		RunAs runAs = (RunAs) beanClass.getAnnotation(RunAs.class);
		return runAs == null ? null : runAs.value();
	}

	public String[] getDeclareRoles() {
		DeclareRoles roles = (DeclareRoles) beanClass.getAnnotation(DeclareRoles.class);
		return roles == null ? null : roles.value();
	}

	public Method getTimeoutMethod() {
		// Only public methods, including inherited ones, are searched, and the first match is
		// returned. Class.getMethods has no fixed order, so with several @Timeout methods any one
		// of them may be returned.
		for (Method m : beanClass.getMethods()) {
			if (m.isAnnotationPresent(Timeout.class)) {
				return m;
			}
		}
		return null;
	}

	public boolean isApplicationException(Class excep) {
		return excep.isAnnotationPresent(ApplicationException.class);
	}

	public boolean isRollback(Class excep) {
		ApplicationException ae = (ApplicationException) excep.getAnnotation(ApplicationException.class);
		// False both without the annotation and when its rollback attribute is false.
		return ae != null && ae.rollback();
	}

	/**
	 * The class-level @EJB references.
	 */
	public List<EJBReference> getEJBs() {
		return ejbs;
	}

	/**
	 * The class-level @Resource references.
	 */
	public List<ResourceReference> getResources() {
		return resources;
	}

	public List<EnvEntryMetaInfo> getEnv() {
		// Returns a new empty list on each call; the three methods below do the same.
		return new ArrayList<EnvEntryMetaInfo>();
	}

	public List<PersistenceUnitReference> getPersistenceUnit() {
		return new ArrayList<PersistenceUnitReference>();
	}

	public List<PersistenceContextReference> getPersistence() {
		return new ArrayList<PersistenceContextReference>();
	}

	public Map<String, EntityManagerFactory> getPersistenceUnitMap() {
		return new HashMap<String, EntityManagerFactory>();
	}

	/**
	 * The annotated fields and setters of the bean class and its superclasses.
	 */
	public List<Field> getAnnotatedFields() {
		List<Field> fields = new ArrayList<Field>();
		// Walks from the bean class up the superclass chain, stopping before Object, so subclass
		// fields come before inherited ones. Static fields are left out.
		for (Class c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())
						&& (f.isAnnotationPresent(EJB.class) || f.isAnnotationPresent(Resource.class))) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	public List<Method> getAnnotatedMethods() {
		List<Method> methods = new ArrayList<Method>();
		for (Class c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
			// getDeclaredMethods includes non-public methods; unlike the field scan, this loop
			// does not skip static methods.
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(EJB.class) || m.isAnnotationPresent(Resource.class)) {
					methods.add(m);
				}
			}
		}
		return methods;
	}
}
