/*
 * Sets the contract for running a JMS provider and managing its named objects. A caller first
 * calls start with an agent class name, an embedded flag and a URL, then creates queues, topics
 * and factories by name, and later calls stop. The getters return these objects as Hashtables
 * keyed by name. JMSManagerImpl below implements this contract.
 */
package pku.as.message.jms.admin.api;

import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import pku.as.services.message.JMXManager;

public interface JMSManager {
    public String getServiceName();
    public void start(String agentClassName,boolean isMOMEmbeded, String url) throws Exception;
    public void stop() throws Exception;

    /**
     * Each create method takes a name and returns the JMS object registered under it.
     */
    public Queue createQueue(String qName) throws Exception;
    public Topic createTopic(String tName) throws Exception;
    public Hashtable<String, Queue> getQueues();
    public Hashtable<String, Topic> getTopics();
    public void deleteDestination(String destinationName) throws Exception;

    public ConnectionFactory createConnectionFactory(String cfName) throws Exception;
    public QueueConnectionFactory createQueueConnectionFactory(String qcfName) throws Exception;
    public TopicConnectionFactory createTopicConnectionFactory(String tcfName) throws Exception;
    
    /**
     * The ServerSideUsed factories are kept apart from the plain ones and are read back through
     * their own three getters.
     */
    public ConnectionFactory createConnectionFactoryServerSideUsed(String cfName) throws Exception;
    public QueueConnectionFactory createQueueConnectionFactoryServerSideUsed(String qcfName) throws Exception;
    public TopicConnectionFactory createTopicConnectionFactoryServerSideUsed(String tcfName) throws Exception;
    
    /**
     * One delete call serves every factory kind. Destinations use deleteDestination instead.
     */
    public void deleteConnectionFactory(String cfName) throws Exception;

    public Hashtable<String, ConnectionFactory> getConnectionFactories();
    public Hashtable<String, QueueConnectionFactory> getQueueConnectionFactories();
    public Hashtable<String, TopicConnectionFactory> getTopicConnectionFactories();
    public Hashtable<String, ConnectionFactory> getConnectionFactoriesServerSideUsed();
    public Hashtable<String, QueueConnectionFactory> getQueueConnectionFactoriesServerSideUsed();
    public Hashtable<String, TopicConnectionFactory> getTopicConnectionFactoriesServerSideUsed();
    
    public JMXManager getJMXManager();
    public void setJMXManager(JMXManager jmxManager);
}
