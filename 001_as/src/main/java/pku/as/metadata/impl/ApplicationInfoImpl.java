/*
 * Gathers an application's deployment information in stages and builds bean and web components
 * from it. The buildApplication methods fill the module lists, buildPkuApp sets the realm and role
 * mapping, and buildEjbJar, buildPkuas and buildBMI store each module's parsed descriptors or
 * annotation metadata, keyed by module name. buildComponents must run after these, because it
 * turns every EJB module's entries into BeanDeploymentInfo objects and indexes their JNDI names.
 * buildWebComponents does the same for the web modules. Each component is handed this instance,
 * through which it can reach the stored descriptors.
 */
package pku.as.metadata.impl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

import pku.as.metadata.ApplicationInfo;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.DeploymentException;
import pku.as.metadata.EjbTypes;
import pku.as.metadata.WebMetaData;
import pku.as.metadata.ejb3.BeanMetaInfo;
import pku.as.metadata.ejb3.impl.MessageDrivenBeanMetaData;
import pku.as.metadata.ejb3.impl.SessionBeanMetaData;
import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.ejbjar.EjbJar;
import pku.as.metadata.marshal.ejbjar.EnterpriseBeansItem;
import pku.as.metadata.marshal.pkuas.Ejb;
import pku.as.metadata.marshal.pkuas.PkuasEjbJar;

/**
 * Deployment information of one application, read from its descriptors: META-INF/application.xml
 * (the modules), META-INF/security.xml (the realm and each user's roles), META-INF/protocol.xml,
 * and per EJB module META-INF/ejb-jar.xml with META-INF/pkuas-ejb.xml (EJB 2.0) or the annotations
 * of its classes (EJB 3.0).
 */
public class ApplicationInfoImpl implements ApplicationInfo {

	private static final Log logger = LogFactory.getLog(ApplicationInfoImpl.class);

	private String appPath;

	private String appName;

	private String realm;

	/**
	 * Maps a user name to that user's role names from security.xml; a user listed twice keeps only
	 * the later roles.
	 */
	private HashMap<String, Collection<String>> realmMapping = new HashMap<String, Collection<String>>();

	private List<String> ejbJarModule = new ArrayList<String>();

	/**
	 * Each entry is a two-element list holding the module file first and its context root second;
	 * buildWebComponents reads it by index.
	 */
	private List<List<String>> webJarModule = new ArrayList<List<String>>();

	/**
	 * Class loader per EJB module name, set by addEjbCL; this class only stores it and returns it.
	 */
	private Map<String, ClassLoader> ejbCLs = new HashMap<String, ClassLoader>();

	private Map<String, List<Class>> ejbClassMap = new HashMap<String, List<Class>>();

	private Map<String, EjbJar> ejbJars = new HashMap<String, EjbJar>();

	/**
	 * Module name to a map from ejb-name to that bean's pkuas-ejb.xml entry.
	 */
	private Map<String, Map<String, Ejb>> pkuasEjbs = new HashMap<String, Map<String, Ejb>>();

	/**
	 * Module name to a map from ejb-name to BeanMetaInfo. The inner maps are LinkedHashMaps, so
	 * buildComponents creates EJB 3.0 components in class-list order.
	 */
	private Map<String, Map<String, BeanMetaInfo>> bmis = new LinkedHashMap<String, Map<String, BeanMetaInfo>>();

	private List<BeanDeploymentInfo> componentList = new ArrayList<BeanDeploymentInfo>();

	private List<WebMetaData> webCompList = new ArrayList<WebMetaData>();

	/**
	 * ejb-name to JNDI name, filled by buildComponents. It is keyed by ejb-name alone, so equal
	 * names in two modules overwrite each other.
	 */
	private HashMap ejbName2Jndi = new HashMap();

	private HashMap ejbName2LocalJndi = new HashMap();

	public ApplicationInfoImpl(String appPath) {
		this.appPath = appPath;
		// The application name is the last path element; a path ending in "shop.ear" gives
		// "shop.ear".
		this.appName = new File(appPath).getName();
	}

	public String getAppName() {
		return appName;
	}

	public String getAppPath() {
		return appPath;
	}

	public String getRealm() {
		return realm;
	}

	public HashMap<String, Collection<String>> getRealmMapping() {
		return realmMapping;
	}

	public List<BeanDeploymentInfo> getComponentList() {
		return componentList;
	}

	public List<WebMetaData> getWebCompList() {
		return webCompList;
	}

	public HashMap getEjbName2Jndi() {
		return ejbName2Jndi;
	}

	public HashMap getEjbName2LocalJndi() {
		return ejbName2LocalJndi;
	}

	public List getEjbJarModule() {
		return ejbJarModule;
	}

	public List getWebJarModule() {
		return webJarModule;
	}

