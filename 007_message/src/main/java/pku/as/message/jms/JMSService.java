/*
 * Exposes JMS administration through a JMSManager, usually a JMSManagerImpl created in the
 * constructor, as an iPOJO POJO with an MBean interface. Configuration arrives through
 * setJMXManager, setJMSServer, setProviderAgentClass and addProperties. startService requires the
 * administered-object properties: it hands the JMX manager over, starts the manager, then creates
 * the connection factories, queues and topics listed in those properties. The public create,
 * delete and list methods forward to the manager, turning exceptions into false and joining names
 * with commas. Every field read or write goes through a helper that defers to the InstanceManager
 * when that field is registered, and each method reports entry and exit to it when intercepted.
 */
package pku.as.message.jms;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.message.jms.admin.api.JMSManager;
import pku.as.message.jms.admin.impl.JMSManagerImpl;
import pku.as.services.message.JMXManager;

/**
 * Unchecked warnings come from the raw Sets returned by getRegistredFields and
 * getRegistredMethods, from casting the Object result variable back to generic types such as
 * List<String> and KeyType, and from the cast to the type variable in rethrowUnchecked.
 */
@SuppressWarnings("unchecked")
public class JMSService extends ServiceBase implements JMSServiceMBean, Pojo {

    // iPOJO Instance Manager
    private InstanceManager componentManager;

    private static final long serialVersionUID = 1L;

    /**
     * Returned unchanged by getServiceName; no helper reads it through the instance manager.
     */
    public static final String serviceName = "MessageService";

    /**
     * Only properties passed to addProperties under exactly this name are kept. Calls under any
     * other name, or with a null name, are ignored.
     */
    public static final String propertiesName_AdministeredObjects = "administeredObjects";

    /**
     * Fallback used by stringToVector when it is given a null or empty delimiter. The listing and
     * creation methods pass a literal comma instead.
     */
    public static final String STRING_DELIM = ",";
    
    // iPOJO jmsManager
    private boolean managedJmsManager;

    /**
     * Local storage, used only when the instance manager has not registered jmsManager. The
     * constructor fills it with a fresh JMSManagerImpl, so later calls share that one manager
     * unless a setter callback replaces it.
     */
    private JMSManager jmsManager;

    /**
     * Pattern shared by every field helper below. When the field is registered, the value comes
     * from getterCallback, not from the Java field, so the field may stay null while the managed
     * value is set. Every method reads and writes these fields only through the helpers, which
     * keeps both storage modes consistent.
     */
    private JMSManager readJmsManager() {
        if (!managedJmsManager) {
            return jmsManager;
        }
        return (JMSManager) componentManager.getterCallback("jmsManager");
    }

    /**
     * When the field is managed, the new value goes only to setterCallback and the local field is
     * left untouched. Reading the raw field afterwards would therefore return a stale value.
     */
    private void writeJmsManager(JMSManager jmsManager) {
        if (!managedJmsManager) {
            this.jmsManager = jmsManager;
        } else {
            componentManager.setterCallback("jmsManager", jmsManager);
        }
    }

    // iPOJO jmxManager
    private boolean managedJmxManager;

    /**
     * Handed to the JMS manager only inside startService. It stays null until setJMXManager is
     * called, and null is passed on as is.
     */
    private JMXManager jmxManager;

    private JMXManager readJmxManager() {
        if (!managedJmxManager) {
            return jmxManager;
        }
        return (JMXManager) componentManager.getterCallback("jmxManager");
    }

    private void writeJmxManager(JMXManager jmxManager) {
        if (!managedJmxManager) {
            this.jmxManager = jmxManager;
        } else {
            componentManager.setterCallback("jmxManager", jmxManager);
        }
    }

    // iPOJO JMSServer
    private boolean managedJmsServer;

    /**
     * Null means that no server address is configured. setJMSServer stores an empty string as
     * null, so both cases lead startService into the same branch.
     */
    private String JMSServer;

    private String readJmsServer() {
        if (!managedJmsServer) {
            return JMSServer;
        }
        return (String) componentManager.getterCallback("JMSServer");
    }

    private void writeJmsServer(String JMSServer) {
        if (!managedJmsServer) {
            this.JMSServer = JMSServer;
        } else {
            componentManager.setterCallback("JMSServer", JMSServer);
        }
    }

    // iPOJO agentClassName
    private boolean managedAgentClassName;

    /**
     * Passed as the first argument of the manager's start. This class performs no null or format
     * check on it.
     */
    private String agentClassName;

    private String readAgentClassName() {
        if (!managedAgentClassName) {
            return agentClassName;
        }
        return (String) componentManager.getterCallback("agentClassName");
    }

    private void writeAgentClassName(String agentClassName) {
        if (!managedAgentClassName) {
            this.agentClassName = agentClassName;
        } else {
            componentManager.setterCallback("agentClassName", agentClassName);
        }
    }

    // iPOJO administeredObjects
    private boolean managedAdministeredObjects;

    /**
     * Private clone of the properties given to addProperties. startService refuses to run while it
     * is null, and createManagedObjects reads its object lists from it.
     */
    private Properties administeredObjects;

    /**
     * startService's null check goes through this reader. With a managed field, the check
     * therefore tests the instance manager's value, not the local field.
     */
    private Properties readAdministeredObjects() {
        if (!managedAdministeredObjects) {
            return administeredObjects;
        }
        return (Properties) componentManager.getterCallback("administeredObjects");
    }

    private void writeAdministeredObjects(Properties administeredObjects) {
        if (!managedAdministeredObjects) {
            this.administeredObjects = administeredObjects;
        } else {
            componentManager.setterCallback("administeredObjects", administeredObjects);
        }
    }

    // iPOJO serviceName
    private boolean managedServiceName;

    // iPOJO logger
    private boolean managedLogger;

    // iPOJO propertiesName_AdministeredObjects
    private boolean managedPropertiesName;

    // iPOJO serialVersionUID
    private boolean managedSerialVersionUID;

