/*
 * Boots a server kernel as an iPOJO component: the constructor reads an XML configuration file
 * from the ConfigHome directory, applies kernel properties, configures log4j and a CodeBase
 * service from the Services section, and builds a ServiceManager from its own fragment. startup
 * then starts and registers whatever was configured, and shutdown stops the ServiceManager. Every
 * field is read and written through a private accessor that uses either the plain field or, when
 * the InstanceManager registered that field, its getterCallback/setterCallback. Methods report
 * entry and exit to the manager in the same way. The is...Configured flags are the state shared
 * between readConfiguration and startup, and configuration or startup failures end the JVM with
 * exit codes 1, 2 or 5.
 */
package pku.as.sm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pku.as.codebase.CodeBaseService;
import pku.as.common.ConfigManager;
import pku.as.common.Constants;
import pku.as.common.MBServerRetriever;
import pku.as.common.Version;

/**
 * Implementing Pojo lets the iPOJO container fetch the managing instance back through
 * getComponentInstance.
 */
public final class Main implements Pojo
{
	/**
	 * Assigned once in setComponentManager; every intercepted accessor and callback dereferences
	 * it, so it must be set before any accessor runs.
	 */
	private InstanceManager instanceManager;
	/**
	 * Until initLogging has applied a log4j configuration, messages may have no configured output,
	 * which is why several early messages use System.out instead.
	 */
	private static Log logger = LogFactory.getLog(Main.class);
	
	/**
	 * Parsed into an ObjectName in startup; a malformed pattern would throw there and end startup
	 * with exit code 5.
	 */
	public static final String AM_OBJECT_NAME = "Service:type=ApplicationManager";
	public static final String JSR77_OBJECT_NAME = "Service:type=Management,name=JSR77";
	
	/****************************** Fields definition *******************************/
	
