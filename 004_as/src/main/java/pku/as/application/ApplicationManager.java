/*
 * Deploys and tracks server applications. It scans an application directory for .jar and .ear
 * files, builds each one into an Application with its own class loader, injects the naming,
 * transaction, security and web services, deploys it, and records it in a map keyed by application
 * name. A background thread polls the directory every delayTime milliseconds. It redeploys files
 * that the ApplicationStore reports as modified and undeploys map entries that no longer match a
 * file. Each field read or write goes through a private accessor that uses the plain field, or the
 * InstanceManager's getter or setter callback when that field name is registered. Each public
 * method likewise reports entry and exit to the InstanceManager when its flag is set.
 */
package pku.as.application;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.cmp.CMP20Engine;
import pku.as.common.ServiceBase;
import pku.as.container.app.AppClassLoader;
import pku.as.container.web.WCController;
import pku.as.interceptor.tx.TxFactory;
import pku.as.remoting.InvokerDaemonFactory;
import pku.as.services.naming.NamingServiceInterface;
import pku.as.services.security.SecurityManagerFactory;
import pku.as.services.transaction.TransactionServiceInterface;
import pku.as.utility.FileUtil;
import pku.as.utility.JarMaker;

/**
 * Implementing ApplicationManagerMBean lets startService register this object under OBJECT_NAME,
 * and implementing Pojo exposes the InstanceManager through getComponentInstance.
 */
