/*
 * Adapts a Tomcat StandardHost into a virtual host for the application server: it deploys web apps
 * from a directory or a WAR URL, gives each app naming bindings and an optional JACC-based
 * security realm, and removes apps by context path. setNamingServiceInterface creates the host's
 * enterprise naming context and its "env" subcontext. deploy then pushes that context to each
 * app's class loader and fills "env" with EJB links, resource references and environment entries,
 * so the naming service must be set before any deploy. The actual directory deployment is done by
 * the PkuasHostConfig listener installed in the constructor. Most methods wrap their body in iPOJO
 * InstanceManager entry and exit callbacks, and the four state fields are read and written through
 * accessors that can route to that manager.
 */
package pku.as.web.tomcat5;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NamingException;

import org.apache.catalina.Container;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.deploy.ContextEjb;
import org.apache.catalina.deploy.ContextEnvironment;
import org.apache.catalina.deploy.ContextLocalEjb;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.startup.ExpandWar;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.naming.ContextAccessController;

import pku.as.common.mbean.ManageableBean;
import pku.as.container.web.AppContextInfo;
import pku.as.container.web.VirtualApp;
import pku.as.container.web.VirtualHost;
import pku.as.security.SecurityManagerFactoryImpl;
import pku.as.services.naming.ENCManager;
import pku.as.services.naming.NamingServiceInterface;
import pku.as.services.security.SecurityManager;

/**
 * The unchecked suppression covers the raw HashMap in rebindEjb and the raw Sets read in
 * _ipojo_setInstanceManager.
 */