	private boolean bcIntercepted;
	private BundleContext bc;
	/**
	 * Every field below follows this pattern: the paired boolean, set in setComponentManager,
	 * chooses between the plain field and the manager callback keyed by the field's name. The key
	 * string must match the name the manager registered.
	 */
	private BundleContext getBc() {
		if (! bcIntercepted) {
			return bc;
		} else {
			return (BundleContext) instanceManager.getterCallback("bc");
		}
	}
	/**
	 * Writes go through the manager when the field is intercepted, so the plain field then keeps
	 * its old value.
	 */
	private void setBc(BundleContext bc) {
		if (! bcIntercepted) {
			this.bc = bc;
		} else {
			instanceManager.setterCallback("bc", bc);
		}
	}
	private boolean configurationAdminIntercepted;
	/**
	 * Handed to the ServiceManager once, inside readConfiguration during construction.
	 */
	private ConfigurationAdmin configurationAdmin;
	private ConfigurationAdmin getConfigurationAdmin() {
		if (! configurationAdminIntercepted) {
			return configurationAdmin;
		} else {
			return (ConfigurationAdmin) instanceManager.getterCallback("configurationAdmin");
		}
	}
	/**
	 * Named with a Field suffix because the public setConfigurationAdmin method wraps it with
	 * entry and exit callbacks.
	 */
	private void setConfigurationAdminField(ConfigurationAdmin configurationAdmin) {
		if (! configurationAdminIntercepted) {
			this.configurationAdmin = configurationAdmin;
		} else {
			instanceManager.setterCallback("configurationAdmin", configurationAdmin);
		}
	}
	private boolean mbServerIntercepted;
	/**
	 * Filled in the constructor from MBServerRetriever; startup registers the ServiceManager with
	 * it.
	 */
	private MBeanServer mbServer;
	private MBeanServer getMbServer() {
		if (! mbServerIntercepted) {
			return mbServer;
		} else {
			return (MBeanServer) instanceManager.getterCallback("mbServer");
		}
	}
	private void setMbServer(MBeanServer mbServer) {
		if (! mbServerIntercepted) {
			this.mbServer = mbServer;
		} else {
			instanceManager.setterCallback("mbServer", mbServer);
		}
	}
	private boolean serviceManagerIntercepted;
	/**
	 * Null until readConfiguration finds a ServiceManager element, and null for good when there is
	 * none; shutdown checks for that.
	 */
	private ServiceManager serviceManager;
	private ServiceManager getServiceManager() {
		if (! serviceManagerIntercepted) {
			return serviceManager;
		} else {
			return (ServiceManager) instanceManager.getterCallback("serviceManager");
		}
	}
	private void setServiceManager(ServiceManager serviceManager) {
		if (! serviceManagerIntercepted) {
			this.serviceManager = serviceManager;
		} else {
			instanceManager.setterCallback("serviceManager", serviceManager);
		}
	}
	private boolean codebaseIntercepted;
	/**
	 * Created only for a Service element named "codebase"; the matching flag tells startup whether
	 * to start it.
	 */
	private CodeBaseService codebase;
	private CodeBaseService getCodebase() {
		if (! codebaseIntercepted) {
			return codebase;
		} else {
			return (CodeBaseService) instanceManager.getterCallback("codebase");
		}
	}
	private void setCodebase(CodeBaseService codebase) {
		if (! codebaseIntercepted) {
			this.codebase = codebase;
		} else {
			instanceManager.setterCallback("codebase", codebase);
		}
	}
	private boolean configManagerIntercepted;
	/**
	 * The ConfigManager singleton, obtained after ConfigManager.init in the constructor;
	 * properties and the log4j override flag are written into it.
	 */
	private ConfigManager configManager;
	private ConfigManager getConfigManager() {
		if (! configManagerIntercepted) {
			return configManager;
		} else {
			return (ConfigManager) instanceManager.getterCallback("configManager");
		}
	}
	private void setConfigManager(ConfigManager configManager) {
		if (! configManagerIntercepted) {
			this.configManager = configManager;
		} else {
			instanceManager.setterCallback("configManager", configManager);
		}
	}
	private boolean isLogConfiguredIntercepted;
	/**
	 * True once initLogging has run; readConfiguration then sends its warning through the logger
	 * rather than stdout.
	 */
	private boolean isLogConfigured;
	private boolean getIsLogConfigured() {
		if (! isLogConfiguredIntercepted) {
			return isLogConfigured;
		} else {
			// The callback result is unboxed, so a null answer from the manager would throw
			// NullPointerException here.
			return (Boolean) instanceManager.getterCallback("isLogConfigured");
		}
	}
	private void setIsLogConfigured(boolean isLogConfigured) {
		if (! isLogConfiguredIntercepted) {
			this.isLogConfigured = isLogConfigured;
		} else {
			// Boxed because the setter callback takes an object value.
			Boolean b = new Boolean(isLogConfigured);
			instanceManager.setterCallback("isLogConfigured", b);
		}
	}
	private boolean isSrvmanConfiguredIntercepted;
	/**
	 * Set only after ServiceManager.init succeeds; startup then registers it as an MBean and
	 * starts it.
	 */
	private boolean isSrvmanConfigured;
	private boolean getIsSrvmanConfigured() {
		if (! isSrvmanConfiguredIntercepted) {
			return isSrvmanConfigured;
		} else {
			return (Boolean) instanceManager.getterCallback("isSrvmanConfigured");
		}
	}
	private void setIsSrvmanConfigured(boolean isSrvmanConfigured) {
		if (! isSrvmanConfiguredIntercepted) {
			this.isSrvmanConfigured = isSrvmanConfigured;
		} else {
			Boolean b = new Boolean(isSrvmanConfigured);
			instanceManager.setterCallback("isSrvmanConfigured", b);
		}
	}
	private boolean isCodebaseConfiguredIntercepted;
	/**
	 * Set after the CodeBase properties are copied, even if some copies failed; startup calls
	 * start on the CodeBase when it is true.
	 */
	private boolean isCodebaseConfigured;
	private boolean getIsCodebaseConfigured() {
		if (! isCodebaseConfiguredIntercepted) {
			return isCodebaseConfigured;
		} else {
			return (Boolean) instanceManager.getterCallback("isCodebaseConfigured");
		}
	}
	private void setIsCodebaseConfigured(boolean isCodebaseConfigured) {
		if (! isCodebaseConfiguredIntercepted) {
			this.isCodebaseConfigured = isCodebaseConfigured;
		} else {
			Boolean b = new Boolean(isCodebaseConfigured);
			instanceManager.setterCallback("isCodebaseConfigured", b);
		}
	}
	private boolean isAppmanConfiguredIntercepted;
	/**
	 * Taken from the AppManager element's start attribute and checked by startup.
	 */
	private boolean isAppmanConfigured;
	private boolean getIsAppmanConfigured() {
		if (! isAppmanConfiguredIntercepted) {
			return isAppmanConfigured;
		} else {
			return (Boolean) instanceManager.getterCallback("isAppmanConfigured");
		}
	}
	private void setIsAppmanConfigured(boolean isAppmanConfigured) {
		if (! isAppmanConfiguredIntercepted) {
			this.isAppmanConfigured = isAppmanConfigured;
		} else {
			Boolean b = new Boolean(isAppmanConfigured);
			instanceManager.setterCallback("isAppmanConfigured", b);
		}
	}
	private boolean isJsrmanConfiguredIntercepted;
	/**
	 * Taken from the JSR77Manager element's start attribute and checked by startup.
	 */
	private boolean isJsrmanConfigured;
	private boolean getIsJsrmanConfigured() {
		if (! isJsrmanConfiguredIntercepted) {
			return isJsrmanConfigured;
		} else {
			return (Boolean) instanceManager.getterCallback("isJsrmanConfigured");
		}
	}
	private void setIsJsrmanConfigured(boolean isJsrmanConfigured) {
		if (! isJsrmanConfiguredIntercepted) {
			this.isJsrmanConfigured = isJsrmanConfigured;
		} else {
			Boolean b = new Boolean(isJsrmanConfigured);
			instanceManager.setterCallback("isJsrmanConfigured", b);
		}
	}
	