    private static Log logger = LogFactory.getLog(JMSService.class);

    // iPOJO STRING_DELIM
    private boolean managedStringDelim;

    /**
     * The instance manager must be stored first, because setComponentManager sets the managed and
     * intercept flags that every following write and callback depends on. Reordering these steps
     * would send the initial writes to the wrong storage.
     */
    public JMSService(org.apache.felix.ipojo.InstanceManager im) {
        // Store the InstanceManager.
        this.setComponentManager(im);

        // Intercept the constructor entry
        if (interceptInit) {
            // Entry and exit callbacks bracket the whole constructor. The method id encodes the
            // InstanceManager parameter type, with dots turned into underscores.
            this.componentManager.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        }
        // Initialize the defaulted fields
        this.writeJmsManager(null);
        // The null defaults also go through the helpers, so a managed field receives an explicit
        // setterCallback with null before the constructor body runs.
        this.writeJmsServer(null);
        this.writeAgentClassName(null);
        this.writeAdministeredObjects(null);

        // Call the constructor
        {
            // This is the only non-null default. Every forwarding method dereferences
            // readJmsManager(), so this manager is what they all act on.
            this.writeJmsManager(new JMSManagerImpl());
        }
        if (interceptInit) {
            // The exit callback receives null as its result because a constructor returns nothing.
            this.componentManager
                    .exitCallback("$initorg_apache_felix_ipojo_InstanceManager", null);
        }
    }

    // iPOJO interception flags
    private boolean interceptInit;

    /**
     * Each intercept flag is true only when setComponentManager found the matching method id among
     * the registered methods. While a flag is false, its method runs with no entry or exit
     * callback.
     */
    private boolean interceptGetJMSManager;

    private boolean interceptSetJMXManager;

    private boolean interceptGetJMXManager;

    private boolean interceptSetJMSServer;

    private boolean interceptGetJMSServer;

    private boolean interceptGetProviderAgentClass;

    private boolean interceptSetProviderAgentClass;

    private boolean interceptGetTopicList;

    private boolean interceptGetTopicDestinations;

    private boolean interceptGetQueueList;

    private boolean interceptGetQueueDestinations;

    private boolean interceptGetServiceName;

    private boolean interceptDeleteDestination;

    private boolean interceptCreateTopic;

    private boolean interceptCreateQueue;

    private boolean interceptGetMetaData;

    private boolean interceptStartService;

    private boolean interceptStopService;

    private boolean interceptAddProperties;

    private boolean interceptCreateConnectionFactory;

    private boolean interceptCreateConnectionFactoryServerSideUsed;

    private boolean interceptCreateQueueConnectionFactory;

    private boolean interceptCreateQueueConnectionFactoryServerSideUsed;

    private boolean interceptCreateTopicConnectionFactory;

    private boolean interceptCreateTopicConnectionFactoryServerSideUsed;

    private boolean interceptDeleteConnectionFactory;

    private boolean interceptGetConnectionFactoryList;

    private boolean interceptGetConnectionFactoryServerSideUsedList;

    private boolean interceptGetQueueConnectionFactoryList;

    private boolean interceptGetQueueConnectionFactoryServerSideUsedList;

    private boolean interceptGetTopicConnectionFactoryList;

    private boolean interceptGetTopicConnectionFactoryServerSideUsedList;

    private boolean interceptCreateManagedObjects;

    private boolean interceptFindDestinationName;

    private boolean interceptValueToKey;

    private boolean interceptStringToVector;

    private boolean interceptEnumToString;

    /**
     * Returns the live manager object itself, not a snapshot, so callers can change its queues and
     * factories directly. Those changes also show up in the list methods here.
     */
    public JMSManager getJMSManager() {
        // Call the interception if any.
        if (interceptGetJMSManager) {
            // Method ids are the method name followed by its parameter type names with dots
            // replaced by underscores. A method without parameters uses its bare name, as here.
            componentManager.entryCallback("getJMSManager");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            result = this.readJmsManager();
        }

        // Call the interception.
        if (interceptGetJMSManager) {
            // The exit callback is given the same object that is then returned, so an interceptor
            // sees exactly what the caller receives.
            componentManager.exitCallback("getJMSManager", result);
        }

        // Return the computed result.
        return (JMSManager) result;
    }

    /**
     * Only stores the reference. The JMS manager receives it when startService calls its
     * setJMXManager, so a value set after the service has started reaches the manager only on the
     * next start.
     */
    public void setJMXManager(JMXManager jmxMgr) {
        // Call the interception if any.
        if (interceptSetJMXManager) {
            componentManager.entryCallback("setJMXManagerpku_as_services_message_JMXManager");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            // For this void method, result stays null and is passed to the exit callback
            // unchanged.
            this.writeJmxManager(jmxMgr);
        }

        // Call the interception.
        if (interceptSetJMXManager) {
            componentManager.exitCallback("setJMXManagerpku_as_services_message_JMXManager",
                    result);
        }
    }

    public JMXManager getJMXManager() {
        // Call the interception if any.
        if (interceptGetJMXManager) {
            componentManager.entryCallback("getJMXManager");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            result = this.readJmxManager();
        }

        // Call the interception.
        if (interceptGetJMXManager) {
            componentManager.exitCallback("getJMXManager", result);
        }

        // Return the computed result.
        return (JMXManager) result;
    }

