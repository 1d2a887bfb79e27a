/*
 * Reads an XML service description from a supplied reader and turns each service element into an
 * OSGi factory configuration through ConfigurationAdmin. Callers set the reader and
 * ConfigurationAdmin, then call init to parse the document, then call start. Start walks the
 * top-level service elements and createService recurses into nested ones. A nested service
 * inherits its parent's loader directory when its own is absent or empty. Failures are logged or
 * caught per service, so one bad entry does not stop the others.
 */
package pku.as.sm;

import java.io.IOException;
import java.io.Reader;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;

import javax.management.NotificationBroadcasterSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import pku.as.common.ServiceConfigConstants;

public class ServiceManager extends NotificationBroadcasterSupport implements
		ServiceManagerMBean {
	private static Log logger = LogFactory.getLog(ServiceManager.class);
	private ConfigurationAdmin configurationAdmin = null;
	private BundleContext bc;
	private Reader reader = null;
	private boolean started = false;
	/**
	 * Set only when parsing succeeds; start refuses to do anything while it is false.
	 */
	private boolean initialized = false;
	private Document doc;
	public static String OBJECTNAME = "Kernel:name=ServiceManager";

	public ServiceManager(BundleContext bc) {
		this.bc = bc;
	}

	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public void setInputReader(Reader reader) {
		this.reader = reader;
	}

	public String getBeanName() {
		return "ServiceManager";
	}

	/**
	 * On a parse or read failure this only logs, leaving initialized false, so a later start logs
	 * an error and returns.
	 */
	public void init() {
		try {
			SAXBuilder builder = new SAXBuilder();
			doc = builder.build(reader);
			initialized = true;
		} catch (JDOMException e) {
			logger.error("Parse ServiceManagerConfiguration Error!");
		} catch (IOException e) {
			logger.error("Cannot read ServiceManagerConfiguration!");
		}
	}

	public void start() {
		if (!initialized) {
			logger.error("ServiceManager has not been initialized!");
			return;
		}
		Element service_manager = doc.getRootElement();
		@SuppressWarnings("unchecked")
		List<Element> services = service_manager.getChildren(ServiceConfigConstants.SERVICE_NODE_NAME);
		for (Element service : services) {
			try {
				// Top-level services have no parent, so there is no loader directory to inherit.
				createService(service, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		started = true;
	}

	public void stop() {
		// Only clears the flag; configurations already created stay registered.
		started = false;
	}

	@SuppressWarnings("unchecked")
	public void createService(Element service, String parent_loaderDir)
			throws Exception {
		String factoryPID = service.getAttributeValue(ServiceConfigConstants.SERVICE_CLASS);
		String serviceName = service.getAttributeValue(ServiceConfigConstants.SERVICE_NAME);
		String loaderDir = service.getAttributeValue(ServiceConfigConstants.SERVICE_LOADDIR);
		// Example: a child with an empty load directory under a parent whose directory is "lib"
		// ends up with "lib".
		if (loaderDir == null || loaderDir.equals("")) {
			loaderDir = parent_loaderDir;
		}
		List<Element> sub_services = service.getChildren(ServiceConfigConstants.SERVICE_NODE_NAME);
		// Children are configured before their parent, so they are still created when the parent's
		// own factory configuration fails below.
		for (Element sub_service : sub_services) {
			try {
				createService(sub_service, loaderDir);
			} catch (Exception e) {
				// a failing sub-service does not stop its parent
			}
		}
		Dictionary properties = new Properties();
		Configuration configuration = null;
		try {
			// Each call creates a new configuration, so running start again creates another set
			// rather than updating the first.
			configuration = configurationAdmin.createFactoryConfiguration(
					factoryPID, null);
		} catch (Exception e) {
			logger
					.error("Error throws while creating service '"
							+ factoryPID
							+ "'"
							+ (serviceName == null ? "" : ("/" + serviceName)));
			return;
		}
		List<Element> attributes = service.getChildren(ServiceConfigConstants.ATTRIBUTE_NODE_NAME);
		for (Element attr : attributes) {
			// A repeated attribute name overwrites the earlier value, and a missing name or value
			// makes the Hashtable-backed put throw, which aborts this service.
			properties.put(attr.getAttributeValue(ServiceConfigConstants.ATTRIBUTE_NAME), attr
					.getAttributeValue(ServiceConfigConstants.ATTRIBUTE_VALUE));
		}
		List<Element> service_properties_eles = service
				.getChildren(ServiceConfigConstants.PROPERTIES_NODE_NAME);
		if (service_properties_eles.size() > 0) {
			if (service_properties_eles.size() > 1) {
				logger
						.warn("Current PKUAS version can not config a service with <Properties/> more than one!");
				logger
						.warn("Only the first <Properties/> is used for configuring service '"
								+ factoryPID
								+ "'"
								+ (serviceName == null ? "" : ("/'"
								+ serviceName + "'" + "!")));
			}
			Element service_properties_ele = service_properties_eles.get(0);
			String name = service_properties_ele.getAttributeValue(ServiceConfigConstants.PROPERTIES_NAME);
			Properties props = new Properties();
			if (name != null) {
				props.setProperty("properties.name", name);
			}
			List<Element> properties_sets = service_properties_ele
					.getChildren(ServiceConfigConstants.SET_NODE_NAME);
			for (Element set : properties_sets) {
				props.setProperty(set.getAttributeValue(ServiceConfigConstants.SET_NAME), set
						.getAttributeValue(ServiceConfigConstants.SET_VALUE));
			}
			// The nested set is stored as one string from Properties.toString, not as a separate
			// map.
			properties.put("ServiceProperties", props.toString());
		}
		if (serviceName != null) {
			properties.put("instanceName", serviceName);
		}
		if (loaderDir != null && !loaderDir.equals("")) {
			properties.put("loaderDir", loaderDir);
		}
		// The collected dictionary reaches the configuration only here, after all properties have
		// been gathered.
		configuration.update(properties);
	}
}