public class ApplicationManager extends ServiceBase implements
		ApplicationManagerMBean, Pojo {
	/**
	 * Set once by _setComponentManager as the constructor's first step; every accessor and
	 * entry/exit callback below goes through it, so nothing may touch fields before it is
	 * assigned.
	 */
	private InstanceManager _cm;


	private static Log log = LogFactory.getLog(ApplicationManager.class);

	/**
	 * The same name is built in startService for registration and in stopService for
	 * unregistration, so both must use this constant to match.
	 */
	public final static String OBJECT_NAME = "Service:type=ApplicationManager";
	
	/**
	 * Each accessor pair below follows one rule: while the matching _F flag is false the plain
	 * field is used; once _setComponentManager finds the field name registered, reads and writes
	 * go to the InstanceManager callbacks instead, and the plain field is left untouched.
	 */
	private ApplicationStore getappStore() {
		if (!_FappStore)
			return appStore;
		return (ApplicationStore) _cm.getterCallback("appStore");
	}

	private void setappStore(ApplicationStore appStore) {
		if (!_FappStore) {
			this.appStore = appStore;
			return;
		}
		_cm.setterCallback("appStore", appStore);
	}
	
	private Map getapplications() {
		if (!_Fapplications)
			return applications;
		return (Map) _cm.getterCallback("applications");
	}

	private void setapplications(Map applications) {
		if (!_Fapplications) {
			this.applications = applications;
			return;
		}
		_cm.setterCallback("applications", applications);
	}
	
	private String getDEPLOY_DIR() {
		if (!_FDEPLOY_DIR)
			return DEPLOY_DIR;
		return (String) _cm.getterCallback("DEPLOY_DIR");
	}

	private void setDEPLOY_DIR(String DEPLOY_DIR) {
		if (!_FDEPLOY_DIR) {
			this.DEPLOY_DIR = DEPLOY_DIR;
			return;
		}
		_cm.setterCallback("DEPLOY_DIR", DEPLOY_DIR);
	}
	
	
	private String getAPP_DIR() {
		if (!_FAPP_DIR)
			return APP_DIR;
		return (String) _cm.getterCallback("APP_DIR");
	}

	private void setAPP_DIR(String APP_DIR) {
		if (!_FAPP_DIR) {
			this.APP_DIR = APP_DIR;
			return;
		}
		_cm.setterCallback("APP_DIR", APP_DIR);
	}
	
	private String getPKUAS_HOME() {
		if (!_FPKUAS_HOME)
			return PKUAS_HOME;
		return (String) _cm.getterCallback("PKUAS_HOME");
	}

	private void setPKUAS_HOME(String PKUAS_HOME) {
		if (!_FPKUAS_HOME) {
			this.PKUAS_HOME = PKUAS_HOME;
			return;
		}
		_cm.setterCallback("PKUAS_HOME", PKUAS_HOME);
	}
	
	/**
	 * The callback deals in objects, so the boolean is unboxed here and boxed in the setter below.
	 */
	private boolean getisAutomated() {
		if (!_FisAutomated)
			return isAutomated;
		return ((Boolean) _cm.getterCallback("isAutomated"))
				.booleanValue();
	}

	private void setisAutomated(boolean isAutomated) {
		if (!_FisAutomated) {
			this.isAutomated = isAutomated;
			return;
		}
		Boolean _s = isAutomated ? Boolean.TRUE : Boolean.FALSE;
		_cm.setterCallback("isAutomated", _s);
	}

	private long getdelayTime() {
		if (!_FdelayTime)
			return delayTime;
		return ((Long) _cm.getterCallback("delayTime")).longValue();
	}

	/**
	 * A primitive long cannot pass through the Object-typed callback, so it is boxed before the
	 * call.
	 */
	private void setdelayTime(long delayTime) {
		if (!_FdelayTime) {
			this.delayTime = delayTime;
			return;
		}
		Long _s = new Long(delayTime);
		_cm.setterCallback("delayTime", _s);
	}
	
	private boolean gettoolDeploying() {
		if (!_FtoolDeploying)
			return toolDeploying;
		return ((Boolean) _cm.getterCallback("toolDeploying"))
				.booleanValue();
	}

	private void settoolDeploying(boolean toolDeploying) {
		if (!_FtoolDeploying) {
			this.toolDeploying = toolDeploying;
			return;
		}
		Boolean _s = toolDeploying ? Boolean.TRUE : Boolean.FALSE;
		_cm.setterCallback("toolDeploying", _s);
	}
	
	/**
	 * The object returned here is the monitor that deployApp, undeployWithoutFile and the polling
	 * thread synchronize on, so all of them must see the same instance.
	 */
	private Object getkey() {
		if (!_Fkey)
			return key;
		return _cm.getterCallback("key");
	}

	private void setkey(Object key) {
		if (!_Fkey) {
			this.key = key;
			return;
		}
		_cm.setterCallback("key", key);
	}
	
	private NamingServiceInterface getnamingservice() {
		if (!_Fnamingservice)
			return namingservice;
		return (NamingServiceInterface) _cm
				.getterCallback("namingservice");
	}

	private void setnamingservice(NamingServiceInterface namingservice) {
		if (!_Fnamingservice) {
			this.namingservice = namingservice;
			return;
		}
		_cm.setterCallback("namingservice", namingservice);
	}

	private TransactionServiceInterface getts() {
		if (!_Fts)
			return ts;
		return (TransactionServiceInterface) _cm.getterCallback("ts");
	}

	private void setts(TransactionServiceInterface ts) {
		if (!_Fts) {
			this.ts = ts;
			return;
		}
		_cm.setterCallback("ts", ts);
	}
	
	private SecurityManagerFactory getsmFactory() {
		if (!_FsmFactory)
			return smFactory;
		return (SecurityManagerFactory) _cm
				.getterCallback("smFactory");
	}

	private void setsmFactory(SecurityManagerFactory smFactory) {
		if (!_FsmFactory) {
			this.smFactory = smFactory;
			return;
		}
		_cm.setterCallback("smFactory", smFactory);
	}
	
	private WCController getwebControl() {
		if (!_FwebControl)
			return webControl;
		return (WCController) _cm
				.getterCallback("webControl");
	}

	private void setwebControl(WCController webControl) {
		if (!_FwebControl) {
			this.webControl = webControl;
			return;
		}
		_cm.setterCallback("webControl", webControl);
	}
	
	private Thread getpkuasDeployThread() {
		if (!_FpkuasDeployThread)
			return pkuasDeployThread;
		return (Thread) _cm.getterCallback("pkuasDeployThread");
	}

	private void setpkuasDeployThread(Thread pkuasDeployThread) {
		if (!_FpkuasDeployThread) {
			this.pkuasDeployThread = pkuasDeployThread;
			return;
		}
		_cm.setterCallback("pkuasDeployThread", pkuasDeployThread);
	}
	
	/**
	 * Holds change records per file name: constructApp asks isModified and then calls saveInfo,
	 * and undeployWithoutFile calls deleteInfo.
	 */
	private ApplicationStore appStore;

	/**
	 * Keys come from Application.getAppName, not from file names. The polling thread compares
	 * these keys with file names in APP_DIR, so an entry whose key matches no file is undeployed
	 * on the next pass.
	 */
	private Map<String, Application> applications;
	


	/**
	 * Read from the pkuas.deployed system property; each application is expanded into
	 * DEPLOY_DIR/fileName, which constructApp treats as a directory.
	 */
	private String DEPLOY_DIR;

	/**
	 * Read from the pkuas.application system property; it is the directory scanned for archives
	 * and also holds the back subdirectory used for displaced files.
	 */
	private String APP_DIR;

	private String PKUAS_HOME;

	private boolean isAutomated;

	/**
	 * The default of 100 is set in the constructor; a change through setDelayTime takes effect at
	 * the thread's next sleep.
	 */
	private long delayTime; // millisecond
	
	/**
	 * When true, each polling pass skips its scan. redeployApp and stopAutoDeploy set it, and
	 * startAutoDeploy clears it.
	 */
	private boolean toolDeploying;

	private Object key;

	private NamingServiceInterface namingservice;

	private TransactionServiceInterface ts;

	private SecurityManagerFactory smFactory;
	
	private WCController webControl;

	/**
	 * A single thread is created per instance in the constructor. Because a Java thread can be
	 * started only once, startService can start it successfully only once.
	 */
	public Thread pkuasDeployThread;

	/**
	 * _setComponentManager must run first because every setter below checks the flags it computes.
	 * APP_DIR and DEPLOY_DIR must be set before the ApplicationStore is built, since its
	 * constructor reads them back through the getters. An unset system property leaves the
	 * matching directory null.
	 */
	public ApplicationManager(InstanceManager _manager) {
		_setComponentManager(_manager);
		if (_M$initorg_apache_felix_ipojo_InstanceManager)
			_cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
		{
			{
				{
					{
						setisAutomated(true);
						setdelayTime(100);
						settoolDeploying(false);
						setkey(new Object());
						// The thread is only created here; startService marks it daemon and starts
						// it.
						setpkuasDeployThread(new AutoDeployThread("AutoDeployThread"));
						setPKUAS_HOME(System.getProperty("PKUAS_HOME"));
						setDEPLOY_DIR(System.getProperty("pkuas.deployed"));
						setAPP_DIR(System.getProperty("pkuas.application"));
						setappStore(new ApplicationStore(getAPP_DIR(),
								getDEPLOY_DIR()));
						setapplications(new HashMap());
					}

					Object _exitResult = null;
					if (_M$initorg_apache_felix_ipojo_InstanceManager)
						_cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager",
								_exitResult);
				}
			}
		}
	}

	/**
	 * Returns a constant; the exit callback receives the same string that is returned.
	 */
	public String getServiceName() {
		if (_MgetServiceName)
			_cm.entryCallback("getServiceName");
		{
			if (_MgetServiceName)
				_cm.exitCallback("getServiceName", "Application Manager");
			return "Application Manager";
		}
	}

	/**
	 * loadApplications runs first, so everything already present in APP_DIR is deployed before
	 * polling begins. setDaemon must precede start, because Thread rejects the change on a running
	 * thread, and a daemon thread does not keep the JVM alive. The MBean is registered last, so a
	 * registration failure surfaces after deployment and thread start have happened.
	 */
	public void startService() throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException,
			MalformedObjectNameException, NullPointerException {
		if (_MstartService)
			_cm.entryCallback("startService");
		{
			{
				log.info("Starting Application Manager");
				loadApplications();
				log.info("Starting auto-deploy thread...");
				setisAutomated(true);
				getpkuasDeployThread().setDaemon(true);
				getpkuasDeployThread().start();
				mbServer.registerMBean(this, new ObjectName(OBJECT_NAME));
				log.info("Auto-deploy thread started.");
				log.info("Application Manager is started!");
			}

			Object _exitResult = null;
			if (_MstartService)
				_cm.exitCallback("startService", _exitResult);
			return;
		}
	}

	/**
	 * If unregistration fails, the RuntimeException is thrown before isAutomated is cleared, so in
	 * that case the polling thread keeps running. Otherwise the flag is cleared first, and the
	 * interrupt then cuts the thread's current sleep short.
	 */
	public void stopService() {
		if (_MstopService)
			_cm.entryCallback("stopService");
		{
			{
				try {
					ObjectName objectName = new ObjectName(OBJECT_NAME);
					mbServer.unregisterMBean(objectName);
				} catch (JMException e) {
					{
						{
							RuntimeException _exception = new RuntimeException(
									"Error Start Application Manager", e);

							Object _exitResult = _exception;
							if (_MstopService)
								_cm.exitCallback("stopService", _exitResult);
							throw _exception;
						}
					}
				}

				log.info("Auto-deploy thread stopping..");
				setisAutomated(false);
				getpkuasDeployThread().interrupt();
				log.info("Application Manager stopped!");
			}

			Object _exitResult = null;
			if (_MstopService)
				_cm.exitCallback("stopService", _exitResult);
			return;
		}
	}

	/**
	 * Deploys every .jar and .ear in APP_DIR through deployApp. A failure on one file is logged
	 * and the loop moves on, so one bad archive does not block the rest.
	 */
	public void loadApplications() {
		if (_MloadApplications)
			_cm.entryCallback("loadApplications");
		{
			{
				File deployDir = new File(getAPP_DIR());
				File[] jarFiles = deployDir.listFiles(new FileFilter() {
					public boolean accept(File pathName) {
						String name = pathName.getName();
						return name.endsWith(".jar") || name.endsWith(".ear");
					}
				});
				// listFiles returns null when APP_DIR does not exist or cannot be read, and the
				// method then returns without deploying anything.
				if (jarFiles == null) {
					{
						Object _exitResult = null;
						if (_MloadApplications)
							_cm.exitCallback("loadApplications", _exitResult);
						return;
					}
				}
				// Declared outside the loop so the catch block can name the file whose deployment
				// failed.
				String fileName = null;
				for (File jarFile : jarFiles) {
					{
						try {
							{
								fileName = jarFile.getName();
								deployApp(fileName);
							}
						} catch (Exception e) {
							{
								log.error("Failed to deploy application: "
										+ fileName + " ! ", e);
							}
						}
					}
				}
			}

			Object _exitResult = null;
			if (_MloadApplications)
				_cm.exitCallback("loadApplications", _exitResult);
			return;
		}
	}

	/**
	 * Undeploys each registered application and then empties the map. If one undeploy throws, the
	 * loop stops there and the clear call is never reached, so the map keeps every entry.
	 */
	public void stopApplications() {
		if (_MstopApplications)
			_cm.entryCallback("stopApplications");
		{
			{
				for (Application application : (Collection<Application>) getapplications()
						.values()) {
					{
						application.undeploy();
					}
				}

				getapplications().clear();
			}

			Object _exitResult = null;
			if (_MstopApplications)
				_cm.exitCallback("stopApplications", _exitResult);
			return;
		}
	}

	/**
	 * When CMP20Engine.work returns true, the converted archive is expected under
	 * PKUAS_HOME/repository/work/localhost. For example, with fileName shop.jar, the original
	 * APP_DIR/shop.jar is copied to back/shop.jar and deleted, the converted file takes its place,
	 * and the work copy is removed. When work returns false, the archive is left alone.
	 */
	private void deployCMP(String fileName, String sourcePath, File backDir) {
		if (_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File)
			_cm.entryCallback("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File");
		{
			{
				if (CMP20Engine.work(getAPP_DIR(), fileName,
						getPKUAS_HOME())) {
					{
						log.debug(fileName + " is cmp? : true");
						File sourceFile = new File(sourcePath);
						String tempPath = getPKUAS_HOME()
								+ File.separator + "repository"
								+ File.separator + "work"
								+ File.separator + "localhost";
						File tempFile = new File(tempPath, fileName);
						File backFile = new File(backDir, fileName);
						// Checked before any file is moved, so a missing converted file leaves the
						// original archive in APP_DIR.
						if (!tempFile.exists()) {
							{
								RuntimeException _exception = new RuntimeException(
										"Failed to convert CMP to BMP!");
								Object _exitResult = _exception;
								if (_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File)
									_cm.exitCallback("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File",
											_exitResult);
								throw _exception;
							}
						}
						try {
							FileUtil.copyFile(sourceFile.getPath(), backFile.getPath(), true);
							FileUtil.deleteFile(sourceFile.getPath());
							FileUtil.copyFile(tempFile.getPath(), sourceFile.getPath(), true);
							FileUtil.deleteFile(tempFile.getPath());
						} catch (FileNotFoundException e) {
							{
								RuntimeException _exception = new RuntimeException(
										"File is not founded!", e);
								Object _exitResult = _exception;
								if (_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File)
									_cm.exitCallback("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File",
											_exitResult);
								throw _exception;
							}
						} catch (IOException e) {
							{
								RuntimeException _exception = new RuntimeException(
										"IOException happed!", e);
								Object _exitResult = _exception;
								if (_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File)
									_cm.exitCallback("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File",
											_exitResult);
								throw _exception;
							}
						}
						log.debug("cmp to bmp: finish.");
					}
				} else {
					{
						log.debug(fileName + "is cmp? : false");
					}
				}
			}

			Object _exitResult = null;
			if (_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File)
				_cm.exitCallback("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File",
						_exitResult);
			return;
		}
	}

	/**
	 * Works under the key monitor and leaves the archive in APP_DIR. The application is undeployed
	 * before its map entry and store record are removed, so a failed undeploy leaves both in
	 * place. An unknown appName makes application null, and the resulting NullPointerException is
	 * rethrown after the exit callback.
	 */
	private  boolean undeployWithoutFile(String appName) {
		if (_MundeployWithoutFilejava_lang_String)
			_cm.entryCallback("undeployWithoutFilejava_lang_String");
		{
			{
				log.info("undeploy application: " + appName);
				synchronized (getkey()) {
					try {
						Application application = (Application) getapplications()
								.get(appName);
						application.undeploy();
						getapplications().remove(appName);
						getappStore().deleteInfo(appName);
					} catch (Throwable _exception) {
						if (_MundeployWithoutFilejava_lang_String)
							_cm.exitCallback("undeployWithoutFilejava_lang_String", _exception);
						throw _exception;
					}
				}
			}

			Object _exitResult = new Boolean(true);
			if (_MundeployWithoutFilejava_lang_String)
				_cm.exitCallback("undeployWithoutFilejava_lang_String", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	/**
	 * Turns an archive name into an Application. Sources are read from APP_DIR/fileName and the
	 * target directory is DEPLOY_DIR/fileName. isModified is read once, before saveInfo, so the
	 * value handed to buildApplication reflects the state before this call. Any Throwable is
	 * wrapped in a RuntimeException naming the file.
	 */
	public Application constructApp(String fileName) {
		if (_MconstructAppjava_lang_String)
			_cm.entryCallback("constructAppjava_lang_String");
		{
			{
				String sourcePath = getAPP_DIR() + File.separator + fileName;
				String targetPath = getDEPLOY_DIR() + File.separator + fileName;
				Application application = null;
				File targetFile = new File(targetPath);
				boolean isModified = getappStore().isModified(fileName);
				// The back directory receives originals displaced by deployCMP and archives moved
				// by undeployApp.
				File backDir = new File(getAPP_DIR() + File.separator + "back");
				if (!backDir.exists()) {
					backDir.mkdirs();
				}
				try {
					// Only a modified archive is converted and recorded; recording it through
					// saveInfo is what lets later polls treat the file as unchanged.
					if (isModified) {
						deployCMP(fileName, sourcePath, backDir);
						getappStore().saveInfo(fileName);
						targetFile.mkdirs();
						if (fileName.endsWith("ear")) {
							JarMaker.unpackJar(sourcePath, targetPath);
						}
					}
					// This block runs on every call, modified or not. An .ear is expanded into the
					// target directory, while a .jar is copied inside it, so shop.jar ends up at
					// DEPLOY_DIR/shop.jar/shop.jar.
					targetFile.mkdirs();
					if (fileName.endsWith("ear")) {
						JarMaker.unpackJar(sourcePath, targetPath);
					}
					if (fileName.endsWith("jar")) {
						String targetJarPath = targetPath + File.separator
								+ fileName;
						FileUtil.copyFile(sourcePath, targetJarPath, true);
					}

				// An unset codebase property makes the URL construction below throw, and that
				// lands in the Throwable catch.
				String urlPath = System
							.getProperty("java.rmi.server.codebase");

					// The deployment directory comes first in the search list, followed by the
					// codebase URL.
					URL[] urls = { new File(targetPath).toURL(),new URL(urlPath)};
					ClassLoader parent = Thread.currentThread()
							.getContextClassLoader();
					// the application class loader uses the loader of InvokerDaemonFactory as parent
					InvokerDaemonFactory idf=new InvokerDaemonFactory();
					ClassLoader cl=idf.getClass().getClassLoader();
					AppClassLoader appLoader = new AppClassLoader(urls,cl);
					// The context loader is switched before buildApplication so the deployer sees
					// application classes. For .jar files it stays switched when this method
					// returns; deployApp restores its own saved loader afterwards.
					Thread.currentThread().setContextClassLoader(appLoader);
					ApplicationDeployer deployer = new ApplicationDeployer(
							appLoader, targetPath);
					// The isModified flag read earlier is handed to buildApplication, so it can
					// tell a changed archive from one already processed.
					application = ApplicationFactory.getInstance(mbServer, this).getApplication(appLoader,
							deployer.buildApplication(isModified));

					if (fileName.endsWith("ear")) {
						// restore the previous context class loader for ear applications
						Thread.currentThread().setContextClassLoader(parent);
					}

				} catch (Throwable e) {
					{
						RuntimeException _exception = new RuntimeException(
								"Failed to contruct application " + fileName
										+ " !", e);

						Object _exitResult = _exception;
						if (_MconstructAppjava_lang_String)
							_cm.exitCallback("constructAppjava_lang_String", _exitResult);
						throw _exception;
					}
				}
				Object _exitResult = application;
				if (_MconstructAppjava_lang_String)
					_cm.exitCallback("constructAppjava_lang_String", _exitResult);
				return (Application) _exitResult;
			}
		}
	}

	/**
	 * undeploy the application, then move its file from the application
	 * directory to the backup directory
	 */
	public boolean undeployApp(String appName) {
		// Here appName is used as a file name: for app shop.jar, APP_DIR/shop.jar is copied to
		// APP_DIR/back/shop.jar and then deleted. Removing the file means the polling thread finds
		// nothing to redeploy. The in-memory undeploy happens first, so if it throws, the file
		// stays in place.
		if (_MundeployAppjava_lang_String)
			_cm.entryCallback("undeployAppjava_lang_String");
		{
			{
				undeployWithoutFile(appName);
				String srcPath = getAPP_DIR() + File.separator + appName;
				String backDir = getAPP_DIR() + File.separator + "back"
						+ File.separator + appName;
				try {
					FileUtil.copyFile(srcPath, backDir, true);
					FileUtil.deleteFile(srcPath);
				} catch (FileNotFoundException e) {
					{
						RuntimeException _exception = new RuntimeException(
								"File is not founded!", e);

						Object _exitResult = _exception;
						if (_MundeployAppjava_lang_String)
							_cm.exitCallback("undeployAppjava_lang_String", _exitResult);
						throw _exception;
					}
				} catch (IOException e) {
					{
						RuntimeException _exception = new RuntimeException(
								"IOException happed!", e);

						Object _exitResult = _exception;
						if (_MundeployAppjava_lang_String)
							_cm.exitCallback("undeployAppjava_lang_String", _exitResult);
						throw _exception;
					}
				}
			}

			Object _exitResult = new Boolean(true);
			if (_MundeployAppjava_lang_String)
				_cm.exitCallback("undeployAppjava_lang_String", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	/**
	 * Constructs the application from the given file, deploys it and
	 * registers it under its application name.
	 */

	public boolean deployApp(String fileName) {
		// Holding the key keeps polling passes and other deploys out. Because Java monitors are
		// reentrant, a call from redeployApp inside the polling thread's own key block does not
		// deadlock. oldCL is captured before constructApp, which may switch the context loader.
		// The services are injected before deploy, and the map entry is added only after deploy
		// succeeds, keyed by the application's own name.
		if (_MdeployAppjava_lang_String)
			_cm.entryCallback("deployAppjava_lang_String");
		{
			{
				synchronized (getkey()) {
					try {
						log.info("Begin to deploy " + fileName);
						ClassLoader oldCL = Thread.currentThread()
								.getContextClassLoader();
						Application application = constructApp(fileName);
						application.setNamingservice(getnamingservice());
						application.setTransactionService(getts());
						application.setSecurityManagerFactory(getsmFactory());
						application.setWebContainer(getwebControl());
						try {
							try {
								Thread.currentThread().setContextClassLoader(
										application.getClassLoader());
								application.deploy();
								getapplications().put(
										application.getAppName(), application);
							} catch (Exception e1) {
								{
									// A failed deploy is undone before the error is wrapped, and
									// the enclosing catch then restores the caller's class loader
									// before rethrowing.
									application.undeploy();

									RuntimeException _exception = new RuntimeException("Failed to Deploy Application " +
											fileName + " :", e1);

									Object _exitResult = _exception;
									if (_MdeployAppjava_lang_String)
										_cm.exitCallback("deployAppjava_lang_String",
												_exitResult);
									throw _exception;
								}
							}
						} catch (Throwable _failure) {
							Thread.currentThread().setContextClassLoader(oldCL);
							if (_MdeployAppjava_lang_String)
								_cm.exitCallback("deployAppjava_lang_String",
										_failure);
							throw _failure;
						}
						Thread.currentThread().setContextClassLoader(oldCL);
						log.info("### The app [" + fileName + "] deployed ###");
					} catch (Throwable _error) {
						if (_MdeployAppjava_lang_String)
							_cm.exitCallback("deployAppjava_lang_String",
									_error);
						throw _error;
					}
				}
			}

			Object _exitResult = new Boolean(true);
			if (_MdeployAppjava_lang_String)
				_cm.exitCallback("deployAppjava_lang_String", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	/**
	 * appName serves both as a map key and, when passed to deployApp, as a file name. The old
	 * instance is undeployed only when the map has one. toolDeploying is set during the work and
	 * left false on every exit, whatever it held before the call, so a prior stopAutoDeploy is
	 * cancelled. The method returns true whenever it returns normally.
	 */
	public boolean redeployApp(String appName) {
		if (_MredeployAppjava_lang_String)
			_cm.entryCallback("redeployAppjava_lang_String");
		{
			{
				boolean result = false;
				try {
					settoolDeploying(true);
					Application application = (Application) getapplications()
							.get(appName);

					if (application != null) {
						undeployWithoutFile(appName);
					}
					deployApp(appName);
					result = true;
				} catch (Throwable _exception) {
					settoolDeploying(false);
					if (_MredeployAppjava_lang_String)
						_cm.exitCallback("redeployAppjava_lang_String", _exception);
					throw _exception;
				}
				settoolDeploying(false);

				Object _exitResult = new Boolean(result);
				if (_MredeployAppjava_lang_String)
					_cm.exitCallback("redeployAppjava_lang_String", _exitResult);
				return ((Boolean) _exitResult).booleanValue();
			}
		}
	}

	/**
	 * An unknown appName leaves application null, so stop throws a NullPointerException; it is
	 * caught as an Exception and rethrown wrapped with the application name.
	 */
	public boolean stopApp(String appName) {
		if (_MstopAppjava_lang_String)
			_cm.entryCallback("stopAppjava_lang_String");
		{
			{
				log.info("Begin to stop the app " + appName);
				Application application = (Application) getapplications()
						.get(appName);

				try {
					application.stop();
				} catch (Exception e) {
					{
						RuntimeException _exception = new RuntimeException(
								"Failed to stop application: " + appName, e);

						Object _exitResult = _exception;
						if (_MstopAppjava_lang_String)
							_cm.exitCallback("stopAppjava_lang_String", _exitResult);
						throw _exception;
					}
				}
				log.info("The app " + appName + " stopped");
			}

			Object _exitResult = new Boolean(true);
			if (_MstopAppjava_lang_String)
				_cm.exitCallback("stopAppjava_lang_String", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	/**
	 * Mirrors stopApp, but also switches the context loader for the duration of start. The finally
	 * block restores the caller's loader whether start succeeds or fails, and an unknown name
	 * again surfaces as a wrapped NullPointerException.
	 */
	public boolean startApp(String appName) {
		if (_MstartAppjava_lang_String)
			_cm.entryCallback("startAppjava_lang_String");
		{
			{
				log.info("Begin to start the app " + appName);
				Application application = (Application) getapplications()
						.get(appName);

				ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
				try {
					// As in deployApp: the invokers that start() exports load the application's
					// classes through the context class loader.
					Thread.currentThread().setContextClassLoader(application.getClassLoader());
					application.start();
				} catch (Exception e) {
					{
						RuntimeException _exception = new RuntimeException(
								"Failed to start application: " + appName, e);

						Object _exitResult = _exception;
						if (_MstartAppjava_lang_String)
							_cm.exitCallback("startAppjava_lang_String", _exitResult);
						throw _exception;
					}
				} finally {
					Thread.currentThread().setContextClassLoader(oldCL);
				}
				log.info("The app " + appName + " started");
			}

			Object _exitResult = new Boolean(true);
			if (_MstartAppjava_lang_String)
				_cm.exitCallback("startAppjava_lang_String", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	/**
	 * The polling thread keeps sleeping and looping, but each pass skips its scan until
	 * startAutoDeploy clears the flag.
	 */
	public void stopAutoDeploy() {
		if (_MstopAutoDeploy)
			_cm.entryCallback("stopAutoDeploy");
		{
			{
				settoolDeploying(true);
			}

			Object _exitResult = null;
			if (_MstopAutoDeploy)
				_cm.exitCallback("stopAutoDeploy", _exitResult);
			return;
		}
	}

	public void startAutoDeploy() {
		if (_MstartAutoDeploy)
			_cm.entryCallback("startAutoDeploy");
		{
			{
				settoolDeploying(false);
			}

			Object _exitResult = null;
			if (_MstartAutoDeploy)
				_cm.exitCallback("startAutoDeploy", _exitResult);
			return;
		}
	}

	/**
	 * Once this flag is false the thread's loop ends after its current pass; setting it true again
	 * does not restart the thread.
	 */
	public boolean isAutomated() {
		if (_MisAutomated)
			_cm.entryCallback("isAutomated");
		{
			boolean _result = getisAutomated();
			Object _exitResult = new Boolean(_result);
			if (_MisAutomated)
				_cm.exitCallback("isAutomated", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	public void setAutomated(boolean isAutomated) {
		if (_MsetAutomatedboolean)
			_cm.entryCallback("setAutomatedboolean");
		{
			{
				setisAutomated(isAutomated);
			}

			Object _exitResult = null;
			if (_MsetAutomatedboolean)
				_cm.exitCallback("setAutomatedboolean", _exitResult);
			return;
		}
	}

	public long getDelayTime() {
		if (_MgetDelayTime)
			_cm.entryCallback("getDelayTime");
		{
			long _result = getdelayTime();
			Object _exitResult = new Long(_result);
			if (_MgetDelayTime)
				_cm.exitCallback("getDelayTime", _exitResult);
			return ((Long) _exitResult).longValue();
		}
	}

	/**
	 * Zero makes each pass run without waiting. A negative value makes Thread.sleep throw
	 * IllegalArgumentException, which run's outer catch logs on every pass.
	 */
	public void setDelayTime(long time) {
		if (_MsetDelayTimelong)
			_cm.entryCallback("setDelayTimelong");
		{
			{
				setdelayTime(time);
			}

			Object _exitResult = null;
			if (_MsetDelayTimelong)
				_cm.exitCallback("setDelayTimelong", _exitResult);
			return;
		}
	}

	/**
	 * Looks up by application name and returns null for a name that is not deployed.
	 */
	public Application getApplication(String appName) {
		if (_MgetApplicationjava_lang_String)
			_cm.entryCallback("getApplicationjava_lang_String");
		{
			Object _exitResult = getapplications().get(appName);
			if (_MgetApplicationjava_lang_String)
				_cm.exitCallback("getApplicationjava_lang_String", _exitResult);
			return (Application) _exitResult;
		}
	}

	public boolean isToolDeploying() {
		if (_MisToolDeploying)
			_cm.entryCallback("isToolDeploying");
		{
			boolean _result = gettoolDeploying();
			Object _exitResult = new Boolean(_result);
			if (_MisToolDeploying)
				_cm.exitCallback("isToolDeploying", _exitResult);
			return ((Boolean) _exitResult).booleanValue();
		}
	}

	public void setToolDeploying(boolean toolDeploying) {
		if (_MsetToolDeployingboolean)
			_cm.entryCallback("setToolDeployingboolean");
		{
			{
				settoolDeploying(toolDeploying);
			}

			Object _exitResult = null;
			if (_MsetToolDeployingboolean)
				_cm.exitCallback("setToolDeployingboolean", _exitResult);
			return;
		}
	}

	/**
	 * The service is handed to each Application in deployApp, so applications deployed earlier
	 * keep the service they were given at that time.
	 */
	public void setNamingService(NamingServiceInterface namingservice) {
		if (_MsetNamingServicepku_as_services_naming_NamingServiceInterface)
			_cm.entryCallback("setNamingServicepku_as_services_naming_NamingServiceInterface");
		{
			{
				setnamingservice(namingservice);
			}

			Object _exitResult = null;
			if (_MsetNamingServicepku_as_services_naming_NamingServiceInterface)
				_cm.exitCallback("setNamingServicepku_as_services_naming_NamingServiceInterface",
						_exitResult);
			return;
		}
	}

	/**
	 * The service is stored for later deployments and also installed in TxFactory at once.
	 */
	public void setTransactionService(TransactionServiceInterface ts) {
		if (_MsetTransactionServicepku_as_services_transaction_TransactionServiceInterface)
			_cm.entryCallback("setTransactionServicepku_as_services_transaction_TransactionServiceInterface");
		{
			{
				setts(ts);
				TxFactory.setTransactionService(ts);
			}

			Object _exitResult = null;
			if (_MsetTransactionServicepku_as_services_transaction_TransactionServiceInterface)
				_cm.exitCallback("setTransactionServicepku_as_services_transaction_TransactionServiceInterface",
						_exitResult);
			return;
		}
	}

/**
 * Stored and given to every application that deployApp deploys afterwards.
 */
public void setSecurityManagerFactory(SecurityManagerFactory smfactory){
	if (_MsetSecurityManagerFactorypku_as_services_security_SecurityManagerFactory)
		_cm.entryCallback("setSecurityManagerFactorypku_as_services_security_SecurityManagerFactory");
	{
		{
			setsmFactory(smfactory);
		}

		Object _exitResult = null;
		if (_MsetSecurityManagerFactorypku_as_services_security_SecurityManagerFactory)
			_cm.exitCallback("setSecurityManagerFactorypku_as_services_security_SecurityManagerFactory",
					_exitResult);
		return;
	}
}
	/**
	 * Stored and given to every application that deployApp deploys afterwards.
	 */
	public void setWebContainer(WCController webControl) {
		if (_MsetWebContainerpku_as_container_web_WCController)
			_cm.entryCallback("setWebContainerpku_as_container_web_WCController");
		{
			{
				setwebControl(webControl);
			}

			Object _exitResult = null;
			if (_MsetWebContainerpku_as_container_web_WCController)
				_cm.exitCallback("setWebContainerpku_as_container_web_WCController",
						_exitResult);
			return;
		}
	}

	/**
	 * Each _F flag stays false unless _setComponentManager finds its field name registered, in
	 * which case the matching accessor routes through the InstanceManager.
	 */
	private boolean _Flog = false;

	private boolean _FOBJECT_NAME = false;

	private boolean _FPKUAS_HOME = false;

	private boolean _FAPP_DIR = false;

	private boolean _FtoolDeploying = false;

	private boolean _FappStore = false;

	private boolean _Fnamingservice = false;

	private boolean _Fkey = false;

	private boolean _FpkuasDeployThread = false;

	private boolean _FDEPLOY_DIR = false;

	private boolean _Fts = false;

	private boolean _FisAutomated = false;

	private boolean _FdelayTime = false;

	private boolean _Fapplications = false;

	private boolean _FwebControl = false;

	private boolean _FsmFactory = false;

	/**
	 * Each _M flag gates the entry and exit callbacks of one method; the key string joins the
	 * method name with its parameter type names, as in deployAppjava_lang_String.
	 */
	private boolean _M$initorg_apache_felix_ipojo_InstanceManager = false;

	private boolean _MgetServiceName = false;

	private boolean _MstartService = false;

	private boolean _MstopService = false;

	private boolean _MloadApplications = false;

	private boolean _MstopApplications = false;

	private boolean _MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File = false;

	private boolean _MundeployWithoutFilejava_lang_String = false;

	private boolean _MconstructAppjava_lang_String = false;

	private boolean _MundeployAppjava_lang_String = false;

	private boolean _MdeployAppjava_lang_String = false;

	private boolean _MredeployAppjava_lang_String = false;

	private boolean _MstopAppjava_lang_String = false;

	private boolean _MstartAppjava_lang_String = false;

	private boolean _MstopAutoDeploy = false;

	private boolean _MstartAutoDeploy = false;

	private boolean _MisAutomated = false;

	private boolean _MsetAutomatedboolean = false;

	private boolean _MgetDelayTime = false;

	private boolean _MsetDelayTimelong = false;

	private boolean _MgetApplicationjava_lang_String = false;

	private boolean _MisToolDeploying = false;

	private boolean _MsetToolDeployingboolean = false;

	private boolean _MsetNamingServicepku_as_services_naming_NamingServiceInterface = false;

	private boolean _MsetTransactionServicepku_as_services_transaction_TransactionServiceInterface = false;
	
	private boolean _MsetSecurityManagerFactorypku_as_services_security_SecurityManagerFactory = false;

	private boolean _MsetWebContainerpku_as_container_web_WCController = false;

	/**
	 * Reads the registered field and method names once and sets the matching flags. A null set
	 * leaves every flag in that group false, so all access stays on plain fields and no callbacks
	 * fire.
	 */
	private void _setComponentManager(InstanceManager manager) {
		_cm = manager;
		Set registredFields = _cm.getRegistredFields();
		if (registredFields != null) {
			if (registredFields.contains("log"))
				_Flog = true;
			if (registredFields.contains("OBJECT_NAME"))
				_FOBJECT_NAME = true;
			if (registredFields.contains("PKUAS_HOME"))
				_FPKUAS_HOME = true;
			if (registredFields.contains("APP_DIR"))
				_FAPP_DIR = true;
			if (registredFields.contains("toolDeploying"))
				_FtoolDeploying = true;
			if (registredFields.contains("appStore"))
				_FappStore = true;
			if (registredFields.contains("namingservice"))
				_Fnamingservice = true;
			if (registredFields.contains("key"))
				_Fkey = true;
			if (registredFields.contains("pkuasDeployThread"))
				_FpkuasDeployThread = true;
			if (registredFields.contains("DEPLOY_DIR"))
				_FDEPLOY_DIR = true;
			if (registredFields.contains("ts"))
				_Fts = true;
			if (registredFields.contains("isAutomated"))
				_FisAutomated = true;
			if (registredFields.contains("delayTime"))
				_FdelayTime = true;
			if (registredFields.contains("applications"))
				_Fapplications = true;
			if (registredFields.contains("webControl"))
				_FwebControl = true;
			if (registredFields.contains("smFactory"))
				_FsmFactory = true;
		}
		Set registredMethods = _cm.getRegistredMethods();
		if (registredMethods != null) {
			if (registredMethods
					.contains("$initorg_apache_felix_ipojo_InstanceManager"))
				_M$initorg_apache_felix_ipojo_InstanceManager = true;
			if (registredMethods.contains("getServiceName"))
				_MgetServiceName = true;
			if (registredMethods.contains("startService"))
				_MstartService = true;
			if (registredMethods.contains("stopService"))
				_MstopService = true;
			if (registredMethods.contains("loadApplications"))
				_MloadApplications = true;
			if (registredMethods.contains("stopApplications"))
				_MstopApplications = true;
			if (registredMethods
					.contains("deployCMPjava_lang_Stringjava_lang_Stringjava_io_File"))
				_MdeployCMPjava_lang_Stringjava_lang_Stringjava_io_File = true;
			if (registredMethods
					.contains("undeployWithoutFilejava_lang_String"))
				_MundeployWithoutFilejava_lang_String = true;
			if (registredMethods.contains("constructAppjava_lang_String"))
				_MconstructAppjava_lang_String = true;
			if (registredMethods.contains("undeployAppjava_lang_String"))
				_MundeployAppjava_lang_String = true;
			if (registredMethods.contains("deployAppjava_lang_String"))
				_MdeployAppjava_lang_String = true;
			if (registredMethods.contains("redeployAppjava_lang_String"))
				_MredeployAppjava_lang_String = true;
			if (registredMethods.contains("stopAppjava_lang_String"))
				_MstopAppjava_lang_String = true;
			if (registredMethods.contains("startAppjava_lang_String"))
				_MstartAppjava_lang_String = true;
			if (registredMethods.contains("stopAutoDeploy"))
				_MstopAutoDeploy = true;
			if (registredMethods.contains("startAutoDeploy"))
				_MstartAutoDeploy = true;
			if (registredMethods.contains("isAutomated"))
				_MisAutomated = true;
			if (registredMethods.contains("setAutomatedboolean"))
				_MsetAutomatedboolean = true;
			if (registredMethods.contains("getDelayTime"))
				_MgetDelayTime = true;
			if (registredMethods.contains("setDelayTimelong"))
				_MsetDelayTimelong = true;
			if (registredMethods.contains("getApplicationjava_lang_String"))
				_MgetApplicationjava_lang_String = true;
			if (registredMethods.contains("isToolDeploying"))
				_MisToolDeploying = true;
			if (registredMethods.contains("setToolDeployingboolean"))
				_MsetToolDeployingboolean = true;
			if (registredMethods
					.contains("setNamingServicepku_as_services_naming_NamingServiceInterface"))
				_MsetNamingServicepku_as_services_naming_NamingServiceInterface = true;
			if (registredMethods
					.contains("setTransactionServicepku_as_services_transaction_TransactionServiceInterface"))
				_MsetTransactionServicepku_as_services_transaction_TransactionServiceInterface = true;
			if (registredMethods.contains("setSecurityManagerFactorypku_as_services_security_SecurityManagerFactory"))
				_MsetSecurityManagerFactorypku_as_services_security_SecurityManagerFactory = true;
			if (registredMethods
					.contains("setWebContainerpku_as_container_web_WCController"))
				_MsetWebContainerpku_as_container_web_WCController = true;
		}
	}

	/**
	 * Reads the outer instance's fields isAutomated, delayTime, toolDeploying, key, APP_DIR,
	 * appStore and applications directly, rather than through the accessors.
	 */
	class AutoDeployThread extends Thread {
		private Log logger = LogFactory.getLog(AutoDeployThread.class);

		public AutoDeployThread(String name) {
			super(name);
		}

		/**
		 * Pinning the context loader keeps the scan's class lookups independent of whatever loader
		 * deployApp left on other threads.
		 */
		public void run() {
			/**
			 * use the class loader of ApplicationManager as context class loader.
			 */
			Thread.currentThread().setContextClassLoader(
					ApplicationManager.class.getClassLoader());
			while (isAutomated) {
				try {
					try {
						// An interrupt from stopService only ends the sleep early. The rest of the
						// pass still runs, and the loop condition is checked only after it
						// finishes.
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						// an interrupt only ends the wait early
					}
					if (toolDeploying) {

						continue;
					}

					// The whole scan runs under the key monitor, so manual deploys and undeploys
					// wait until the pass ends.
					synchronized(key){
						File dir = new File(APP_DIR);
						File[] jarFiles = dir.listFiles(new FileFilter() {
							public boolean accept(File pathName) {
								String name = pathName.getName();
								return name.endsWith(".jar")
										|| name.endsWith(".ear");
							}
						});
						List<String> existAppList = new ArrayList<String>();
						// A null listing leaves existAppList empty, so every deployed application
						// is queued for undeployment below.
						for (int i = 0; jarFiles != null && i < jarFiles.length; i++) {
							File jarFile = jarFiles[i];
							existAppList.add(jarFile.getName());
							try {
								boolean isModified = appStore.isModified(jarFile
										.getName());
								if (isModified) {
									logger.info("The application "
											+ jarFile.getName()
											+ " has been modified, deploy it!!!");
									// redeployApp re-enters the key monitor already held here,
									// which Java permits.
									redeployApp(jarFile.getName());
								}
							} catch (Exception e) {
								logger
										.error(
												"Failed to (re)deploy application: "
														+ jarFile.getName(), e);
							}
						}
						// Names are collected first because undeployWithoutFile removes map
						// entries, and removing them while iterating keySet would throw
						// ConcurrentModificationException.
						List<String> need2UndeployList = new ArrayList<String>();
						for (String appName : applications.keySet()) {
							if (!existAppList.contains(appName)) {
								need2UndeployList.add(appName);
							}
						}
						if (need2UndeployList.size() > 0) {
							for (String appName : need2UndeployList) {
								logger.info("Undelpoy " + appName);
								try {
									undeployWithoutFile(appName);
								} catch (Exception e) {
									logger.error("Failed to undeploy appliacation: "
											+ appName, e);
								}
							}
						}
					}
				} catch (Exception e) {
					logger.error("Error happened in auto deploy ......");
				}
			}

		}
	}
	
	 /**
	  * The InstanceManager stored by _setComponentManager is returned as this object's component
	  * instance.
	  */
	 public ComponentInstance getComponentInstance() {
	        return this._cm;
	    }
}
