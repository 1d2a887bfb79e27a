/*
 * Sets up the security service. The constructor records the instance manager and the JNDI names.
 * preStartService creates the login server, security manager proxy and admin singletons, registers
 * the admin as an MBean, installs the JACC policy named by a system property and publishes the
 * factory to OSGi. createProviders then exposes the three singletons under their JNDI names. Each
 * method and JNDI name field goes through the instance manager only when setComponentManager found
 * it registered. The policy that preStartService installs is whichever one addProperties wrote
 * into the system property, if addProperties ran earlier.
 */
package pku.as.security;

import java.security.Policy;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.osgi.framework.BundleContext;

import pku.as.remoting.RemoteService;
import pku.as.remoting.ServiceProvider;
import pku.as.security.admin.SecurityAdmin;
import pku.as.security.admin.SecurityAdminMBean;
import pku.as.security.login.LoginServer;
import pku.as.security.login.LoginServerImpl;
import pku.as.services.security.SecurityManagerFactory;
import pku.as.services.security.SecurityManagerRemote;

/**
 * <p>
 * Service : SecurityService could be automatically managed by Felix iPOJO.
 * </p>
 */
public class SecurityService extends RemoteService implements SecurityServiceMBean, Pojo {

	/**
	 * This component manager
	 */
	private InstanceManager instanceManager;

	/**
	 * log
	 */
	private static Log logger = LogFactory.getLog(SecurityService.class);

	/**
	 * The name of the Security service
	 */
	public static String ServiceName = "Security";

	/**
	 * The JNDI name of LoginServer.
	 */
	private boolean lsJndiNameManaged;
	private String LS_JNDI_NAME;
	/**
	 * The JNDI name of SecurityManager.
	 */
	private boolean smJndiNameManaged;
	private String SM_JNDI_NAME;

	/**
	 * The JNDI name of SecurityAdmin.
	 */
	private boolean adminJndiNameManaged;
	private String ADMIN_JNDI_NAME;

	/**
	 * LoginServer
	 */
	private static LoginServer ls = null;
	/**
	 * SecurityManager
	 */
	private static SecurityManagerRemote sm = null;
	/**
	 * SecurityAdmin
	 */
    private static SecurityAdminMBean admin = null;

	/**
	 * Usage: loginServer=ls;
	 */
	private boolean lsManaged;

	/**
	 * Usage: securityManagerjndi=sm
	 */
	private boolean smManaged;

	/**
	 * Usage: logger
	 */
	private boolean loggerManaged;

	/**
	 * Usage: serviceName
	 */
	private boolean serviceNameManaged;

	/**
	 * Usage: admin
	 */
	private boolean adminManaged;

	/**
	 * Each flag is true when the instance manager listed the matching method name; the flag makes
	 * that method report its entry and exit to the manager.
	 */
	private boolean initManaged;
	private boolean preStartServiceManaged;
	private boolean postStopServiceManaged;
	private boolean createProvidersManaged;
	private boolean getServiceNameManaged;
	private boolean addPropertiesManaged;
	private boolean integrateJACCPolicyProviderManaged;

	/**
	 * Each getter and setter below uses the instance manager's callbacks, keyed by the field's own
	 * name, when that field was registered; otherwise it uses the plain field.
	 */
	private String getLsJndiName() {
		if (!lsJndiNameManaged) {
			return LS_JNDI_NAME;
		} else {
			return (String) instanceManager.getterCallback("LS_JNDI_NAME");
		}
	}

	private void setLsJndiName(String jndiName) {
		if (!lsJndiNameManaged) {
			LS_JNDI_NAME = jndiName;
		} else {
			instanceManager.setterCallback("LS_JNDI_NAME", jndiName);
		}

	}

	private String getSmJndiName() {
		if (!smJndiNameManaged) {
			return SM_JNDI_NAME;
		} else {
			return (String) instanceManager.getterCallback("SM_JNDI_NAME");
		}
	}

	private void setSmJndiName(String jndiName) {
		if (!smJndiNameManaged) {
			SM_JNDI_NAME = jndiName;
		} else {
			instanceManager.setterCallback("SM_JNDI_NAME", jndiName);
		}
	}

	private String getAdminJndiName() {
		if (!adminJndiNameManaged) {
			return ADMIN_JNDI_NAME;
		} else {
			return (String) instanceManager.getterCallback("ADMIN_JNDI_NAME");
		}
	}

