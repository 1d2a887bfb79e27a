/*
 * Builds an ApplicationInfo for an application directory or for a single EJB jar. The constructor
 * creates the metadata object and makes the injection deployers named in the server configuration.
 * buildApplication reads the optional descriptors through the application class loader and copies
 * each EJB jar to a temporary name with its own EJBClassLoader. It then unpacks web modules when
 * asked, builds bean metadata per descriptor version, initializes and binds every bean, and runs
 * the injection deployers. buildModule does only the jar and bean steps, treating the last path
 * segment as the single module.
 */
package pku.as.application;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.EJBVersion;
import pku.as.container.app.AppClassLoader;
import pku.as.container.ejb.EJBClassLoader;
import pku.as.container.spi.InjectionDeployer;
import pku.as.invocation.ServerConfig;
import pku.as.metadata.ApplicationInfo;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.MetaDataFacade;
import pku.as.utility.FileUtil;
import pku.as.utility.IDGenerator;
import pku.as.utility.JarMaker;

/**
 * Handling meta data of ApplicationInfo creation.
 */

public class ApplicationDeployer {

	private static final Log logger = LogFactory
			.getLog(ApplicationDeployer.class);
	
	public static final String EJB_JAR_XML_FILENAME = "META-INF/ejb-jar.xml";

	public static final String PKUAS_EJB_XML_FILENAME = "META-INF/pkuas-ejb.xml";

	public static final String APPLICATION_XML_FILENAME = "META-INF/application.xml";

	public static final String PKUAS_SECURITY_FILENAME = "META-INF/security.xml";

	public static final String PROTOCOL_XML_FILENAME = "META-INF/protocol.xml";

	private AppClassLoader appClassLoader = null;

	private ApplicationInfo appInfo = null;

	private List<InjectionDeployer> injectionDeployerList = null;

	/**
	 * Constructor of ApplicationDeployer.
	 * 
	 * @param cl
	 *            application class loader.
	 * @param appPath
	 *            application path.
	 */
	public ApplicationDeployer(AppClassLoader cl, String appPath) {
		appClassLoader = cl;
		// The metadata object is made once here, and every build step below fills this same
		// object.
		appInfo = MetaDataFacade.createApplicationInfo(appPath);
		injectionDeployerList = new LinkedList<InjectionDeployer>();
		initInjectionDepoyerList();
	}

	private void initInjectionDepoyerList() {
		// Each entry is a class name made with its no-argument constructor. A class that cannot be
		// found, created or accessed is logged and skipped. One that does not implement
		// InjectionDeployer throws ClassCastException out of the constructor.
		List list = ServerConfig.getDeployerList();
		for (int i = 0; i < list.size(); i++) {
			try {
				InjectionDeployer deployer = 
					(InjectionDeployer) Class.forName((String) list.get(i))
						.newInstance();
				addInjectionDeployer(deployer);
			} catch (ClassNotFoundException ex) {
				logger.warn("Cannot load InjectionDeployer Class : "
						+ list.get(i));
			} catch (InstantiationException e) {
				logger.warn("Cannot create InjectionDeployer : " + list.get(i));
			} catch (IllegalAccessException e) {
				logger.warn("IllegalAccess to InjectionDeployer : "
						+ list.get(i));
			}
		}
	}

	public void addInjectionDeployer(InjectionDeployer deployer) {
		injectionDeployerList.add(deployer);
	}

	private void parseApplicationXML() throws Throwable {
		URL applicationUrl = this.appClassLoader
				.findResource(APPLICATION_XML_FILENAME);
		// Without application.xml the no-argument buildApplication is used, so a missing
		// descriptor is not an error; security.xml and protocol.xml below are likewise skipped
		// when absent.
		if (applicationUrl != null) {
			this.appInfo.buildApplication(applicationUrl.openStream());
		} else {
			logger.info("No application.xml found: "
					+ this.appInfo.getAppPath());
			this.appInfo.buildApplication();
		}
	}

	private void parseSecurityXML() throws Throwable {
		URL pkuasAppUrl = appClassLoader
				.findResource(PKUAS_SECURITY_FILENAME);
		if (pkuasAppUrl != null) {
			this.appInfo.buildPkuApp(pkuasAppUrl.openStream());
		}
	}