	/**
	 * application.xml: each module/ejb names an EJB module, each module/web a web module
	 * (web-uri, context-root).
	 */
	public void buildApplication(InputStream in) throws Exception {
		Element root = Node.parse(in);
		// Only direct module children of the root are read. An ejb child adds its text as a
		// module; a web child adds a (web-uri, context-root) pair, and a missing part becomes
		// null.
		for (Object o : root.getChildren()) {
			Element module = (Element) o;
			if (!module.getName().equals("module")) {
				continue;
			}
			for (Object c : module.getChildren()) {
				Element e = (Element) c;
				if (e.getName().equals("ejb")) {
					ejbJarModule.add(e.getTextTrim());
				} else if (e.getName().equals("web")) {
					List<String> web = new ArrayList<String>();
					web.add(childText(e, "web-uri"));
					web.add(childText(e, "context-root"));
					webJarModule.add(web);
				}
			}
		}
	}

	/**
	 * Without application.xml every .jar in the application folder is an EJB module and every
	 * .war a web module whose context root is its name.
	 */
	public void buildApplication() throws Exception {
		// File.list returns null when appPath is not a readable directory, which leaves both
		// module lists empty.
		String[] names = new File(appPath).list();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (name.startsWith("tmp")) {
				continue;
			}
			if (name.endsWith(".jar")) {
				ejbJarModule.add(name);
			} else if (name.endsWith(".war")) {
				List<String> web = new ArrayList<String>();
				web.add(name);
				// Drops the four-character ".war" suffix, so "shop.war" gets the context root
				// "shop".
				web.add(name.substring(0, name.length() - 4));
				webJarModule.add(web);
			}
		}
	}

	/**
	 * security.xml: the realm element names the application's security realm, each user element
	 * (attribute name) lists its role elements.
	 */
	public void buildPkuApp(InputStream in) throws Exception {
		Element root = Node.parse(in);
		// realm stays null when security.xml has no realm child.
		realm = childText(root, "realm");
		for (Object o : root.getChildren("user")) {
			Element user = (Element) o;
			List<String> roles = new ArrayList<String>();
			for (Object r : user.getChildren("role")) {
				roles.add(((Element) r).getTextTrim());
			}
			// A user without a name attribute is stored under a null key, which HashMap accepts.
			realmMapping.put(user.getAttributeValue("name"), roles);
		}
	}

	/**
	 * protocol.xml: read for well-formedness; no setting of it is used.
	 */
	public void buildProtocol(InputStream in) throws Exception {
		Node.parse(in);
	}

	public void buildPkuas(String moduleName, InputStream in) throws Exception {
		PkuasEjbJar jar = PkuasEjbJar.unmarshal(in);
		Map<String, Ejb> ejbs = new HashMap<String, Ejb>();
		for (int i = 0; i < jar.getEjbCount(); i++) {
			Ejb ejb = jar.getEjb(i);
			// Entries are keyed by the ejb-name text, so a later entry with the same name replaces
			// the earlier one.
			ejbs.put(ejb.getEjbName().getContent(), ejb);
		}
		pkuasEjbs.put(moduleName, ejbs);
	}

	public void buildEjbJar(String moduleName, InputStream in) throws Exception {
		ejbJars.put(moduleName, EjbJar.unmarshal(in));
	}

	/**
	 * Reads the annotations of each session or message-driven bean class of an EJB 3.0 module; its
	 * ejb-jar.xml, if any, adds nothing.
	 */
	public void buildBMI(String moduleName, List<Class> classList, URL ejbJarUrl) throws Exception {
		// Beans are keyed by ejb-name, so a second class with the same name replaces the first. A
		// null class list still stores an empty map for the module.
		Map<String, BeanMetaInfo> beans = new LinkedHashMap<String, BeanMetaInfo>();
		if (classList != null) {
			for (Class clazz : classList) {
				if (BeanMetaInfo.isBean(clazz)) {
					BeanMetaInfo bmi = BeanMetaInfo.create(clazz);
					beans.put(bmi.getEjbName(), bmi);
				}
			}
		}
		bmis.put(moduleName, beans);
	}

	/**
	 * Creates the deployment information of every bean of every module; session, message-driven
	 * and BMP entity beans are deployed.
	 */
	public void buildComponents() throws Exception {
		// Modules are handled in the order buildApplication listed them. One module may give both
		// EJB 2.0 components from ejb-jar.xml and EJB 3.0 ones from annotations.
		for (String moduleName : ejbJarModule) {
			EjbJar jar = ejbJars.get(moduleName);
			if (jar != null) {
				for (int i = 0; i < jar.getEnterpriseBeansItemCount(); i++) {
					EnterpriseBeansItem item = jar.getEnterpriseBeansItem(i);
					String ejbName = item.getEjbName().getContent();
					boolean entity = "entity".equals(item.getKind());
					// Only the session, message-driven and entity kinds pass. Any other element
					// name under enterprise-beans aborts the whole build.
					if (!"session".equals(item.getKind()) && !"message-driven".equals(item.getKind())
							&& !entity) {
						throw new DeploymentException("Bean " + ejbName + ": " + item.getKind()
								+ " beans are not supported");
					}
					// Entity beans are accepted only with bean-managed persistence; a
					// persistence-type of Container, in any letter case, is refused.
					if (entity && "Container".equalsIgnoreCase(item.getPersistenceType().getContent())) {
						throw new DeploymentException("Bean " + ejbName + ": CMP entity beans are not converted");
					}
					// Every ejb-jar.xml bean needs a pkuas-ejb.xml entry in the same module, so
					// buildPkuas must have run for that module first.
					if (getPkuasEjb(moduleName, ejbName) == null) {
						throw new DeploymentException("Bean " + ejbName + " has no entry in pkuas-ejb.xml");
					}
					if ("message-driven".equals(item.getKind())) {
						componentList.add(new MessageDrivenMetaData(this, moduleName, ejbName));
					} else if (entity) {
						componentList.add(new EntityMetaData(this, moduleName, ejbName));
					} else {
						componentList.add(new SessionMetaData(this, moduleName, ejbName));
					}
				}
			}
			Map<String, BeanMetaInfo> beans = bmis.get(moduleName);
			if (beans != null) {
				for (String ejbName : beans.keySet()) {
					// Any annotated bean that is not message-driven becomes a session component.
					if (beans.get(ejbName).getEjbType() == EjbTypes.MESSAGE_DRIVEN) {
						componentList.add(new MessageDrivenBeanMetaData(this, moduleName, ejbName));
					} else {
						componentList.add(new SessionBeanMetaData(this, moduleName, ejbName));
					}
				}
			}
		}
		// Runs only after all modules are done, so both maps cover every component. A component
		// that returns null for a name is left out of that map.
		for (BeanDeploymentInfo bdi : componentList) {
			// a message-driven bean's JNDI name is its destination's
			if (bdi.getJndiName() != null && !bdi.isMessageDriven()) {
				ejbName2Jndi.put(bdi.getEjbName(), bdi.getJndiName());
			}
			if (bdi.getLocalJndiName() != null) {
				ejbName2LocalJndi.put(bdi.getEjbName(), bdi.getLocalJndiName());
			}
		}
		logger.debug("Application " + appName + ": " + componentList.size() + " beans");
	}

	public void buildWebComponents() throws Exception {
		for (List<String> web : webJarModule) {
			// Index 0 is the module file and index 1 the context root, as the buildApplication
			// methods stored them.
			webCompList.add(new WebMetaData(web.get(0), web.get(1)));
		}
	}

	public void addEjbCL(String moduleName, ClassLoader cl) {
		ejbCLs.put(moduleName, cl);
	}

	public ClassLoader getEjbCL(String moduleName) {
		return ejbCLs.get(moduleName);
	}

	public void addEjbClassMap(String moduleName, List<Class> classList) {
		ejbClassMap.put(moduleName, classList);
	}

	public List<Class> getEjbClassMap(String moduleName) {
		return ejbClassMap.get(moduleName);
	}

	public EjbJar getEjbJar(String moduleName) {
		return ejbJars.get(moduleName);
	}

	public EnterpriseBeansItem getEnterpriseBean(String moduleName, String ejbName) {
		EjbJar jar = ejbJars.get(moduleName);
		// Linear scan in which the first matching entry wins. It gives null for a module without
		// ejb-jar.xml or for an unknown name.
		for (int i = 0; jar != null && i < jar.getEnterpriseBeansItemCount(); i++) {
			if (jar.getEnterpriseBeansItem(i).getEjbName().getContent().equals(ejbName)) {
				return jar.getEnterpriseBeansItem(i);
			}
		}
		return null;
	}

	public Ejb getPkuasEjb(String moduleName, String ejbName) {
		Map<String, Ejb> ejbs = pkuasEjbs.get(moduleName);
		// Null when either the module or the bean has no entry.
		return ejbs == null ? null : ejbs.get(ejbName);
	}

	public BeanMetaInfo getBmi(String moduleName, String ejbName) {
		Map<String, BeanMetaInfo> beans = bmis.get(moduleName);
		return beans == null ? null : beans.get(ejbName);
	}

	public BeanDeploymentInfo getComponent(String moduleName, String ejbName) {
		// Linear scan over every component, matching both module and ejb-name. It gives null
		// before buildComponents has run or when nothing matches.
		for (BeanDeploymentInfo bdi : componentList) {
			if (bdi.getModuleName().equals(moduleName) && bdi.getEjbName().equals(ejbName)) {
				return bdi;
			}
		}
		return null;
	}

	private static String childText(Element e, String name) {
		// Matches children by local name whatever their namespace, and returns the trimmed text of
		// the first match, or null when there is none.
		for (Object o : e.getChildren()) {
			Element c = (Element) o;
			if (c.getName().equals(name)) {
				return c.getTextTrim();
			}
		}
		return null;
	}
}