@SuppressWarnings({"serial", "unchecked"})
public class HostWrapper extends StandardHost implements VirtualHost,
		HostWrapperMBean, Pojo {

	// Set once by the constructor before anything else runs. Every callback and every managed
	// field access goes through it, and getComponentInstance returns it.
	private InstanceManager _ipojo_componentManager;
	
	private static Log	log = LogFactory.getLog(HostWrapper.class);

	private boolean logManaged;
	/**
	 * The default config <code>Listener</code> for this Host.
	 */
	protected PkuasHostConfig deployer;

	// When true, deployer is read and written through the manager's getterCallback and
	// setterCallback, and the Java field itself is left untouched.
	private boolean deployerManaged;

	// ---------------------------------------------

	/**
	 * ENC context for this host.
	 */
	private Context enc;

	// Same routing rule as deployerManaged, applied to enc.
	private boolean encManaged;

	/**
	 * Context where environment entries will be bound to.
	 */
	private Context envCtx;

	// Same routing rule as deployerManaged, applied to envCtx.
	private boolean envCtxManaged;

	/**
	 * The name service interface used to maintain this application's ENC.
	 */
	private NamingServiceInterface namingService;

	// Same routing rule as deployerManaged, applied to namingService.
	private boolean namingServiceManaged;

	// Each intercept flag becomes true in _ipojo_setInstanceManager only when the manager
	// registers that method's id. While a flag is false, the method runs with no entry or exit
	// callback.
	private boolean initIntercepted;

	private boolean setNamingServiceInterfaceIntercepted;

	private boolean setNameIntercepted;

	private boolean getBeanNameIntercepted;

	private boolean addChildIntercepted;

	private boolean getAllAppsIntercepted;

	private boolean findAppIntercepted;

	private boolean deployClassLoaderIntercepted;

	private boolean deployUrlClassLoaderIntercepted;

	private boolean createSecurityRealmIntercepted;

	private boolean rebindEjbIntercepted;

	private boolean removeIntercepted;

	private boolean toStringIntercepted;

	// ---------------------------------------------

	/* Constructor */
	public HostWrapper(InstanceManager _manager) {
		// This must come first: every managed and intercept flag is still false until it runs, so
		// both the init check below and the field setters depend on it.
		_ipojo_setInstanceManager(_manager);
		if (initIntercepted) {
			_ipojo_componentManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
		}
		// Declare Local Fields
		setDeployerField(null);
		// The fields are first set to null, through the same accessors, before the body assigns
		// real values.
		setEncField(null);
		setEnvCtxField(null);
		setNamingServiceField(null);
		// Body
		setDeployerField(new PkuasHostConfig());
		// Registering the deployer as a lifecycle listener lets the host's lifecycle events reach
		// PkuasHostConfig, and deploy later calls its deployDirectory directly.
		super.addLifecycleListener(getDeployerField());
		
		// The deployer and the host both get AppWrapper as context class, so deployed contexts are
		// AppWrapper instances; deploy and remove cast to AppWrapper and StandardContext on that
		// basis.
		this.getDeployerField().setContextClass("pku.as.web.tomcat5.AppWrapper");
		super.setContextClass("pku.as.web.tomcat5.AppWrapper");

		Object $result = null;
		if (initIntercepted) {
			_ipojo_componentManager.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", $result);
		}
		return;
	}
	
	/* Accessor Methods To Wrapped Fields */

	private PkuasHostConfig getDeployerField() {
		// Reads go to the field unless the manager registered "deployer"; in that case the
		// manager's getterCallback supplies the value.
		if (!deployerManaged) {
			return deployer;
		}
		return (PkuasHostConfig) (_ipojo_componentManager.getterCallback("deployer"));
	}

	private void setDeployerField(PkuasHostConfig deployer) {
		if (!deployerManaged) {
			this.deployer = deployer;
		} else {
			_ipojo_componentManager.setterCallback("deployer", deployer);
		}
	}

	private Context getEncField() {
		if (!encManaged) {
			return enc;
		}
		return (Context) (_ipojo_componentManager.getterCallback("enc"));
	}

	private void setEncField(Context enc) {
		if (!encManaged) {
			this.enc = enc;
		} else {
			_ipojo_componentManager.setterCallback("enc", enc);
		}
	}

	private Context getEnvCtxField() {
		if (!envCtxManaged) {
			return envCtx;
		}
		return (Context) (_ipojo_componentManager.getterCallback("envCtx"));
	}

	private void setEnvCtxField(Context envCtx) {
		if (!envCtxManaged) {
			this.envCtx = envCtx;
		} else {
			_ipojo_componentManager.setterCallback("envCtx", envCtx);
		}
	}

	private NamingServiceInterface getNamingServiceField() {
		if (!namingServiceManaged) {
			return namingService;
		}
		return (NamingServiceInterface) (_ipojo_componentManager
				.getterCallback("namingService"));
	}

	private void setNamingServiceField(NamingServiceInterface namingService) {
		if (!namingServiceManaged) {
			this.namingService = namingService;
		} else {
			_ipojo_componentManager.setterCallback("namingService",
					namingService);
		}
	}

	public void setNamingServiceInterface(
			NamingServiceInterface ns) {
		if (setNamingServiceInterfaceIntercepted) {
			_ipojo_componentManager.entryCallback("setNamingServiceInterfacepku_as_services_naming_NamingServiceInterface");
		}

		// The service is stored first because the next line reads it back through the accessor,
		// which may go to the manager.
		setNamingServiceField(ns);
		try {
			// Builds the host-wide context: UserTransaction becomes a LinkRef to
			// java:transaction/UserTransaction, and "env" is the subcontext that deploy and
			// rebindEjb bind into. On a NamingException the remaining steps are skipped and the
			// error is only logged.
			this.setEncField(getNamingServiceField()
					.createEnerpriseNamingContext());
			getEncField().bind("UserTransaction",
					new LinkRef("java:transaction/UserTransaction"));
			setEnvCtxField(getEncField().createSubcontext("env"));
		} catch (NamingException e) {
			log.error("Naming exception during construction.", e);
		}

		Object $result = null;
		if (setNamingServiceInterfaceIntercepted) {
			_ipojo_componentManager.exitCallback("setNamingServiceInterfacepku_as_services_naming_NamingServiceInterface", $result);
		}
		return;

	}

	/**
	 * Sets the host name and places the work directory for this host
	 * under the repository.
	 */
	@Override
	public void setName(String name) {
		if (setNameIntercepted) {
			_ipojo_componentManager.entryCallback("setNamejava_lang_String");
		}

		// The name is stored on the host first; the work directory below is built from the same
		// argument.
		super.setName(name);

		// The work directory is <pkuas.repository>/work/<name>. For example, repository /opt/as
		// and name localhost give /opt/as/work/localhost on Unix. A relative repository is taken
		// from the working directory (Tomcat would take it from web.home).
		super.setWorkDir(new File(System.getProperty("pkuas.repository")
				+ File.separator + "work" + File.separator + name).getAbsolutePath());

		Object $result = null;
		if (setNameIntercepted) {
			_ipojo_componentManager.exitCallback("setNamejava_lang_String", $result);
		}
		return;

	}

	/**
	 * Return the bean name.
	 */
	public String getBeanName() {
		if (getBeanNameIntercepted) {
			_ipojo_componentManager.entryCallback("getBeanName");
		}

		// The bean name is the host name as held by StandardHost.
		String $result = super.getName();

		if (getBeanNameIntercepted) {
			_ipojo_componentManager.exitCallback("getBeanName", $result);
		}
		return $result;
	}

	public void addChild(
			ManageableBean child) throws IllegalArgumentException {
		if (addChildIntercepted) {
			_ipojo_componentManager.entryCallback("addChildpku_as_common_mbean_ManageableBean");
		}

		// Only AppWrapper children are accepted. Any other bean is logged and ignored, and the
		// method returns normally without throwing.
		if (!(child instanceof AppWrapper)) {
			if (log.isErrorEnabled())
				log
						.error("Trying to bind wrong type of Application.Check your service configuration file.");

			Object $result = null;
			if (addChildIntercepted) {
				_ipojo_componentManager.exitCallback("addChildpku_as_common_mbean_ManageableBean", $result);
			}
			return;
		}

		// The cast selects StandardHost.addChild(Container), which makes the app a child that
		// findChild can then find by name.
		super.addChild((AppWrapper) child);

		Object $result = null;
		if (addChildIntercepted) {
			_ipojo_componentManager.exitCallback("addChildpku_as_common_mbean_ManageableBean", $result);
		}
		return;
	}

	/**
	 * Returns the names of all applications deployed on this host.
	 */
	public final String[] getAllApps() {
		if (getAllAppsIntercepted) {
			_ipojo_componentManager.entryCallback("getAllApps");
		}

		// Names come back in the order findChildren returns them, and a host with no children
		// gives an empty array.
		Container[] children = super.findChildren();
		String[] appNames = new String[children.length];

		for (int i = 0; i < children.length; i++) {
			appNames[i] = children[i].getName();
		}

		if (getAllAppsIntercepted) {
			_ipojo_componentManager.exitCallback("getAllApps", appNames);
		}
		return appNames;
	}

	/**
	 * Returns the application bound to the given context path, or null.
	 */
	public final VirtualApp findApp(String context) {
		if (findAppIntercepted) {
			_ipojo_componentManager.entryCallback("findAppjava_lang_String");
		}

		// Lookup is by child name, which equals the context root used in deploy. A missing child,
		// or one that is not a VirtualApp, yields null.
		Container con = super.findChild(context);
		VirtualApp app;
		if (con == null || !(con instanceof VirtualApp)) {
			app = null;
			if (findAppIntercepted) {
				_ipojo_componentManager.exitCallback("findAppjava_lang_String", app);
			}
			return app;
		}
		app = (VirtualApp) con;

		if (findAppIntercepted) {
			_ipojo_componentManager.exitCallback("findAppjava_lang_String", app);
		}
		return app;
	}

	public VirtualApp deploy(
			AppContextInfo info,
			ClassLoader parent) throws IOException {
		if (deployClassLoaderIntercepted) {
			_ipojo_componentManager.entryCallback("deploypku_as_container_web_AppContextInfojava_lang_ClassLoader");
		}

		// When docBase does not exist on disk, null is returned before the deployer is called at
		// all.
		File baseDir = new File(info.getDocBase());

		if (!baseDir.exists()) {
			VirtualApp app = null;
			if (deployClassLoaderIntercepted) {
				_ipojo_componentManager.exitCallback("deploypku_as_container_web_AppContextInfojava_lang_ClassLoader", app);
			}
			return app;
		}

		// The deployer creates the context under contextRoot, and the findApp call below looks it
		// up by that same name to get the new app.
		this.getDeployerField().deployDirectory(info.getContextRoot(), baseDir,
				info.getDocBase(), parent);

		VirtualApp app = findApp(info.getContextRoot());
		if (app != null) {
			org.apache.catalina.Context context = (org.apache.catalina.Context) app;
			// if realm set
			if (info.getRealm() != null && app instanceof AppWrapper) {
				// Create the realm
				this.createSecurityRealm4App(info, (AppWrapper) app);
			}
			if (info.getRealm() == null) {
				this.log.debug("Security realm is null.");
			}

			// bind ENC for web component
			if (context.getLoader().getClassLoader() != null) {
				ENCManager.pushWebEnc(context.getLoader().getClassLoader(),
						this.getEncField());
			} else
				this.log.error("context class loader is null!");
			// bind reference now only for standard context
			if (context instanceof StandardContext) {
				StandardContext con = (StandardContext) context;

				// bind ejbs which are deployed before
				ContextAccessController.setWritable(((AppWrapper) con)
						.getNamingContextName(), con);

				ContextEjb[] ejbs = con.getNamingResources().findEjbs();
				String ejbLink;
				// Remote EJB references that carry an ejb-link are bound through the remote name
				// map; references without a link are skipped.
				for (int i = 0; i < ejbs.length; i++) {
					ejbLink = ejbs[i].getLink();
					if (ejbLink != null)
						this.rebindEjb(info, ejbs[i].getName(), ejbLink, true);
				}

				ContextLocalEjb[] localEjbs = con.getNamingResources()
						.findLocalEjbs();
				// Local EJB references go the same way as the remote ones, but through the local
				// name map (isRemote false).
				for (int i = 0; i < localEjbs.length; i++) {
					ejbLink = localEjbs[i].getLink();
					if (ejbLink != null)
						this.rebindEjb(info, localEjbs[i].getName(), ejbLink,
								false);
				}

				ContextResource[] resourceRefs = con.getNamingResources()
						.findResources();
				ContextResource resourceRef = null;
				String name = null, type = null;
				// Each resource reference is bound by name to the content info gives for that name
				// and type. A failed bind is printed and the loop moves on to the next entry.
				for (int i = 0; i < resourceRefs.length; i++) {
					resourceRef = resourceRefs[i];
					name = resourceRef.getName();
					type = resourceRef.getType();
					try {
						ENCManager.bind(this.getEnvCtxField(), name, info
								.getResRefContent(name, type));

					} catch (NamingException e) {
						
						e.printStackTrace();
					}
				}

				ContextEnvironment[] envs = con.getNamingResources()
						.findEnvironments();
				ContextEnvironment env = null;
				// Environment entries are bound with their declared value, and a failure is
				// handled the same way as for resources.
				for (int i = 0; i < envs.length; i++) {
					env = envs[i];
					name = env.getName();
					try {
						ENCManager.bind(this.getEnvCtxField(), name, env
								.getValue());
					} catch (NamingException e) {
						
						e.printStackTrace();
					}
				}
			}
		} else {
			// If no app is found after deployDirectory, the failure is logged and null is returned
			// to the caller.
			if (log.isErrorEnabled())
				log.error("Deployment error on context: "
						+ info.getContextRoot());
		}

		if (deployClassLoaderIntercepted) {
			_ipojo_componentManager.exitCallback("deploypku_as_container_web_AppContextInfojava_lang_ClassLoader", app);
		}
		return app;
	}

	public VirtualApp deploy(AppContextInfo info,
			URL war, ClassLoader parent) throws IOException {
		if (deployUrlClassLoaderIntercepted) {
			_ipojo_componentManager.entryCallback("deploypku_as_container_web_AppContextInfojava_net_URLjava_lang_ClassLoader");
		}

		// Overwrites the docBase in info with the expanded WAR location, then deploys it as a
		// directory. Tomcat expands a jar: URL into a host's appBase: a host whose appBase is the
		// war's folder puts a.war beside it, into a/. It keeps a folder that is already there, so
		// the folder that an earlier a.war left is deleted first.
		File warFile = new File(war.getFile());
		// Example: war file:/d/shop.war gives warFile /d/shop.war and expanded "shop", so /d/shop
		// is deleted first. Only a trailing lowercase ".war" is stripped.
		String expanded = warFile.getName().replaceFirst("\\.war$", "");
		ExpandWar.delete(new File(warFile.getParentFile(), expanded));
		// This host exists only to give ExpandWar an appBase of /d. It is never added to any
		// container.
		StandardHost warFolder = new StandardHost();
		warFolder.setAppBase(warFile.getParent());
		// Continuing the example, jar:file:/d/shop.war!/ is expanded into /d/shop, and the path
		// ExpandWar returns becomes the new docBase.
		info.setDocBase(ExpandWar.expand(warFolder, new URL("jar:" + war + "!/"), expanded));

		// The expanded folder is then deployed through the directory path, which returns null if
		// the folder is missing.
		VirtualApp app = this.deploy(info, parent);

		if (deployUrlClassLoaderIntercepted) {
			_ipojo_componentManager.exitCallback("deploypku_as_container_web_AppContextInfojava_net_URLjava_lang_ClassLoader", app);
		}
		return app;
	}

	/**
	 * 
	 * @param info
	 * @param app
	 */
	private void createSecurityRealm4App(
			AppContextInfo info, AppWrapper app) {
		if (createSecurityRealmIntercepted) {
			_ipojo_componentManager.entryCallback("createSecurityRealm4Apppku_as_container_web_AppContextInfopku_as_web_tomcat5_AppWrapper");
		}

		// The realm is built from the realm name and the policy context id of the module, the
		// application path and the module URI, under which the application removes the module's
		// authorization manager at undeploy. The app is started again after the realm is set,
		// and a start failure is only logged.
		String rname = info.getRealm();
		// Example: appPath /apps/a and uri web.war give pid /apps/a/web.war on Unix.
		String pid = info.getAppPath() + File.separator + info.getUri();
		JACCRealm realm = new JACCRealm(rname, pid, app);

		app.setRealm(realm);

		try {
			app.start();

		} catch (Exception e) {
			this.log.error("Error starting application after realm.", e);
		}

		// The manager holds the constraints that the started app read from web.xml as JACC
		// permissions, committed when the application starts.
		SecurityManager sm = SecurityManagerFactoryImpl.getInstance().getSecurityManager(rname);
		// If no security manager is registered under the realm name, the app keeps its realm but
		// gets no authorization manager.
		if (sm != null) {
			WarAuthorizationManager wam = new WarAuthorizationManager(pid, sm);
			wam.translatePolicyStatements(app.getSecurityInfo());
			sm.putAuthorizationManager(pid, wam);
		}

		Object $result = null;
		if (createSecurityRealmIntercepted) {
			_ipojo_componentManager.exitCallback("createSecurityRealm4Apppku_as_container_web_AppContextInfopku_as_web_tomcat5_AppWrapper", $result);
		}
		return;
	}

	/**
	 * @param info
	 * @param ejbRef
	 * @param ejbLink
	 * @param isRemote
	 */
	private void rebindEjb(AppContextInfo info,
			String ejbRef, String ejbLink, boolean isRemote) {
		if (rebindEjbIntercepted) {
			_ipojo_componentManager.entryCallback("rebindEjbpku_as_container_web_AppContextInfojava_lang_Stringjava_lang_Stringboolean");
		}

		// isRemote chooses which of info's name maps (remote or local) the link is resolved in.
		HashMap mapping = isRemote ? info.getEjbName2Jndi() : info
				.getEjbName2LocalJndi();
		String jndi = null;

		// A plain link is used directly as the map key. A "path#name" link is resolved against the
		// module's location, relative to the application path.
		if (ejbLink.indexOf("#") == -1) {

			jndi = (String) mapping.get(ejbLink);

		} else {

			String relModName = "";
			// Example: appPath /apps/a, uri web and link ../ejb.jar#Cart give
			// /apps/a/web/../ejb.jar, which canonicalizes to /apps/a/ejb.jar.
			File modFile = new File(info.getAppPath() + File.separator
					+ info.getUri() + File.separator
					+ ejbLink.substring(0, ejbLink.indexOf("#")));

			// If the referenced module file does not exist, jndi stays null.
			if (modFile.exists()) {
				try {
					// Cutting appPath's length off the canonical path gives "/ejb.jar" in the
					// example. If getCanonicalPath throws, relModName stays empty.
					relModName = modFile.getCanonicalPath().substring(
							info.getAppPath().length());
				} catch (IOException e) {
				}
				// Backslashes become slashes, so the key uses '/' separators on every platform.
				while (relModName.indexOf("\\") != -1) {
					relModName = relModName.replace('\\', '/');
				}
				// The example yields the key "/ejb.jar#Cart".
				String absPath = relModName + "#"
						+ ejbLink.substring(ejbLink.indexOf("#") + 1);

				jndi = (String) mapping.get(absPath);
			}
		}

		try {
			// The reference is bound in the shared "env" context as a LinkRef to the looked-up
			// JNDI name, and a bind failure is printed.
			ENCManager.bind(this.getEnvCtxField(), ejbRef, new LinkRef(jndi));
		} catch (NamingException e) {
			
			e.printStackTrace();
		}

		Object $result = null;
		if (rebindEjbIntercepted) {
			_ipojo_componentManager.exitCallback("rebindEjbpku_as_container_web_AppContextInfojava_lang_Stringjava_lang_Stringboolean", $result);
		}
		return;
	}

	/**
	 * Removes an application out of the container.
	 */
	public void remove(String uri) throws IOException {
		if (removeIntercepted) {
			_ipojo_componentManager.entryCallback("removejava_lang_String");
		}

		if (uri == null) {
			Object $result = null;
			if (removeIntercepted) {
				_ipojo_componentManager.exitCallback("removejava_lang_String", $result);
			}
			return;
		}

		// A null uri or an unknown child leaves the host unchanged. Otherwise the deployer forgets
		// the app and removes it from the host, which stops it: HostConfig does both only for a
		// name marked as serviced. The connectors' mappers drop the context only when it is
		// destroyed.
		Container app = findChild(uri);
		if (app == null) {
			Object $result = null;
			if (removeIntercepted) {
				_ipojo_componentManager.exitCallback("removejava_lang_String", $result);
			}
			return;
		}

		// The serviced mark is set just for the unmanageApp call and cleared right after it.
		this.getDeployerField().addServiced(app.getName());
		this.getDeployerField().unmanageApp(app.getName());
		this.getDeployerField().removeServiced(app.getName());
		try {
			((StandardContext) app).destroy();
		} catch (Exception e) {
			// A failed destroy is logged. By this point the deployer has already dropped the app.
			log.error("Error destroying context " + uri, e);
		}

		Object $result = null;
		if (removeIntercepted) {
			_ipojo_componentManager.exitCallback("removejava_lang_String", $result);
		}
		return;
	}

	/**
	 * Returns the parent's name followed by this host's name.
	 */
	@Override
	public String toString() {
		if (toStringIntercepted) {
			_ipojo_componentManager.entryCallback("toString");
		}

		// Example: a host named localhost with no parent gives HostWrapper[localhost]; with a
		// parent, the parent's toString and a dot come first.
		StringBuffer sb = new StringBuffer();

		if (this.getParent() != null) {

			sb.append(this.getParent().toString());

			sb.append(".");

		}

		sb.append("HostWrapper[");

		sb.append(this.getName());

		sb.append("]");
		String $result = sb.toString();

		if (toStringIntercepted) {
			_ipojo_componentManager.exitCallback("toString", $result);
		}
		return $result;
	}

	// Runs once, from the constructor, and no flag is ever reset afterwards. Field ids are plain
	// field names, and method ids are the method name followed by its parameter types with dots
	// turned into underscores. A null set leaves those flags false.
	private void _ipojo_setInstanceManager(InstanceManager manager) {
		_ipojo_componentManager = manager;
		Set registredFields = _ipojo_componentManager.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("log")) {
				logManaged = true;
			}
			if (registredFields.contains("deployer")) {
				deployerManaged = true;
			}
			if (registredFields.contains("envCtx")) {
				envCtxManaged = true;
			}
			if (registredFields.contains("namingService")) {
				namingServiceManaged = true;
			}
			if (registredFields.contains("enc")) {
				encManaged = true;
			}
		}
		Set registredMethods = _ipojo_componentManager.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
				initIntercepted = true;
			}
			if (registredMethods.contains("setNamingServiceInterfacepku_as_services_naming_NamingServiceInterface")) {
				setNamingServiceInterfaceIntercepted = true;
			}
			if (registredMethods.contains("setNamejava_lang_String")) {
				setNameIntercepted = true;
			}
			if (registredMethods.contains("getBeanName")) {
				getBeanNameIntercepted = true;
			}
			if (registredMethods.contains("addChildpku_as_common_mbean_ManageableBean")) {
				addChildIntercepted = true;
			}
			if (registredMethods.contains("getAllApps")) {
				getAllAppsIntercepted = true;
			}
			if (registredMethods.contains("findAppjava_lang_String")) {
				findAppIntercepted = true;
			}
			if (registredMethods.contains("deploypku_as_container_web_AppContextInfojava_lang_ClassLoader")) {
				deployClassLoaderIntercepted = true;
			}
			if (registredMethods.contains("deploypku_as_container_web_AppContextInfojava_net_URLjava_lang_ClassLoader")) {
				deployUrlClassLoaderIntercepted = true;
			}
			if (registredMethods.contains("createSecurityRealm4Apppku_as_container_web_AppContextInfopku_as_web_tomcat5_AppWrapper")) {
				createSecurityRealmIntercepted = true;
			}
			if (registredMethods.contains("rebindEjbpku_as_container_web_AppContextInfojava_lang_Stringjava_lang_Stringboolean")) {
				rebindEjbIntercepted = true;
			}
			if (registredMethods.contains("removejava_lang_String")) {
				removeIntercepted = true;
			}
			if (registredMethods.contains("toString")) {
				toStringIntercepted = true;
			}
		}
	}

	// The manager is returned as the ComponentInstance for this object.
	public ComponentInstance getComponentInstance() {
		return _ipojo_componentManager;
	}
}