    /**
     * Stores the server address, keeping a single unset state: null and the empty string both end
     * up as null. Example: after setJMSServer("") a later startService calls start(agentClassName,
     * true, null). After setJMSServer(v) with a non-empty v, it calls start(agentClassName, false,
     * v).
     */
    public void setJMSServer(java.lang.String host_port) throws java.lang.Exception {
        // Call the interception if any.
        if (interceptSetJMSServer) {
            componentManager.entryCallback("setJMSServerjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            // The guard skips building the concatenated message when debug logging is off. The
            // other debug calls in this class build their message unconditionally.
            if (logger.isDebugEnabled()) {
                logger.debug("Set JMSServer: " + host_port);
            }
            if (host_port == null || !(host_port.length() > 0)) {
                // An empty value clears the configured server
                this.writeJmsServer(null);
            } else {
                this.writeJmsServer(host_port);
            }
        }

        // Call the interception.
        if (interceptSetJMSServer) {
            componentManager
                    .exitCallback("setJMSServerjava_lang_String", result);
        }
    }

    /**
     * Reads the stored value twice, once for the log line and once for the result. With a managed
     * field, each read is a separate getterCallback.
     */
    public java.lang.String getJMSServer() {
        // Call the interception if any.
        if (interceptGetJMSServer) {
            componentManager.entryCallback("getJMSServer");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            logger.debug("Get JMSServer: " + this.readJmsServer());
            result = this.readJmsServer();
        }

        // Call the interception.
        if (interceptGetJMSServer) {
            componentManager.exitCallback("getJMSServer", result);
        }

        // Return the computed result.
        return (java.lang.String) result;
    }

    /**
     * Returns whatever setProviderAgentClass stored, including null or an empty string. Nothing
     * here applies a default.
     */
    public java.lang.String getProviderAgentClass() {
        // Call the interception if any.
        if (interceptGetProviderAgentClass) {
            componentManager.entryCallback("getProviderAgentClass");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            logger.debug("Get ProviderAgentClass: " + this.readAgentClassName());
            result = this.readAgentClassName();
        }

        // Call the interception.
        if (interceptGetProviderAgentClass) {
            componentManager.exitCallback("getProviderAgentClass", result);
        }

        // Return the computed result.
        return (java.lang.String) result;
    }

    /**
     * Unlike setJMSServer, this setter stores null and empty strings as given. startService passes
     * the value straight to the manager's start.
     */
    public void setProviderAgentClass(java.lang.String providerAgentClass) {
        // Call the interception if any.
        if (interceptSetProviderAgentClass) {
            componentManager.entryCallback("setProviderAgentClassjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            logger.debug("Set ProviderAgentClass: " + providerAgentClass);
            this.writeAgentClassName(providerAgentClass);
        }

        // Call the interception.
        if (interceptSetProviderAgentClass) {
            componentManager.exitCallback("setProviderAgentClassjava_lang_String",
                    result);
        }
    }

    /**
     * Joins the keys of the manager's topic table with commas, in the table's enumeration order,
     * which a Hashtable does not fix. Example: topics a and b give "a,b" or "b,a", and no topics
     * give "". getTopics() must return a non-null table.
     */
    public java.lang.String getTopicList() {
        // Call the interception if any.
        if (interceptGetTopicList) {
            componentManager.entryCallback("getTopicList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String tlist = enumToString(this.readJmsManager().getTopics().keys(), ",");
            logger.debug("Get Topic list: " + tlist);
            result = tlist;
            // The method returns from inside its code block, so the exit callback has to be issued
            // here rather than after the block.
            if (interceptGetTopicList) {
                componentManager.exitCallback("getTopicList", result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Returns the same names as getTopicList, as a new ArrayList built by Collections.list from
     * the key enumeration. Adding to or removing from the list does not touch the manager's table.
     */
    public java.util.List<java.lang.String> getTopicDestinations() {
        // Call the interception if any.
        if (interceptGetTopicDestinations) {
            componentManager.entryCallback("getTopicDestinations");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.util.List<java.lang.String> tlist = Collections.list(this.readJmsManager()
                    .getTopics().keys());
            logger.debug("Get Topic list: " + tlist);
            result = tlist;
            if (interceptGetTopicDestinations) {
                componentManager.exitCallback("getTopicDestinations",
                        result);
            }
            return (java.util.List<java.lang.String>) result;
        }
    }

    /**
     * Same joining rule as getTopicList, applied to the keys of the queue table. An empty table
     * gives "".
     */
    public java.lang.String getQueueList() {
        // Call the interception if any.
        if (interceptGetQueueList) {
            componentManager.entryCallback("getQueueList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String qlist = enumToString(this.readJmsManager().getQueues().keys(), ",");
            logger.debug("Get Queue list: " + qlist);
            result = qlist;
            if (interceptGetQueueList) {
                componentManager.exitCallback("getQueueList", result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Returns a fresh list of queue names. Changing the list does not affect the manager, and the
     * order follows the table's key enumeration.
     */
    public java.util.List<java.lang.String> getQueueDestinations() {
        // Call the interception if any.
        if (interceptGetQueueDestinations) {
            componentManager.entryCallback("getQueueDestinations");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.util.List<java.lang.String> qlist = Collections.list(this.readJmsManager().getQueues().keys());
            logger.debug("Get Queue list: " + qlist);
            result = qlist;
            if (interceptGetQueueDestinations) {
                componentManager.exitCallback("getQueueDestinations",
                        result);
            }
            return (java.util.List<java.lang.String>) result;
        }
    }

    /**
     * Returns the class constant. The managedServiceName flag has no effect here, since no helper
     * routes serviceName through the instance manager.
     */
    public java.lang.String getServiceName() {
        // Call the interception if any.
        if (interceptGetServiceName) {
            componentManager.entryCallback("getServiceName");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            result = serviceName;
            if (interceptGetServiceName) {
                componentManager.exitCallback("getServiceName", result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Returns true when the manager's deleteDestination returns normally, and false when it throws
     * any Exception. The exception's stack trace goes to standard error rather than to logger, so
     * a false result carries no cause to the caller.
     */
    public boolean deleteDestination(java.lang.String dstname) {
        // Call the interception if any.
        if (interceptDeleteDestination) {
            componentManager.entryCallback("deleteDestinationjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Delete Destination : " + dstname);

        // Code of the method.
        try {
            this.readJmsManager().deleteDestination(dstname);
        } catch (Exception e) {
            e.printStackTrace();
            // The failure path returns early, before the common exit code below, so it issues its
            // own exit callback with Boolean false first.
            result = new java.lang.Boolean(false);
            if (interceptDeleteDestination) {
                componentManager.exitCallback("deleteDestinationjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptDeleteDestination) {
            componentManager.exitCallback("deleteDestinationjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;

    }

    /**
     * Follows the same convention as deleteDestination: a duplicate or invalid name yields false
     * only if the manager throws for it. The return value says nothing about whether a topic
     * already existed.
     */
    public boolean createTopic(java.lang.String topicname) {
        // Call the interception if any.
        if (interceptCreateTopic) {
            componentManager.entryCallback("createTopicjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Topic : " + topicname);
        // Code of the method.
        try {
            this.readJmsManager().createTopic(topicname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateTopic) {
                componentManager.exitCallback("createTopicjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateTopic) {
            componentManager.exitCallback("createTopicjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;

    }

    /**
     * A queue counterpart of createTopic with the same true/false convention. The cause of a false
     * result is printed only to standard error.
     */
    public boolean createQueue(java.lang.String queuename) {
        // Call the interception if any.
        if (interceptCreateQueue) {
            componentManager.entryCallback("createQueuejava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Queue : " + queuename);
        // Code of the method.
        try {
            this.readJmsManager().createQueue(queuename);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateQueue) {
                componentManager.exitCallback("createQueuejava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateQueue) {
            componentManager.exitCallback("createQueuejava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;

    }

    /**
     * Builds a snapshot by copying the queue and topic tables into new Hashtables. Later creates
     * or deletes do not change the returned object, but the Queue and Topic values inside are the
     * same objects the manager holds.
     */
    public MsgServMetaData getMetaData() {
        // Call the interception if any.
        if (interceptGetMetaData) {
            componentManager.entryCallback("getMetaData");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            MsgServMetaData metadata = new MsgServMetaData();
            metadata.queues = new Hashtable<>(this.readJmsManager()
                    .getQueues());
            metadata.topics = new Hashtable<>(this.readJmsManager()
                    .getTopics());
            result = metadata;
            if (interceptGetMetaData) {
                componentManager.exitCallback("getMetaData", result);
            }
            return (MsgServMetaData) result;
        }
    }

    /**
     * Refuses to start without administered objects. Once that check passes, failures from start()
     * or from creating the managed objects are logged and thrown.
     */
    protected void startService() throws java.lang.Exception {
        // Call the interception if any.
        if (interceptStartService) {
            componentManager.entryCallback("startService");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            // The configuration error is first handed to the exit callback as the result, then
            // thrown. Interceptors therefore see the exception object on this path.
            if (this.readAdministeredObjects() == null) {
                result = new Exception(
                        "JMS Administered Objects must be configured in services.xml");
                if (interceptStartService) {
                    componentManager.exitCallback("startService", result);
                }
                throw (java.lang.Exception) result;
            }
            try {
                java.lang.String url = null;
                // The JMX manager is passed in on every start, before start is called and before
                // any object is created. A value of null is passed through unchanged if
                // setJMXManager was never called.
                this.readJmsManager().setJMXManager(this.readJmxManager());
                // The non-empty test repeats the rule of setJMSServer, so a managed value that was
                // set directly to "" still takes the second branch. Example: a JMSServer of v
                // gives start(agentClassName, false, v), while null gives start(agentClassName,
                // true, null).
                if (this.readJmsServer() != null && this.readJmsServer().length() > 0) {
                    url = this.readJmsServer();
                    this.readJmsManager().start(this.readAgentClassName(), false, url);
                } else {
                    this.readJmsManager().start(this.readAgentClassName(), true, url);
                }
                // Objects are created only after start returns. An exception from any single
                // creation stops createManagedObjects, leaves the names after it unprocessed, and
                // reaches the catch below.
                this.createManagedObjects();
            } catch (Exception e) {
                // Rethrown, so the caller (ServiceBase.start) marks the service failed.
                logger.error("JMSService start failed!");
                throw e;
            }
        }

        // Call the interception.
        if (interceptStartService) {
            componentManager.exitCallback("startService", result);
        }
    }

    /**
     * For the duration of the manager's stop, the thread context class loader is switched to this
     * class's loader. It is restored on both the normal and the throwing path, so the calling
     * thread gets its own loader back either way.
     */
    protected void stopService() throws java.lang.Exception {
        try {
            if (interceptStopService) {
                componentManager.entryCallback("stopService");
            }

            // Initialize the result variable with the default value.
            java.lang.Object result = null;

            // Code of the method.
            {
                // Stop the manager with this bundle's class loader as context class loader
                java.lang.ClassLoader ccl = java.lang.Thread.currentThread()
                        .getContextClassLoader();
                java.lang.Thread.currentThread().setContextClassLoader(
                        this.getClass().getClassLoader());
                try {
                    this.readJmsManager().stop();
                } catch (java.lang.Throwable stopThrowable) {
                    // The loader is restored before the rethrow, because the outer catch only
                    // propagates the Throwable and would otherwise leave this class's loader
                    // installed on the caller's thread.
                    java.lang.Thread.currentThread().setContextClassLoader(ccl);
                    result = stopThrowable;
                    if (interceptStopService) {
                        componentManager.exitCallback("stopService", result);
                    }
                    // A Throwable cannot be thrown directly from a method declared with throws
                    // Exception. The surrounding catch passes it to rethrowUnchecked, which
                    // propagates it unchanged, Errors included.
                    throw (java.lang.Throwable) result;
                }
                java.lang.Thread.currentThread().setContextClassLoader(ccl);
            }

            // Call the interception.
            if (interceptStopService) {
                componentManager.exitCallback("stopService", result);
            }
        } catch (Throwable t) {
            // rethrowUnchecked never returns normally. The throw keyword here only satisfies the
            // language's control-flow rules.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Keeps a clone of the properties, so keys added to or removed from the caller's Properties
     * later do not reach createManagedObjects. A second call under the same name replaces the
     * earlier copy. A null properties object under the matching name throws NullPointerException
     * from clone.
     */
    public void addProperties(java.util.Properties properties, java.lang.String propertiesName) {
        // Call the interception if any.
        if (interceptAddProperties) {
            componentManager.entryCallback("addPropertiesjava_util_Propertiesjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            if (propertiesName_AdministeredObjects.equals(propertiesName)) {
                this.writeAdministeredObjects((Properties) properties.clone());
            }
        }

        // Call the interception.
        if (interceptAddProperties) {
            componentManager.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",
                    result);
        }
    }

    /**
     * Creates one plain connection factory by name. It returns true when the manager returns
     * normally and false when it throws, with the trace printed to standard error.
     */
    public boolean createConnectionFactory(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateConnectionFactory) {
            componentManager.entryCallback("createConnectionFactoryjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Connection Factory: " + factoryname);

        // Code of the method.
        try {
            this.readJmsManager().createConnectionFactory(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateConnectionFactory) {
                componentManager.exitCallback("createConnectionFactoryjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateConnectionFactory) {
            componentManager.exitCallback("createConnectionFactoryjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Forwards to the manager's server-side-used variant with the same true/false convention.
     * startService creates the names listed under the matching property through this same manager
     * call.
     */
    public boolean createConnectionFactoryServerSideUsed(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateConnectionFactoryServerSideUsed) {
            componentManager
                    .entryCallback("createConnectionFactoryServerSideUsedjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Connection Factory(ServerSideUsed): " + factoryname);
        // Code of the method.
        try {
            this.readJmsManager().createConnectionFactoryServerSideUsed(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateConnectionFactoryServerSideUsed) {
                componentManager.exitCallback(
                        "createConnectionFactoryServerSideUsedjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateConnectionFactoryServerSideUsed) {
            componentManager.exitCallback(
                    "createConnectionFactoryServerSideUsedjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Queue connection factory counterpart of createConnectionFactory. Any Exception from the
     * manager becomes false.
     */
    public boolean createQueueConnectionFactory(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateQueueConnectionFactory) {
            componentManager.entryCallback("createQueueConnectionFactoryjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Queue Connection Factory : " + factoryname);

        // Code of the method.
        try {
            this.readJmsManager().createQueueConnectionFactory(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateQueueConnectionFactory) {
                componentManager.exitCallback(
                        "createQueueConnectionFactoryjava_lang_String", result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateQueueConnectionFactory) {
            componentManager.exitCallback("createQueueConnectionFactoryjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Server-side-used queue factory creation with the same convention. It issues no log output
     * beyond the debug line and the printed stack trace.
     */
    public boolean createQueueConnectionFactoryServerSideUsed(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateQueueConnectionFactoryServerSideUsed) {
            componentManager
                    .entryCallback("createQueueConnectionFactoryServerSideUsedjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Queue Connection Factory(ServerSideUsed): " + factoryname);
        // Code of the method.
        try {
            this.readJmsManager().createQueueConnectionFactoryServerSideUsed(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateQueueConnectionFactoryServerSideUsed) {
                componentManager.exitCallback(
                        "createQueueConnectionFactoryServerSideUsedjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateQueueConnectionFactoryServerSideUsed) {
            componentManager.exitCallback(
                    "createQueueConnectionFactoryServerSideUsedjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Topic connection factory counterpart. The exit callback receives the same Boolean that is
     * returned.
     */
    public boolean createTopicConnectionFactory(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateTopicConnectionFactory) {
            componentManager.entryCallback("createTopicConnectionFactoryjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Topic Connection Factory: " + factoryname);

        // Code of the method.
        try {
            this.readJmsManager().createTopicConnectionFactory(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateTopicConnectionFactory) {
                componentManager.exitCallback(
                        "createTopicConnectionFactoryjava_lang_String", result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateTopicConnectionFactory) {
            componentManager.exitCallback("createTopicConnectionFactoryjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Server-side-used topic factory creation. The result is false only when the manager throws.
     */
    public boolean createTopicConnectionFactoryServerSideUsed(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptCreateTopicConnectionFactoryServerSideUsed) {
            componentManager
                    .entryCallback("createTopicConnectionFactoryServerSideUsedjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Create Topic Connection Factory(ServerSideUsed): " + factoryname);
        // Code of the method.
        try {
            this.readJmsManager().createTopicConnectionFactoryServerSideUsed(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptCreateTopicConnectionFactoryServerSideUsed) {
                componentManager.exitCallback(
                        "createTopicConnectionFactoryServerSideUsedjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptCreateTopicConnectionFactoryServerSideUsed) {
            componentManager.exitCallback(
                    "createTopicConnectionFactoryServerSideUsedjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Deletes a factory by name through the manager. False means the manager threw, and the cause
     * appears only on standard error.
     */
    public boolean deleteConnectionFactory(java.lang.String factoryname) {
        // Call the interception if any.
        if (interceptDeleteConnectionFactory) {
            componentManager.entryCallback("deleteConnectionFactoryjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;
        logger.debug("Delete Connection Factory: " + factoryname);

        // Code of the method.
        try {
            this.readJmsManager().deleteConnectionFactory(factoryname);
        } catch (Exception e) {
            e.printStackTrace();
            result = new java.lang.Boolean(false);
            if (interceptDeleteConnectionFactory) {
                componentManager.exitCallback("deleteConnectionFactoryjava_lang_String",
                        result);
            }
            return (java.lang.Boolean) result;
        }

        // Normal method body.
        result = new java.lang.Boolean(true);

        // Try to intercept.
        if (interceptDeleteConnectionFactory) {
            componentManager.exitCallback("deleteConnectionFactoryjava_lang_String",
                    result);
        }
        return (java.lang.Boolean) result;
    }

    /**
     * Returns the comma-joined keys of the manager's connection factory table. Ordering and
     * empty-table behaviour are the same as in getTopicList.
     */
    public java.lang.String getConnectionFactoryList() {
        // Call the interception if any.
        if (interceptGetConnectionFactoryList) {
            componentManager.entryCallback("getConnectionFactoryList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getConnectionFactories().keys(), ",");
            logger.debug("Get Connection Factory list: " + factoryList);
            result = factoryList;
            if (interceptGetConnectionFactoryList) {
                componentManager.exitCallback("getConnectionFactoryList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Lists the server-side-used connection factories with the same comma joining. Example: one
     * factory f gives "f", with no delimiter added.
     */
    public java.lang.String getConnectionFactoryServerSideUsedList() {
        // Call the interception if any.
        if (interceptGetConnectionFactoryServerSideUsedList) {
            componentManager.entryCallback("getConnectionFactoryServerSideUsedList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getConnectionFactoriesServerSideUsed().keys(), ",");
            logger.debug("Get Connection Factory list(ServerSideUsed): " + factoryList);
            result = factoryList;
            if (interceptGetConnectionFactoryServerSideUsedList) {
                componentManager.exitCallback("getConnectionFactoryServerSideUsedList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Comma-joined names of the queue connection factories. An empty table gives "".
     */
    public java.lang.String getQueueConnectionFactoryList() {
        // Call the interception if any.
        if (interceptGetQueueConnectionFactoryList) {
            componentManager.entryCallback("getQueueConnectionFactoryList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getQueueConnectionFactories().keys(), ",");
            logger.debug("Get Queue Connection Factory list: " + factoryList);
            result = factoryList;
            if (interceptGetQueueConnectionFactoryList) {
                componentManager.exitCallback("getQueueConnectionFactoryList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Comma-joined names of the server-side-used queue connection factories, in Hashtable
     * enumeration order.
     */
    public java.lang.String getQueueConnectionFactoryServerSideUsedList() {
        // Call the interception if any.
        if (interceptGetQueueConnectionFactoryServerSideUsedList) {
            componentManager.entryCallback("getQueueConnectionFactoryServerSideUsedList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getQueueConnectionFactoriesServerSideUsed().keys(), ",");
            logger.debug("Get Queue Connection Factory list(ServerSideUsed): " + factoryList);
            result = factoryList;
            if (interceptGetQueueConnectionFactoryServerSideUsedList) {
                componentManager.exitCallback("getQueueConnectionFactoryServerSideUsedList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Comma-joined names of the topic connection factories, built by enumToString from the table's
     * keys.
     */
    public java.lang.String getTopicConnectionFactoryList() {
        // Call the interception if any.
        if (interceptGetTopicConnectionFactoryList) {
            componentManager.entryCallback("getTopicConnectionFactoryList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getTopicConnectionFactories().keys(), ",");
            logger.debug("Get Topic Connection Factory list: " + factoryList);
            result = factoryList;
            if (interceptGetTopicConnectionFactoryList) {
                componentManager.exitCallback("getTopicConnectionFactoryList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Comma-joined names of the server-side-used topic connection factories. An empty table gives
     * "".
     */
    public java.lang.String getTopicConnectionFactoryServerSideUsedList() {
        // Call the interception if any.
        if (interceptGetTopicConnectionFactoryServerSideUsedList) {
            componentManager.entryCallback("getTopicConnectionFactoryServerSideUsedList");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            java.lang.String factoryList = enumToString(this.readJmsManager()
                    .getTopicConnectionFactoriesServerSideUsed().keys(), ",");
            logger.debug("Get Topic Connection Factory list(ServerSideUsed): " + factoryList);
            result = factoryList;
            if (interceptGetTopicConnectionFactoryServerSideUsedList) {
                componentManager.exitCallback("getTopicConnectionFactoryServerSideUsedList",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Reads eight comma-separated lists from the administered objects and creates each name in
     * turn. The order is: plain, queue and topic connection factories, then their server-side-used
     * forms, then queues, then topics. A missing property yields an empty list, so nothing is
     * created for it. Example: a queue list of "q1,,q2" creates q1 and q2. The first exception
     * stops the run and propagates to startService.
     */
    private void createManagedObjects() throws java.lang.Exception {
        // Call the interception if any.
        if (interceptCreateManagedObjects) {
            componentManager.entryCallback("createManagedObjects");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            // readAdministeredObjects() is non-null here, because startService checks it before
            // calling this method. Calling this method from anywhere else would need the same
            // precondition.
            java.util.Vector<java.lang.String> vs = stringToVector(
                    readAdministeredObjects().getProperty(PROPERTYNAME_CONNECTIONFACTORYLIST), ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createConnectionFactory(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(readAdministeredObjects().getProperty(PROPERTYNAME_QUEUECONNECTIONFACTORYLIST),
                    ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createQueueConnectionFactory(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(readAdministeredObjects().getProperty(PROPERTYNAME_TOPICCONNECTIONFACTORYLIST),
                    ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createTopicConnectionFactory(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(
                    readAdministeredObjects().getProperty(PROPERTYNAME_CONNECTIONFACTORYSEVERSIDEUSEDLIST),
                    ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createConnectionFactoryServerSideUsed(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(
                    readAdministeredObjects().getProperty(PROPERTYNAME_QUEUECONNECTIONFACTORYSEVERSIDEUSEDLIST),
                    ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createQueueConnectionFactoryServerSideUsed(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(
                    readAdministeredObjects()
                            .getProperty(PROPERTYNAME_TOPICCONNECTIONFACTORYSEVERSIDEUSEDLIST), ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createTopicConnectionFactoryServerSideUsed(vs.elementAt(index));
            }
            vs.clear();
            // Queues and topics are created only after every kind of connection factory has been
            // created.
            vs = stringToVector(readAdministeredObjects().getProperty(PROPERTYNAME_QUEUELIST), ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createQueue(vs.elementAt(index));
            }
            vs.clear();
            vs = stringToVector(readAdministeredObjects().getProperty(PROPERTYNAME_TOPICLIST), ",");
            for (int index = 0, size = vs.size(); index < size; index++) {
                this.readJmsManager().createTopic(vs.elementAt(index));
            }
            vs.clear();
        }

        // Call the interception.
        if (interceptCreateManagedObjects) {
            componentManager.exitCallback("createManagedObjects", result);
        }
    }

    /**
     * Finds a destination's name by reverse lookup in the manager's queue or topic table. Anything
     * that is not a Queue is cast to Topic, so an object implementing both interfaces is looked up
     * among the queues only. The result is null when no entry matches.
     */
    public java.lang.String findDestinationName(javax.jms.Destination destination) {
        // Call the interception if any.
        if (interceptFindDestinationName) {
            componentManager.entryCallback("findDestinationNamejavax_jms_Destination");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            if (destination instanceof Queue) {
                result = valueToKey(this.readJmsManager().getQueues(), (Queue) destination);
                if (interceptFindDestinationName) {
                    componentManager.exitCallback(
                            "findDestinationNamejavax_jms_Destination", result);
                }
                return (java.lang.String) result;
            }
            // The topic branch runs only when the destination is not a Queue.
            result = valueToKey(this.readJmsManager().getTopics(), (Topic) destination);
            if (interceptFindDestinationName) {
                componentManager.exitCallback("findDestinationNamejavax_jms_Destination",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Scans every key and returns the first whose value equals the given one, comparing with the
     * value's equals. The scan order is the Hashtable's key enumeration, so with duplicate values
     * the returned key is not fixed. Example: {a→Q1, b→Q2} searched for Q2 gives "b". Each call
     * costs one pass over the table.
     */
    private <KeyType, ValueType> KeyType valueToKey(java.util.Hashtable<KeyType, ValueType> table,
            ValueType value) {
        // Call the interception if any.
        if (interceptValueToKey) {
            componentManager.entryCallback("valueToKeyjava_util_Hashtablejava_lang_Object");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            for (java.util.Enumeration<KeyType> e = table.keys(); e.hasMoreElements();) {
                KeyType key = e.nextElement();
                // value.equals is called on the search value, not on the table entry, so the
                // comparison follows the equals of the destination that was passed in.
                if (value.equals(table.get(key))) {
                    result = key;
                    if (interceptValueToKey) {
                        componentManager.exitCallback(
                                "valueToKeyjava_util_Hashtablejava_lang_Object",
                                result);
                    }
                    return (KeyType) result;
                }
            }
            result = null;
            if (interceptValueToKey) {
                componentManager.exitCallback("valueToKeyjava_util_Hashtablejava_lang_Object",
                        result);
            }
            return (KeyType) result;
        }
    }

    /**
     * Splits on any of the characters in delim, dropping empty tokens and keeping surrounding
     * spaces. Null input gives an empty vector, and a null or empty delim falls back to
     * STRING_DELIM. Example: "a, b,,c" with "," gives [a, " b", c]. A fresh Vector is returned on
     * every call.
     */
    private java.util.Vector<java.lang.String> stringToVector(java.lang.String items,
            java.lang.String delim) {
        // Call the interception if any.
        if (interceptStringToVector) {
            componentManager.entryCallback("stringToVectorjava_lang_Stringjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            if (items == null)
                items = "";
            if ((delim == null) || (delim.length() == 0))
                delim = JMSService.STRING_DELIM;
            java.util.Vector<java.lang.String> vs = new Vector<java.lang.String>();
            // StringTokenizer treats delim as a set of single characters, not as a string to
            // match. For example, ";," would split on either character.
            StringTokenizer st = new StringTokenizer(items, delim);
            while (st.hasMoreTokens())
                vs.addElement(st.nextToken());
            result = vs;
            if (interceptStringToVector) {
                componentManager.exitCallback("stringToVectorjava_lang_Stringjava_lang_String",
                        result);
            }
            return (java.util.Vector<java.lang.String>) result;
        }
    }

    /**
     * Writes the first element without a delimiter and each later element with the delimiter in
     * front, so no trailing delimiter appears. Example: x, y, z with "," gives "x,y,z", one
     * element gives just that element, and an empty enumeration gives "". The enumeration is
     * consumed by this call.
     */
    private java.lang.String enumToString(java.util.Enumeration<java.lang.String> items,
            java.lang.String delim) {
        // Call the interception if any.
        if (interceptEnumToString) {
            componentManager.entryCallback("enumToStringjava_util_Enumerationjava_lang_String");
        }

        // Initialize the result variable with the default value.
        java.lang.Object result = null;

        // Code of the method.
        {
            StringBuffer sb = new StringBuffer();
            if (items.hasMoreElements())
                sb.append(items.nextElement());
            for (; items.hasMoreElements();) {
                sb.append(delim);
                sb.append(items.nextElement());
            }
            result = sb.toString();
            if (interceptEnumToString) {
                componentManager.exitCallback("enumToStringjava_util_Enumerationjava_lang_String",
                        result);
            }
            return (java.lang.String) result;
        }
    }

    /**
     * Must run before any field helper or intercepted method is used. It stores the manager and
     * sets a managed flag for each reported field name and an intercept flag for each reported
     * method id. A null set leaves every flag in that group false, so fields use plain Java
     * storage and no callbacks occur. Flags are only ever set to true, never reset.
     */
    private void setComponentManager(InstanceManager cm) {
        this.componentManager = cm;

        // Field names are compared exactly, so a renamed field keeps local storage unless the
        // registered name changes with it.
        java.util.Set fields = this.componentManager.getRegistredFields();
        if (fields != null) {
            if (fields.contains("agentClassName")) {
                this.managedAgentClassName = true;
            }

            if (fields.contains("administeredObjects")) {
                this.managedAdministeredObjects = true;
            }

            if (fields.contains("serviceName")) {
                this.managedServiceName = true;
            }

            if (fields.contains("jmsManager")) {
                this.managedJmsManager = true;
            }

            if (fields.contains("logger")) {
                this.managedLogger = true;
            }

            if (fields.contains("propertiesName_AdministeredObjects")) {
                this.managedPropertiesName = true;
            }

            if (fields.contains("serialVersionUID")) {
                this.managedSerialVersionUID = true;
            }

            if (fields.contains("JMSServer")) {
                this.managedJmsServer = true;
            }

            if (fields.contains("jmxManager")) {
                this.managedJmxManager = true;
            }

            if (fields.contains("STRING_DELIM")) {
                this.managedStringDelim = true;
            }

        }

        // Each id here must match the string used in that method's entry and exit callbacks
        // character for character. Otherwise the method runs without interception even though the
        // instance manager registered it.
        java.util.Set methods = this.componentManager.getRegistredMethods();
        if (methods != null) {
            if (methods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                this.interceptInit = true;
            }

            if (methods.contains("getJMSManager")) {
                this.interceptGetJMSManager = true;
            }

            if (methods.contains("setJMXManagerpku_as_services_message_JMXManager")) {
                this.interceptSetJMXManager = true;
            }

            if (methods.contains("getJMXManager")) {
                this.interceptGetJMXManager = true;
            }

            if (methods.contains("setJMSServerjava_lang_String")) {
                this.interceptSetJMSServer = true;
            }

            if (methods.contains("getJMSServer")) {
                this.interceptGetJMSServer = true;
            }

            if (methods.contains("getProviderAgentClass")) {
                this.interceptGetProviderAgentClass = true;
            }

            if (methods.contains("setProviderAgentClassjava_lang_String")) {
                this.interceptSetProviderAgentClass = true;
            }

            if (methods.contains("getTopicList")) {
                this.interceptGetTopicList = true;
            }

            if (methods.contains("getTopicDestinations")) {
                this.interceptGetTopicDestinations = true;
            }

            if (methods.contains("getQueueList")) {
                this.interceptGetQueueList = true;
            }

            if (methods.contains("getQueueDestinations")) {
                this.interceptGetQueueDestinations = true;
            }

            if (methods.contains("getServiceName")) {
                this.interceptGetServiceName = true;
            }

            if (methods.contains("deleteDestinationjava_lang_String")) {
                this.interceptDeleteDestination = true;
            }

            if (methods.contains("createTopicjava_lang_String")) {
                this.interceptCreateTopic = true;
            }

            if (methods.contains("createQueuejava_lang_String")) {
                this.interceptCreateQueue = true;
            }

            if (methods.contains("getMetaData")) {
                this.interceptGetMetaData = true;
            }

            if (methods.contains("startService")) {
                this.interceptStartService = true;
            }

            if (methods.contains("stopService")) {
                this.interceptStopService = true;
            }

            if (methods.contains("addPropertiesjava_util_Propertiesjava_lang_String")) {
                this.interceptAddProperties = true;
            }

            if (methods.contains("createConnectionFactoryjava_lang_String")) {
                this.interceptCreateConnectionFactory = true;
            }

            if (methods.contains("createConnectionFactoryServerSideUsedjava_lang_String")) {
                this.interceptCreateConnectionFactoryServerSideUsed = true;
            }

            if (methods.contains("createQueueConnectionFactoryjava_lang_String")) {
                this.interceptCreateQueueConnectionFactory = true;
            }

            if (methods.contains("createQueueConnectionFactoryServerSideUsedjava_lang_String")) {
                this.interceptCreateQueueConnectionFactoryServerSideUsed = true;
            }

            if (methods.contains("createTopicConnectionFactoryjava_lang_String")) {
                this.interceptCreateTopicConnectionFactory = true;
            }

            if (methods.contains("createTopicConnectionFactoryServerSideUsedjava_lang_String")) {
                this.interceptCreateTopicConnectionFactoryServerSideUsed = true;
            }

            if (methods.contains("deleteConnectionFactoryjava_lang_String")) {
                this.interceptDeleteConnectionFactory = true;
            }

            if (methods.contains("getConnectionFactoryList")) {
                this.interceptGetConnectionFactoryList = true;
            }

            if (methods.contains("getConnectionFactoryServerSideUsedList")) {
                this.interceptGetConnectionFactoryServerSideUsedList = true;
            }

            if (methods.contains("getQueueConnectionFactoryList")) {
                this.interceptGetQueueConnectionFactoryList = true;
            }

            if (methods.contains("getQueueConnectionFactoryServerSideUsedList")) {
                this.interceptGetQueueConnectionFactoryServerSideUsedList = true;
            }

            if (methods.contains("getTopicConnectionFactoryList")) {
                this.interceptGetTopicConnectionFactoryList = true;
            }

            if (methods.contains("getTopicConnectionFactoryServerSideUsedList")) {
                this.interceptGetTopicConnectionFactoryServerSideUsedList = true;
            }

            if (methods.contains("createManagedObjects")) {
                this.interceptCreateManagedObjects = true;
            }

            if (methods.contains("findDestinationNamejavax_jms_Destination")) {
                this.interceptFindDestinationName = true;
            }

            if (methods.contains("valueToKeyjava_util_Hashtablejava_lang_Object")) {
                this.interceptValueToKey = true;
            }

            if (methods.contains("stringToVectorjava_lang_Stringjava_lang_String")) {
                this.interceptStringToVector = true;
            }

            if (methods.contains("enumToStringjava_util_Enumerationjava_lang_String")) {
                this.interceptEnumToString = true;
            }

        }
    }

    /**
     * Implements the Pojo interface by returning the instance manager stored in the constructor,
     * seen through its ComponentInstance interface.
     */
    public ComponentInstance getComponentInstance() {
        return this.componentManager;
    }

    /**
     * At the call site, T is inferred as RuntimeException, and the cast to a type variable is
     * erased. Any Throwable, checked or not, is therefore thrown as is, without wrapping. The
     * declared RuntimeException return type only lets callers write throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t; // rely on vacuous cast
    }
}
