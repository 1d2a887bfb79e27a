/*
 * Declares the management interface for the JMS service, as a set of property-name constants,
 * getters and create and delete operations. The getters report factories and destinations either
 * as one String or as a List of names. The create and delete operations report their outcome as a
 * boolean. The matching JMSManager methods declare throws Exception instead. The interface also
 * declares a get and set pair for a JMXManager and getMetaData, which returns a MsgServMetaData.
 */
package pku.as.message.jms;

import java.util.List;

import javax.jms.Destination;

import pku.as.common.mbean.ServiceMBean;
import pku.as.services.message.JMXManager;

public interface JMSServiceMBean extends ServiceMBean {
    
    /**
     * Property-name keys for the six factory lists: plain, queue and topic factories, then the
     * same three kinds in their ServerSideUsed form.
     */
    public static final String PROPERTYNAME_CONNECTIONFACTORYLIST="connectionFactoryList";
    public static final String PROPERTYNAME_QUEUECONNECTIONFACTORYLIST="queueConnectionFactoryList";
    public static final String PROPERTYNAME_TOPICCONNECTIONFACTORYLIST="topicConnectionFactoryList";
    public static final String PROPERTYNAME_CONNECTIONFACTORYSEVERSIDEUSEDLIST="connectionFactory_ServerSideUsedList";
    public static final String PROPERTYNAME_QUEUECONNECTIONFACTORYSEVERSIDEUSEDLIST="queueConnectionFactory_ServerSideUsedList";
    public static final String PROPERTYNAME_TOPICCONNECTIONFACTORYSEVERSIDEUSEDLIST="topicConnectionFactory_ServerSideUsedList";
    
    /**
     * Keys for the queue and topic list properties. They sit beside getQueueList and getTopicList
     * below.
     */
    public static final String PROPERTYNAME_QUEUELIST="queueList";
    public static final String PROPERTYNAME_TOPICLIST="topicList";
    
    public String getServiceName();
    public String getJMSServer();
    public void setJMSServer(String jmsServer) throws Exception;
    public String getProviderAgentClass();
    public void setProviderAgentClass(String providerAgentClass);
    public String getConnectionFactoryList();
    public String getQueueConnectionFactoryList();
    public String getTopicConnectionFactoryList();
    public String getConnectionFactoryServerSideUsedList();
    public String getQueueConnectionFactoryServerSideUsedList();
    public String getTopicConnectionFactoryServerSideUsedList();
    /**
     * Queues are exposed two ways: as a single String from getQueueList and as a List of names
     * from getQueueDestinations. Topics follow the same pattern.
     */
    public String getQueueList();
    public List<String> getQueueDestinations();
    public String getTopicList();
    public List<String> getTopicDestinations();
    
    public MsgServMetaData getMetaData();
    
    /**
     * Each operation takes a name and returns a boolean, so callers test the result rather than
     * catch an exception.
     */
    public boolean deleteDestination(String destinationName);
    public boolean createTopic(String topicName);
    public boolean createQueue(String queueName);
    public boolean createConnectionFactory(String cfName);
    public boolean createQueueConnectionFactory(String qcfName);
    public boolean createTopicConnectionFactory(String tcfName);
    
    public boolean createConnectionFactoryServerSideUsed(String cfName);
    public boolean createQueueConnectionFactoryServerSideUsed(String qcfName);
    public boolean createTopicConnectionFactoryServerSideUsed(String tcfName);
    
    
    public boolean deleteConnectionFactory(String cfName);
    
    /**
     * Goes the other way from the create methods: it takes a Destination object and gives back a
     * name for it.
     */
    public String findDestinationName(Destination Dest);
    
    
    public JMXManager getJMXManager();
    public void setJMXManager(JMXManager jmxManager);
}