	private void setAdminJndiName(String jndiName) {
		if (!adminJndiNameManaged) {
			ADMIN_JNDI_NAME = jndiName;
		} else {
			instanceManager.setterCallback("ADMIN_JNDI_NAME", jndiName);
		}
	}

	/**
	 * This constructor is called by Felix iPOJO to create the Security Service.
	 * 
	 * @param manager
	 *            this component manager
	 * @param bc
	 *            the run-time context of this component
	 */
	public SecurityService(InstanceManager manager, BundleContext bc) {
		// Must come first: it stores instanceManager and sets the flags that the init callbacks
		// and the three setters below consult.
		setComponentManager(manager);

		if (initManaged) {
			instanceManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext");
		}

		// Default JNDI names under which createProviders publishes the login server, the security
		// manager proxy and the admin MBean.
		setLsJndiName("java:security/cos/LoginServer");
		setSmJndiName("java:security/cos/Jaas");
		setAdminJndiName("java:security/cos/SecurityAdmin");

		this.bc = bc;

		if (initManaged) {
			instanceManager.exitCallback("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext", null);
		}

	}
	
	/**
	 * This method is run before the service get started.
	 * Here, we must create LoginServer and SecurityManager for our application
	 */
	@Override
	protected void preStartService() throws Exception{
		
		if (preStartServiceManaged) {
			instanceManager.entryCallback("preStartService");
		}
		
        // These are static fields, so every instance of this service shares the same three
        // singletons; createProviders wraps whatever they hold when it runs.
        ls=LoginServerImpl.getInstance();
        sm=SecurityManagerProxy.getInstance();
        admin=SecurityAdmin.getInstance();
        
        // registerMBean throws if this name is already registered, which is why postStopService
        // unregisters it.
        mbServer.registerMBean(admin,new ObjectName(SecurityAdmin.OBJECTNAME));
        
        //integrate our jacc policy provider into the java
        integrateJACCPolicyProvider();
        
        // Publishes the factory singleton with no service properties, so OSGi consumers share the
        // same per-domain pool that SecurityManagerProxy reads.
        bc.registerService(SecurityManagerFactory.class.getName(), SecurityManagerFactoryImpl.getInstance(), null);

		if (preStartServiceManaged) {
			instanceManager.exitCallback("preStartService", null);
		}
	}

	/**
	 * This method is run after the service get stopped.
	 */
	@Override
	protected void postStopService() throws Exception{

		if (postStopServiceManaged) {
			instanceManager.entryCallback("postStopService");
		}

		// registered again by the next preStartService
		mbServer.unregisterMBean(new ObjectName(SecurityAdmin.OBJECTNAME));

		if (postStopServiceManaged) {
			instanceManager.exitCallback("postStopService", null);
		}

	}
	
	public ServiceProvider[] createProviders() {
		if (createProvidersManaged) {
			instanceManager.entryCallback("createProviders");
		}
		// Fixed order: index 0 is the login server, 1 the security manager proxy and 2 the admin,
		// each paired with the single interface it is exposed under.
		ServiceProvider list[] = new ServiceProvider[3];
        Class[] clazz={LoginServer.class};
		list[0] = new ServiceProvider(getLsJndiName(), ls,clazz);
		clazz= new Class[]{SecurityManagerRemote.class};
		list[1] = new ServiceProvider(getSmJndiName(), sm,clazz);
		clazz=new Class[]{SecurityAdminMBean.class};
		list[2] = new ServiceProvider(getAdminJndiName(),admin,clazz);

		if (createProvidersManaged) {
			instanceManager.exitCallback("createProviders", list);
		}

		return list;
	}

	public String getServiceName() {
		if (getServiceNameManaged) {
			instanceManager.entryCallback("getServiceName");
		}

		String name = ServiceName;

		if (getServiceNameManaged) {
			instanceManager.exitCallback("getServiceName", name);
		}

		return name;
	}

