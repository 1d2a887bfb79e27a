/*
 * Base lifecycle for managed services. start registers the object with the platform MBean server,
 * runs the subclass hook startService, and moves the state to STARTED. stop unregisters the
 * object, runs stopService, and moves the state to STOPPED. Every state move goes through
 * changeState, which emits a JMX attribute-change notification. Exceptions on either path are
 * caught and printed, and they leave the state at FAILED instead of reaching the caller. A
 * separate helper packs the jars under a loader directory into an OSGi fragment bundle for this
 * service's bundle.
 */
package pku.as.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.osgi.framework.BundleContext;

import pku.as.common.mbean.ServiceMBean;

public abstract class ServiceBase extends NotificationBroadcasterSupport
		implements ServiceMBean {

	// Constants -----------------------------------------------------
	public final static int STOPPED = 0;
	/**
	 * State codes; STOPPED, which is zero, is also the state set by the constructor.
	 */
	public final static int STOPPING = 1;
	public final static int STARTING = 2;
	public final static int STARTED = 3;
	public final static int FAILED = 4;

	protected MBeanServer mbServer;

	protected int state;

	protected String instanceName = null;

	/**
	 * Incremented once per notification, so successive state notifications carry increasing
	 * numbers starting at 0.
	 */
	protected int sequenceNumber;

	protected String loaderDir = null;

	protected BundleContext bc = null;

	// True from a start's registration to the next stop, so a start retried after a failed one
	// keeps the registration it made.
	private boolean registered = false;

	/**
	 * The notification takes its old value from state before the assignment below, so listeners
	 * see, for example, 2 to 3 for STARTING to STARTED; assigning first would make both values
	 * equal.
	 */
	protected void changeState(int newState) {
		AttributeChangeNotification acn = new AttributeChangeNotification(this,
				sequenceNumber++, new Date().getTime(),
				"Service state changed", "State", "java.lang.Integer",
				new Integer(state), new Integer(newState));
		sendNotification(acn);
		state = newState;
	}

	public String getStateString() {

		switch (state) {
		case STOPPED:
			return "Stopped";
		case STOPPING:
			return "Stopping";
		case STARTING:
			return "Starting";
		case STARTED:
			return "Started";
		case FAILED:
			return "failed";
		default:
			return "Unknown";
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Each instance starts STOPPED with sequence 0 and uses the shared platform MBean server.
	 */
	public ServiceBase() {
		sequenceNumber = 0;
		state = STOPPED;
		mbServer = MBServerRetriever.getMBeanServer();
	}

	public void setLoaderDir(String loaderDir) {
		this.loaderDir = loaderDir;
	}

	/**
	 * Walks dir depth-first and copies every file whose path ends in .jar into jos as a top-level
	 * entry named by its file name alone, flattening subdirectories; each copied jar appends ,name
	 * to classpath.
	 */
	private void buildFragmentBundle(StringBuffer classpath, File dir,
			JarOutputStream jos) throws Exception {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				buildFragmentBundle(classpath, files[i], jos);
			else {
				if (files[i].getCanonicalPath().endsWith(".jar")) {
					classpath.append("," + files[i].getName());
					JarEntry je = new JarEntry(files[i].getName());
					jos.putNextEntry(je);
					InputStream currIn = new FileInputStream(files[i]);
					byte[] buffer = new byte[4096];
					int c = 0;
					// Copies in 4 KB chunks until read returns -1 at end of file.
					while ((c = currIn.read(buffer)) >= 0)
						jos.write(buffer, 0, c);
					currIn.close();
					jos.closeEntry();
				}
			}
		}
	}

	/**
	 * Needs bc and loaderDir to be set first. Builds
	 * repository/FragmentBundles/Fragment-<loaderDir>.jar, or reuses it if it already exists; its
	 * manifest names this service's bundle as Fragment-Host. An existing jar is returned as its
	 * canonical path, while a newly built one is returned as a file URL.
	 */
	private String makeFragmentBundle() throws Exception {
		String fragment_host = bc.getBundle().getSymbolicName();
		File loader_dir = new File(System.getProperty("pkuas.lib"), loaderDir);
		if (!loader_dir.isDirectory())
			throw new IllegalArgumentException("The Atttribute LoaderDir for Service "
					+ getClass().getName() + " must be a directory");

		// Starts with . so the fragment's root stays on the bundle classpath; with two jars this
		// becomes .,a.jar,b.jar.
		StringBuffer bundle_classpath = new StringBuffer(".");

		File fragmentBundleDir = new File(System.getProperty("pkuas.repository"),
				"FragmentBundles");

		if (!fragmentBundleDir.exists())
			fragmentBundleDir.mkdirs();

		// Slashes and backslashes become dashes, so loaderDir a/b gives Fragment-a-b.jar.
		File fragmentBundle = new File(fragmentBundleDir, "Fragment-"
				+ loaderDir.replaceAll("[/\\\\]", "-") + ".jar");

		// An existing jar is kept unless pkuas.fragmentbundles.clean equals true, ignoring case;
		// in that case it is deleted and rebuilt. An unset property counts as false.
		if (fragmentBundle.exists())
			if (!Boolean.valueOf(System.getProperty("pkuas.fragmentbundles.clean")))
				return fragmentBundle.getCanonicalPath();
			else
				fragmentBundle.delete();

		JarOutputStream jos = new JarOutputStream(new FileOutputStream(
				fragmentBundle));
		buildFragmentBundle(bundle_classpath, loader_dir, jos);

		// The manifest is written after the walk, because only then is bundle_classpath complete;
		// each header line ends in CRLF.
		JarEntry je = new JarEntry("META-INF/MANIFEST.MF");
		jos.putNextEntry(je);
		jos.write(("Fragment-Host: " + fragment_host + "\r\n").getBytes("UTF-8"));
		jos.write(("Bundle-Classpath: " + bundle_classpath + "\r\n")
				.getBytes("UTF-8"));
		jos.closeEntry();

		jos.close();

		return fragmentBundle.toURL().toString();
	}

	public void start() throws Exception {
		changeState(STARTING);
		try {
			ClassLoader contextCL = getClass().getClassLoader();

			// Makes this class's loader the context loader, so code run from startService on this
			// thread resolves through it.
			Thread.currentThread().setContextClassLoader(contextCL);

			Hashtable table = new Hashtable();
			table.put("type", getServiceName());
			// The name is Service:type=<service name>, plus name=<instance name> when one is set.
			// stop rebuilds the same name to unregister, so instanceName must not change between
			// start and stop.
			if (instanceName != null)
				table.put("name", getInstanceName());

			if (!registered)
				mbServer.registerMBean(this, new ObjectName("Service", table));
			registered = true;
			startService();
			changeState(STARTED);
		} catch (Exception e) {
			changeState(FAILED);
			e.printStackTrace();
		}
	}

	protected void startService() throws Exception {
	}

	public void stop() throws Exception {
		changeState(STOPPING);
		try {
			Hashtable table = new Hashtable();
			table.put("type", getServiceName());
			if (instanceName != null)
				table.put("name", getInstanceName());

			// Unregistering runs before stopService. If it throws, for instance when no MBean of
			// that name is registered, stopService is skipped and the state becomes FAILED.
			mbServer.unregisterMBean(ObjectName.getInstance("Service", table));
			registered = false;
			stopService();
			changeState(STOPPED);
		} catch (Exception e) {
			changeState(FAILED);
			e.printStackTrace();
		}
	}

	protected void stopService() throws Exception {
	}

	public abstract String getServiceName();

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getBeanName() {
		return getServiceName();
	}

	/**
	 * Returns obName unchanged; mbServer is not used here.
	 */
	protected ObjectName getObjectName(MBeanServer mbServer, ObjectName obName)
			throws Exception {
		return obName;
	}

	/**
	 * Empty hook that receives the table parsed by setPropertiesString and its properties.name
	 * value.
	 */
	public void addProperties(Properties prop, String name) {
	}

	/**
	 * Expects the text form of a Properties table, such as {a=1, b=2}. Each comma-space becomes a
	 * newline and the outer braces are stripped, leaving a=1 and b=2 on separate lines for load.
	 */
	public void setPropertiesString(String str) {
		Properties props = new Properties();
		InputStream is = null;
		try {
			str = str.replaceAll(", ", "\n");
			str = str.substring(1, str.length() - 1);

			is = new ByteArrayInputStream(str.getBytes());
			props.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		String name = props.getProperty("properties.name");
		this.addProperties(props, name);
	}
}