	/****************************** Method definition *******************************/
	
	private boolean initIntercepted;
	/**
	 * setComponentManager has to come first because every accessor below reads the intercept flags
	 * and instanceManager. ConfigManager is set up and bc stored before readConfiguration, since
	 * that method writes properties into the ConfigManager and builds the ServiceManager with
	 * getBc().
	 */
	public Main(InstanceManager pojomanager, BundleContext bc) {
		//begin generated code
		//set instance manager
		setComponentManager(pojomanager);
		//before init callback
		if (initIntercepted) {
			instanceManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext");
		}
		//end generated code
		setConfigurationAdminField(null);
		setMbServer(null);
		setServiceManager(null);
		setCodebase(null);
		setConfigManager(null);
		setIsLogConfigured(false);
		setIsSrvmanConfigured(false);
		setIsCodebaseConfigured(false);
		setIsAppmanConfigured(false);
		setIsJsrmanConfigured(false);
		
		// Printed to stdout because log4j is configured only later, inside readConfiguration.
		System.out.println(Version.getVersion() + " initializing...");
		setMbServer(MBServerRetriever.getMBeanServer());
		// new File(String) throws NullPointerException when the ConfigHome system property is not
		// set, so that property must be supplied at launch.
		ConfigManager.init(new File(System.getProperty("ConfigHome")));
		setConfigManager(ConfigManager.getInstance());
		setBc(bc);
		// readConfiguration returns false when pkuas, Kernel or Services is missing; other
		// configuration failures exit from inside it.
		if (!readConfiguration()) {
			System.exit(1);
		}

		logger.info("Initialization phase complete.");
		//begin generated code
		//after init callback
		if (initIntercepted) {
			instanceManager.exitCallback("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext", null);
		}
		//end generated code
	}
	