	public void addProperties(Properties prop, String name) {
		if (addPropertiesManaged) {
			instanceManager.entryCallback("addPropertiesjava_util_Propertiesjava_lang_String");
		}
		// These defaults apply when prop is null or lacks a key; each key falls back on its own,
		// so a prop naming only the policy provider still gets the default factory.
		String policyProvider = "pku.as.security.jacc.provider.PkuasPolicy";
		String policyConfigurationFactory = "pku.as.security.jacc.provider.PkuasPolicyConfigurationFactory";

		if (prop != null) {
			policyProvider = prop
					.getProperty("javax.security.jacc.policy.provider");
			if(policyProvider==null) policyProvider="pku.as.security.jacc.provider.PkuasPolicy";

			policyConfigurationFactory = prop
					.getProperty("javax.security.jacc.PolicyConfigurationFactory.provider");
			if(policyConfigurationFactory==null) policyConfigurationFactory="pku.as.security.jacc.provider.PkuasPolicyConfigurationFactory";
		}

		// Set JVM-wide: integrateJACCPolicyProvider reads the first property, and JACC's
		// PolicyConfigurationFactory.getPolicyConfigurationFactory reads the second to pick its
		// factory class.
		System.setProperty("javax.security.jacc.policy.provider",
				policyProvider);
		System.setProperty(
				"javax.security.jacc.PolicyConfigurationFactory.provider",
				policyConfigurationFactory);

		if (addPropertiesManaged) {
			instanceManager.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String", null);
		}

	}

	private void integrateJACCPolicyProvider() {
		if (integrateJACCPolicyProviderManaged) {
			instanceManager.entryCallback("integrateJACCPolicyProvider");
		}
		// Null when nothing set the property; in that case the JVM policy is left as it is.
		String javaPolicy = System
				.getProperty("javax.security.jacc.policy.provider");
		if (javaPolicy != null) {
			try {
				// Loads the class through this class's loader and needs an accessible no-argument
				// constructor. A missing class, an inaccessible constructor, a failed
				// instantiation or a class that is not a Policy is printed to standard error, and
				// the current policy stays installed.
				Policy.setPolicy((Policy) Class.forName(javaPolicy)
						.newInstance());
			} catch (ClassNotFoundException cnfe) {
				System.err.println(cnfe);
				cnfe.printStackTrace();
			} catch (IllegalAccessException iae) {
				System.err.println(iae);
				iae.printStackTrace();
			} catch (InstantiationException ie) {
				System.err.println(ie);
				ie.printStackTrace();
			} catch (ClassCastException cce) {
				System.err.println(cce);
				cce.printStackTrace();
			}
		}

		if (integrateJACCPolicyProviderManaged) {
			instanceManager.exitCallback("integrateJACCPolicyProvider", null);
		}
	}

	private void setComponentManager(InstanceManager manager) {

		this.instanceManager = manager;

		// A null set leaves every field flag false, so all three JNDI name accessors use the plain
		// fields.
		Set registredFields = this.instanceManager.getRegistredFields();

		if (registredFields != null) {

			if (registredFields.contains("SM_JNDI_NAME")) {
				this.smJndiNameManaged = true;
			}

			if (registredFields.contains("ls")) {
				this.lsManaged = true;
			}

			if (registredFields.contains("sm")) {
				this.smManaged = true;
			}

			if (registredFields.contains("logger")) {
				this.loggerManaged = true;
			}

			if (registredFields.contains("ServiceName")) {
				this.serviceNameManaged = true;
			}

			if (registredFields.contains("admin")) {
				this.adminManaged = true;
			}

			if (registredFields.contains("ADMIN_JNDI_NAME")) {
				this.adminJndiNameManaged = true;
			}

			if (registredFields.contains("LS_JNDI_NAME")) {
				this.lsJndiNameManaged = true;
			}

		}



		Set registredMethods = this.instanceManager.getRegistredMethods();

		if (registredMethods != null) {

			// Method keys carry their parameter type names, as here and in the addProperties key,
			// and must match the strings passed to entryCallback and exitCallback exactly.
			if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManagerorg_osgi_framework_BundleContext")) {
				this.initManaged = true;
			}

			if (registredMethods.contains("preStartService")) {
				this.preStartServiceManaged = true;
			}
			
			if (registredMethods.contains("postStopService")) {
				this.postStopServiceManaged = true;
			}

			if (registredMethods.contains("createProviders")) {
				this.createProvidersManaged = true;
			}

			if (registredMethods.contains("getServiceName")) {
				this.getServiceNameManaged = true;
			}

			if (registredMethods
					.contains("addPropertiesjava_util_Propertiesjava_lang_String")) {
				this.addPropertiesManaged = true;
			}

			if (registredMethods.contains("integrateJACCPolicyProvider")) {
				this.integrateJACCPolicyProviderManaged = true;
			}

		}

	}

	/**
	 * Get the component instance which is managed by Felix iPOJO.
	 * 
	 * @return the instance manager of this component.
	 */
	public ComponentInstance getComponentInstance() {
		// Returns the InstanceManager given to the constructor, typed as a ComponentInstance.
		return this.instanceManager;
	}

}