	private void parseProtocolXML() throws Throwable {
		URL protocolUrl = appClassLoader
				.findResource(PROTOCOL_XML_FILENAME);
		if (protocolUrl != null) {
			this.appInfo.buildProtocol(protocolUrl.openStream());
		}
	}

	private void processEJB() throws Throwable {
		// remove old EJB jar files and copy to tmp jars
		String appPath = appInfo.getAppPath();
		File dir = new File(appPath);
		// Deletes copies left by an earlier run: names ending in .jar or .war, starting with "tmp"
		// and longer than 10 characters. appPath must name an existing directory, since listFiles
		// otherwise returns null.
		File[] jarFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return (name.endsWith(".jar") || name.endsWith(".war"))
						&& name.startsWith("tmp") && name.length() > 10;
			}
		});
		for (int i = 0; i < jarFiles.length; i++) {
			jarFiles[i].delete();
		}
		for (int i = 0; i < this.appInfo.getEjbJarModule().size(); i++) {
			String moduleName = (String) this.appInfo.getEjbJarModule().get(i);
			String from = appPath + File.separator + moduleName;
			// The copy is named "tmp", then the first 10 characters of a new object id, then the
			// module name, so "orders.jar" becomes "tmp" plus 10 characters plus "orders.jar",
			// which the filter above matches on the next run. The module's class loader reads this
			// copy, and the classes it loads are stored per module.
			String to = appPath + File.separator + "tmp"
					+ IDGenerator.newObjectId().toString().substring(0, 10)
					+ moduleName;
			FileUtil.copyFile(from, to, true);
			File toFile = new File(to);
			URL[] urls = { toFile.toURL() };
			EJBClassLoader ecl = new EJBClassLoader(urls, appClassLoader);
			appInfo.addEjbCL(moduleName, ecl);
			List<Class> classList = appClassLoader.loadPackage(ecl, urls);
			appInfo.addEjbClassMap(moduleName, classList);
		}
	}

	private void processWeb(boolean b_modified) throws Throwable {
		// unpack web jar files
		if (b_modified) {
			String appPath = this.appInfo.getAppPath();
			for (int i = 0; i < this.appInfo.getWebJarModule().size(); i++) {
				// Each web module entry is a list whose first element is the war path relative to
				// the application directory.
				List webModule = (List) this.appInfo.getWebJarModule().get(i);
				String from = appPath + File.separator
						+ webModule.get(0);
				// Drops the last four characters and appends "-web": "shop.war" unpacks to
				// "shop-web", where WEB-INF/lib is then created if missing.
				String to = from.substring(0, from.length() - 4) + "-web";
				JarMaker.unpackJar(from, to);
				File t_webLib = new File(new File(to, "WEB-INF"), "lib");
				t_webLib.mkdirs();
			}
		}
	}

	private void buildEJBcomponents() throws Throwable {
		EJBClassLoader ejbCL = null;
		String appPath = this.appInfo.getAppPath();
		List classList = null;
		for (int i = 0; i < this.appInfo.getEjbJarModule().size(); i++) {
			String moduleName = (String) this.appInfo.getEjbJarModule().get(i);
			ejbCL = (EJBClassLoader) this.appInfo.getEjbCL(moduleName);
			classList = this.appInfo.getEjbClassMap(moduleName);
			// A pkuas-ejb.xml in the module, when present, is read before ejb-jar.xml.
			URL pkuasUrl = ejbCL.findResource(PKUAS_EJB_XML_FILENAME);
			if (pkuasUrl == null) {
				logger.info("No pkuas-ejb.xml found: "
						+ this.appInfo.getAppPath());
			} else {
				this.appInfo.buildPkuas(moduleName, pkuasUrl.openStream());
			}

			URL ejbJarUrl = ejbCL.findResource(EJB_JAR_XML_FILENAME);
			// Without ejb-jar.xml the bean metadata is built from the module's loaded classes
			// alone.
			if (ejbJarUrl == null) {
				// create ejbJar info
				logger.info("No ejb-jar.xml found: " + appPath
						+ "/" + moduleName);
				this.appInfo.buildBMI(moduleName, classList, null);
			} else {
				// Version 2.0 is built from the descriptor alone, 3.0 from the classes plus the
				// descriptor, and 2.1 is rejected; any other result adds no bean metadata for that
				// module here.
				EJBVersion version = EJBJarVersion.getEJBJarVersion(ejbJarUrl);
				if (version == EJBVersion.V2_0) {
					// create ejbJar info
					this.appInfo.buildEjbJar(moduleName, ejbJarUrl
							.openStream());
				} else if (version == EJBVersion.V3_0) {					
					this.appInfo.buildBMI(moduleName, classList, ejbJarUrl);
				} else if (version == EJBVersion.V2_1) {
					throw new RuntimeException("EJB 2.1 is not supported.");
				}
			}
		}
		// Runs once, after the metadata of every module has been built.
		this.appInfo.buildComponents();
	}

	/**
	 * Injection deployers run per module once the beans are built and initialized, so that they
	 * see the modules' beans.
	 */
	private void runInjectionDeployers() throws Throwable {
		// Every deployer is called for every module, in list order, with that module's class
		// loader and class list from processEJB.
		for (int i = 0; i < this.appInfo.getEjbJarModule().size(); i++) {
			String moduleName = (String) this.appInfo.getEjbJarModule().get(i);
			EJBClassLoader ejbCL = (EJBClassLoader) this.appInfo.getEjbCL(moduleName);
			List classList = this.appInfo.getEjbClassMap(moduleName);
			for (InjectionDeployer deployer : injectionDeployerList) {
				deployer.deploy(appInfo, moduleName, ejbCL, classList);
			}
		}
	}

	private void initEJBcomponents() throws Throwable {
		// set Bean Data List
		BeanDeploymentInfo bdi = null;
		// Two passes: every bean is initialized before any bean is bound.
		Iterator it = this.appInfo.getComponentList().iterator();
		for (; it.hasNext();) {
			bdi = (BeanDeploymentInfo) it.next();
			bdi.init();
		}
		it = this.appInfo.getComponentList().iterator();
		for (; it.hasNext();) {
			bdi = (BeanDeploymentInfo) it.next();
			bdi.bind();
		}
	}

	/**
	 * Order matters. Descriptors come first, then class loaders, then web unpacking, then EJB
	 * metadata, web metadata, bean init and bind, and finally the injection deployers.
	 */
	public ApplicationInfo buildApplication(boolean b_modified) throws Throwable {
		parseApplicationXML();
		parseSecurityXML();
		parseProtocolXML();

		processEJB();

		// Wars are unpacked only when b_modified is true.
		processWeb(b_modified);

		buildEJBcomponents();
		appInfo.buildWebComponents();
		initEJBcomponents();
		runInjectionDeployers();
		return appInfo;
	}

	private void processJarFile() throws Throwable {
		String appPath = this.appInfo.getAppPath();
		// The module name is the last path segment, and the jar is copied from appPath plus that
		// name, e.g. ".../orders.jar/orders.jar".
		String moduleName = appPath.substring(appPath
				.lastIndexOf(File.separator) + 1);

		//remove previous tmpxxx.jar
		File m_dir = new File(appPath);
		// Unlike processEJB, only leftover .jar copies are deleted here.
		File[] m_jars = m_dir.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return name.endsWith(".jar")
						&& name.startsWith("tmp") && name.length() > 10;
			}
		});
		for (int i = 0; i < m_jars.length; i++) {
			m_jars[i].delete();
		}
		
		this.appInfo.getEjbJarModule().add(moduleName);
		String from = appPath + File.separator + moduleName;
		String to = appPath + File.separator + "tmp"
				+ IDGenerator.newObjectId().toString().substring(0, 10)
				+ moduleName;
		FileUtil.copyFile(from, to, true);
		File toFile = new File(to);
		URL[] urls = new URL[] { toFile.toURL() };
		EJBClassLoader ecl = new EJBClassLoader(urls, appClassLoader);
		appInfo.addEjbCL(moduleName, ecl);
		List classList = appClassLoader.loadPackage(ecl, urls);
		appInfo.addEjbClassMap(moduleName, classList);

	}

	/**
	 * Skips the application descriptors, web modules and injection deployers that buildApplication
	 * runs; only the single jar's beans are built, initialized and bound.
	 */
	public ApplicationInfo buildModule(boolean b_modified) throws Throwable {

		processJarFile();

		buildEJBcomponents();
		initEJBcomponents();

		return appInfo;
	}

}