	private boolean setConfigurationAdminIntercepted;
	/**
	 * The value stored here is read once while the constructor runs readConfiguration, so a later
	 * call does not reach a ServiceManager that has already been built.
	 */
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		//begin generated code
		//before method callback
		if (setConfigurationAdminIntercepted) {
			instanceManager.entryCallback("setConfigurationAdminorg_osgi_service_cm_ConfigurationAdmin");
		}
		//end generated code
		setConfigurationAdminField(configurationAdmin);
		//begin generated code
		//after method callback
		if (setConfigurationAdminIntercepted) {
			instanceManager.exitCallback("setConfigurationAdminorg_osgi_service_cm_ConfigurationAdmin", null);
		}
		//end generated code
	}
	
	private boolean startupIntercepted;
	/**
	 * CodeBase starts before the ServiceManager is registered and started. Any exception from
	 * these steps, including a JMX registration failure, is logged as fatal and exits with status
	 * 5.
	 */
	public void startup() {
		//begin generated code
		//before method callback
		if (startupIntercepted) {
			instanceManager.entryCallback("startup");
		}
		//end generated code
		System.setProperty("jmx.invoke.getters", "enable");
		try {
			logger.info("Registering kernel MBeans...");
			if(getIsCodebaseConfigured()) {
				logger.info("Starting CodeBase service...");
				getCodebase().start();
				logger.info("CodeBase service started.");
			}
			if(getIsSrvmanConfigured()) {
				// Registering before start exposes the ServiceManager over JMX from the outset;
				// registerMBean throws if that name is already registered, which leads to exit 5.
				getMbServer().registerMBean(getServiceManager(), new ObjectName(ServiceManager.OBJECTNAME));
				logger.info("Starting the Service Manager...");
				getServiceManager().start();
				logger.info("Service Manager started.");
			}

			ObjectName appman = new ObjectName(AM_OBJECT_NAME);
			if(getIsAppmanConfigured()) {
				logger.info("Starting Application Manager...");
				logger.info("Application Manager started.");
			}

			if(getIsJsrmanConfigured()) {
				logger.info("Starting JSR77 Manager...");
				logger.info("JSR77 Manager started.");
			}

			logger.info(Version.getVersion() + " started!");
		} catch (Exception e) {
			logger.fatal("Fatal error occured during startup phase.", e);
			System.exit(5);
		}
		//begin generated code
		//after method callback
		if (startupIntercepted) {
			instanceManager.exitCallback("startup", null);
		}
		//end generated code
	}
	
	private boolean findNamedChildElemIntercepted;
	/**
	 * Searches only the direct children of parent, in document order, and returns the first
	 * element whose full node name equals child, prefix included, so "log4j:configuration" is
	 * matched literally. Returns null when none matches, and the exit callback receives that same
	 * result.
	 */
	private Element findNamedChildElem(Node parent, String child) {
		//begin generated code
		//before method callback
		if (findNamedChildElemIntercepted) {
			instanceManager.entryCallback("findNamedChildElemorg_w3c_dom_Nodejava_lang_String");
		}
		//end generated code
		for(int i = 0; i < parent.getChildNodes().getLength(); i++) {
			Node n = parent.getChildNodes().item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE  &&
					n.getNodeName().equals(child)) {
				//begin generated code
				//after method callback
				if (findNamedChildElemIntercepted) {
					instanceManager.exitCallback("findNamedChildElemorg_w3c_dom_Nodejava_lang_String", (Element) n);
				}
				//end generated code
				return (Element)n;
			}
		}
		//begin generated code
		//after method callback
		if (findNamedChildElemIntercepted) {
			instanceManager.exitCallback("findNamedChildElemorg_w3c_dom_Nodejava_lang_String", null);
		}
		//end generated code
		return null;
	}
	
	private boolean processPropertiesIntercepted;
	/**
	 * Copies each Property child's name and value attributes into ConfigManager. DOM getAttribute
	 * returns an empty string for a missing attribute, so a Property without a value stores "".
	 * Whitespace text nodes are skipped, and any other element only prints a warning.
	 */
	private void processProperties(Element elem) {
		//begin generated code
		//before method callback
		if (processPropertiesIntercepted) {
			instanceManager.entryCallback("processPropertiesorg_w3c_dom_Element");
		}
		//end generated code
		NodeList list = elem.getChildNodes();
		for (int i =0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element p = (Element) list.item(i);
				if(p.getNodeName().equals("Property")) {
					String key = p.getAttribute("name");
					String val = p.getAttribute("value");
					getConfigManager().setProperty(key, val);
				} else {
					System.out.println("Warning: Unknown child \"" +
							p.getNodeName() + "\" of Node \"properties\".");
				}
			}
		}
		//begin generated code
		//after method callback
		if (processPropertiesIntercepted) {
			instanceManager.exitCallback("processPropertiesorg_w3c_dom_Element", null);
		}
		//end generated code
	}
	
	private boolean processServicesIntercepted;
	/**
	 * Dispatches on each Service element's name attribute: "log" configures log4j from its nested
	 * log4j:configuration element, and "codebase" builds a CodeBaseService and copies Property
	 * values into it. If the CodeBaseService cannot be constructed, the method returns at once,
	 * and Service elements after it are not processed.
	 */
	private void processServices(Element elem) {
		//begin generated code
		//before method callback
		if (processServicesIntercepted) {
			instanceManager.entryCallback("processServicesorg_w3c_dom_Element");
		}
		//end generated code
		NodeList list = elem.getChildNodes();
		for (int i =0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element p = (Element) list.item(i);
				if(p.getNodeName().equals("Service")) {
					if (p.getAttribute("name").equals("log")) {
						Element e = findNamedChildElem(p, "log4j:configuration");
						if(e != null) {
							initLogging(e);
						} else {
							System.out.println("log4j configuration section not found.");
						}
					} else if(p.getAttribute("name").equals("codebase")) {
						try {
							setCodebase(new CodeBaseService());
						} catch (Exception ex) {
							logger.error("Unable to initialize CodeBase service.", ex);
							//begin generated code
							//after method callback
							if (processServicesIntercepted) {
								instanceManager.exitCallback("processServicesorg_w3c_dom_Element", null);
							}
							//end generated code
							return;
						}
						// Walks the Service element's children through sibling links; only
						// Property elements are used, and other children are ignored without a
						// warning.
						for(Node child = p.getFirstChild(); child != null; child = child.getNextSibling()) {
							if(child.getNodeType() == Node.ELEMENT_NODE
									&& child.getNodeName().equals("Property")) {
								Element e = (Element) child;
								String key = e.getAttribute("name");
								String val = e.getAttribute("value");
								try {
									// BeanUtils converts the string value to the bean property's
									// type. Any exception is only logged as a warning, and the
									// remaining properties are still applied.
									BeanUtils.copyProperty(getCodebase(), key, val);
								} catch (Exception ex) {
									logger.warn("Property " + key + " not found in CodeBase.");
								}
							}
						}
						setIsCodebaseConfigured(true);
					} else {
						System.out.println("Unkown service: \"" + p.getAttribute("name") + "\".");
					}
				} else {
					System.out.println("Unknown element \"" + p.getNodeName() + "\".");
				}
			}
		}
		//begin generated code
		//after method callback
		if (processServicesIntercepted) {
			instanceManager.exitCallback("processServicesorg_w3c_dom_Element", null);
		}
		//end generated code
	}
	
	private boolean readConfigurationIntercepted;
	/**
	 * Returns false for a missing pkuas, Kernel or Services element. It exits directly for a
	 * missing transformer feature (status 2), an unparsable file (status 1) or a failed
	 * ServiceManager setup (status 1). Kernel properties are applied before Services, so any log
	 * settings in the properties are already stored when logging is configured.
	 */
	private boolean readConfiguration() {
		//begin generated code
		//before method callback
		if (readConfigurationIntercepted) {
			instanceManager.entryCallback("readConfiguration");
		}
		//end generated code
		TransformerFactory transFact = TransformerFactory.newInstance();
		// Both parsing and the later re-serialization of the ServiceManager fragment need DOM and
		// stream sources and results, so a factory lacking any of them ends the process with
		// status 2.
		if (!transFact.getFeature(DOMSource.FEATURE) ||
				!transFact.getFeature(StreamResult.FEATURE) ||
				!transFact.getFeature(StreamSource.FEATURE) ||
				!transFact.getFeature(DOMResult.FEATURE)) {
			System.out.println("TransformerFactory missing essential features.");
			System.exit(2);
		}
		Document confRoot = null;
		Transformer parser = null;
		try {
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			// Comments are dropped at parse time, so they are not carried into the ServiceManager
			// fragment when it is serialized.
			parserFactory.setIgnoringComments(true);
			DocumentBuilder builder = parserFactory.newDocumentBuilder();
			// A Transformer built with no stylesheet copies its input unchanged; it is kept here
			// for serializing the ServiceManager element later.
			parser = transFact.newTransformer();
			File pkuasXml = new File(System.getProperty("ConfigHome"), Constants.SERVICE_CONF_FILE);
			confRoot = builder.parse(pkuasXml);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		// Process kernel specific configuration:
		Element pkuas = findNamedChildElem(confRoot, "pkuas");
		if (pkuas == null) {
			System.out.println("No \"pkuas\" element found in configuration file!");
			Boolean b = new Boolean(false);
			//begin generated code
			//after method callback
			if (readConfigurationIntercepted) {
				instanceManager.exitCallback("readConfiguration", b);
			}
			return b;
			//end generated code
		} else {
			Element kernel = findNamedChildElem(pkuas, "Kernel");
			if(kernel == null) {
				System.out.println("No \"Kernel\" element of children of \"pkuas\"!");
				Boolean b = new Boolean(false);
				//begin generated code
				//after method callback
				if (readConfigurationIntercepted) {
					instanceManager.exitCallback("readConfiguration", b);
				}
				return b;
				//end generated code
			} else {
				// Process kernel properties
				Element kernel_props = findNamedChildElem(kernel, "properties");
				// The kernel properties section is optional, whereas Services is required below.
				if (kernel_props != null) {
					processProperties(kernel_props);
				}
				
				// Get services (i.e. log and codebase):
				Element kservices = findNamedChildElem(kernel, "Services");
				if(kservices == null) {
					System.out.println("Kernel services section not present in conf file");
					Boolean b = new Boolean(false);
					//begin generated code
					//after method callback
					if (readConfigurationIntercepted) {
						instanceManager.exitCallback("readConfiguration", b);
					}
					return b;
					//end generated code
				} else {
					processServices(kservices);
				}
			}

			// Get the service manager configuration fragment:
			Element srvman = findNamedChildElem(pkuas, "ServiceManager");
			// The ServiceManager element is written back out as text by the identity transformer
			// and handed over as a reader. The bytes are decoded with the transformer's output
			// encoding. Any failure here exits with status 1.
			if(srvman != null) {
				try {
					DOMSource source = new DOMSource(srvman);
					ByteArrayOutputStream ost = new ByteArrayOutputStream();
					StreamResult result = new StreamResult(ost);
					parser.transform(source, result);
					StringReader reader = new StringReader(ost.toString(parser.getOutputProperty(OutputKeys.ENCODING)));
					// Built with getBc(), which works only because the constructor calls setBc
					// before readConfiguration.
					setServiceManager(new ServiceManager(getBc()));
					getServiceManager().setInputReader(reader);
					getServiceManager().setConfigurationAdmin(getConfigurationAdmin());
					// init runs before the flag is set, so when it throws the flag stays false and
					// the process exits with status 1.
					getServiceManager().init();				
					setIsSrvmanConfigured(true);
				} catch (Exception ex) {
					System.out.println("Fatal error occured during ServiceManager initialization.");
					ex.printStackTrace();
					System.exit(1);
				}
			} else {
				// Uses the logger only if the Services section configured log4j, and stdout
				// otherwise.
				if (getIsLogConfigured()) {
					logger.warn("No service manager configured.");
				} else {
					System.out.println("Warning: No service manager configured.");
				}
			}
			
			Element appman = findNamedChildElem(pkuas, "AppManager");
			if(appman != null) {
				// parseBoolean is true only for "true" in any letter case: "TRUE" gives true,
				// "yes" gives false, and a missing attribute ("") gives false.
				setIsAppmanConfigured(Boolean.parseBoolean(appman.getAttribute("start")));
			}

			Element jsrman = findNamedChildElem(pkuas, "JSR77Manager");
			if(jsrman != null) {
				setIsJsrmanConfigured(Boolean.parseBoolean(jsrman.getAttribute("start")));
			}
		}
		// Reached only when pkuas, Kernel and Services were all present.
		Boolean b = new Boolean(true);
		//begin generated code
		//after method callback
		if (readConfigurationIntercepted) {
			instanceManager.exitCallback("readConfiguration", b);
		}
		return b;
		//end generated code
	}
	
	private boolean initLoggingIntercepted;
	/**
	 * Replaces the whole log4j setup with the given DOM configuration and marks logging as
	 * configured, which switches later warnings from stdout to the logger.
	 */
	private void initLogging(Element elem) {
		//begin generated code
		//before method callback
		if (initLoggingIntercepted) {
			instanceManager.entryCallback("initLoggingorg_w3c_dom_Element");
		}
		//end generated code
		// Allow log4j to redefine config
		getConfigManager().setProperty("log4j.defaultInitOverride", "true");
		// Resetting first clears the existing log4j configuration, so the DOM configuration
		// replaces it instead of adding appenders to it.
		BasicConfigurator.resetConfiguration();							
		DOMConfigurator.configure(elem);
		setIsLogConfigured(true);
		
		//begin generated code
		//after method callback
		if (initLoggingIntercepted) {
			instanceManager.exitCallback("initLoggingorg_w3c_dom_Element", null);
		}
		//end generated code
	}
	
	private boolean checkLicenseIntercepted;
	private void checkLicense() {
		//begin generated code
		//before method callback
		if (checkLicenseIntercepted) {
			instanceManager.entryCallback("checkLicense");
		}
		//end generated code
		//begin generated code
		//after method callback
		if (checkLicenseIntercepted) {
			instanceManager.exitCallback("checkLicense", null);
		}
		//end generated code
	}
	
	private boolean getShutdownPortIntercepted;
	/**
	 * Returns the raw string from ConfigManager, or null when no ConfigManager is set; callers
	 * must parse it as a port number themselves.
	 */
	public String getShutdownPort() {
		//begin generated code
		//before method callback
		if (getShutdownPortIntercepted) {
			instanceManager.entryCallback("getShutdownPort");
		}
		//end generated code
		if(getConfigManager() != null) {
			String property = getConfigManager().getProperty("pkuas.shutdown.port");
			//begin generated code
			//after method callback
			if (getShutdownPortIntercepted) {
				instanceManager.exitCallback("getShutdownPort", property);
			}
			//end generated code
			return property;
		} else {
			//begin generated code
			//after method callback
			if (getShutdownPortIntercepted) {
				instanceManager.exitCallback("getShutdownPort", null);
			}
			//end generated code
			return null;
		}
	}
	
	
	private boolean shutdownIntercepted;
	/**
	 * Only a configured ServiceManager is stopped; the messages before it are just logged.
	 */
	public void shutdown() {
		//begin generated code
		//before method callback
		if (shutdownIntercepted) {
			instanceManager.entryCallback("shutdown");
		}
		//end generated code
		logger.info("Shutdown command received.");
		logger.info("PKUAS V2008 shutting down...");
		
		logger.info("Shutting down applications...");


		logger.info("Shutting down services...");
		// No service manager exists when none was configured
		if (getServiceManager() != null) {
			getServiceManager().stop();
		}
		
		System.out.println("PKUAS V2008 halted.");
		//begin generated code
		//after method callback
		if (shutdownIntercepted) {
			instanceManager.exitCallback("shutdown", null);
		}
		//end generated code
	}
	
	/**
	 * Turns on the intercept flag for each field name and method id the manager registered. Method
	 * ids are the method name followed by the parameter type names with dots replaced by
	 * underscores, e.g. "processPropertiesorg_w3c_dom_Element". A null set leaves every flag
	 * false, so plain fields are used and no callbacks fire.
	 */
	private void setComponentManager(InstanceManager pojomanager) {
		instanceManager = pojomanager;
		//analysing registered fields callbacks
		Set fields = instanceManager.getRegistredFields();
		if (fields != null) {
			if (fields.contains("codebase")) {
				codebaseIntercepted = true;
			}
			if (fields.contains("isLogConfigured")) {
				isLogConfiguredIntercepted = true;
			}
			if (fields.contains("isAppmanConfigured")) {
				isAppmanConfiguredIntercepted = true;
			}
			if (fields.contains("isCodebaseConfigured")) {
				isCodebaseConfiguredIntercepted = true;
			}
			if (fields.contains("mbServer")) {
				mbServerIntercepted = true;
			}
			if (fields.contains("isSrvmanConfigured")) {
				isSrvmanConfiguredIntercepted = true;
			}
			if (fields.contains("bc")) {
				bcIntercepted = true;
			}
			if (fields.contains("configurationAdmin")) {
				configurationAdminIntercepted = true;
			}
			if (fields.contains("serviceManager")) {
				serviceManagerIntercepted = true;
			}
			if (fields.contains("configManager")) {
				configManagerIntercepted = true;
			}
			if (fields.contains("isJsrmanConfigured")) {
				isJsrmanConfiguredIntercepted = true;
			}
		}
		//analysing registered methods callbacks
		Set methods = instanceManager.getRegistredMethods();
		if (methods != null) {
			if (methods.contains("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext")) {
				initIntercepted = true;
			}
			if (methods.contains("setConfigurationAdminorg_osgi_service_cm_ConfigurationAdmin")) {
				setConfigurationAdminIntercepted = true;
			}
			if (methods.contains("startup")) {
				startupIntercepted = true;
			}
			if (methods.contains("findNamedChildElemorg_w3c_dom_Nodejava_lang_String")) {
				findNamedChildElemIntercepted = true;
			}
			if (methods.contains("processPropertiesorg_w3c_dom_Element")) {
				processPropertiesIntercepted = true;
			}
			if (methods.contains("processServicesorg_w3c_dom_Element")) {
				processServicesIntercepted = true;
			}
			if (methods.contains("readConfiguration")) {
				readConfigurationIntercepted = true;
			}
			if (methods.contains("initLoggingorg_w3c_dom_Element")) {
				initLoggingIntercepted = true;
			}
			if (methods.contains("checkLicense")) {
				checkLicenseIntercepted = true;
			}
			if (methods.contains("getShutdownPort")) {
				getShutdownPortIntercepted = true;
			}
			if (methods.contains("shutdown")) {
				shutdownIntercepted = true;
			}
		}
	}
	
	/**
	 * Gives the container back the InstanceManager passed to the constructor, as its
	 * ComponentInstance.
	 */
	public ComponentInstance getComponentInstance() {
		return instanceManager;
	}
}
