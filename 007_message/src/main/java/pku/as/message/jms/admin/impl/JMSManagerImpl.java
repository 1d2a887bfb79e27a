/*
 * Implements JMSManager on top of a provider adapter that start loads by class name. Every create
 * method first looks in its own Hashtable by name. Only on a miss does it ask the agent for the
 * object, store it and bind it in JNDI under that same name. A repeat call therefore returns the
 * stored object and does not bind again. stop unbinds every stored name and empties all eight
 * tables. The create methods and deleteDestination use agent, which stays null until start has
 * loaded an adapter. The ServerSideUsed factories capture jmxManager when they are built, so it
 * must be set before they are created.
 */
package pku.as.message.jms.admin.impl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.message.jms.admin.api.JMSManager;
import pku.as.message.jms.jms_api.ASConnectionFactory;
import pku.as.message.jms.jms_api.ASQueueConnectionFactory;
import pku.as.message.jms.jms_api.ASTopicConnectionFactory;
import pku.as.message.jms.provider.adapter.spi.JMSProviderAdapter;
import pku.as.services.message.JMXManager;

public class JMSManagerImpl implements JMSManager {
	private static final long serialVersionUID = 1L;
	/**
	 * Passed into the ASConnectionFactory, ASQueueConnectionFactory and ASTopicConnectionFactory
	 * constructors at the moment each factory is created.
	 */
	private JMXManager jmxManager;
    private static Log logger = LogFactory.getLog(JMSManagerImpl.class);
	/**
	 * Set by start to the loaded adapter. The agent field is assigned before agent.start runs, so
	 * it holds the adapter even when that call throws.
	 */
	private JMSProviderAdapter agent = null;

	private String serviceName = "JMSService";

	/**
	 * Each table maps a JNDI name to the object bound there, one table per kind. All tables share
	 * one JNDI namespace, and bind uses rebind, so the same name in two tables ends up bound to
	 * whichever object was bound last.
	 */
	private Hashtable<String, ConnectionFactory> cfs = new Hashtable<String, ConnectionFactory>();
	private Hashtable<String, QueueConnectionFactory> qcfs = new Hashtable<String, QueueConnectionFactory>();
	private Hashtable<String, TopicConnectionFactory> tcfs = new Hashtable<String, TopicConnectionFactory>();
	
	/**
	 * Hold the AS wrapper factories, which are kept apart from the adapter-made factories above.
	 */
	private Hashtable<String, ConnectionFactory> cfs_ServerSideUsed = new Hashtable<String, ConnectionFactory>();
	private Hashtable<String, QueueConnectionFactory> qcfs_ServerSideUsed = new Hashtable<String, QueueConnectionFactory>();
	private Hashtable<String, TopicConnectionFactory> tcfs_ServerSideUsed = new Hashtable<String, TopicConnectionFactory>();

	private Hashtable<String, Queue> queues = new Hashtable<String, Queue>();
	private Hashtable<String, Topic> topics = new Hashtable<String, Topic>();

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * The agent stops before names are unbound. The tables are then emptied, so that a later start
	 * creates and binds the objects anew. A NamingException from any unbind stops the unbinds that
	 * follow it.
	 */
	public void stop() throws Exception {
		// The null check lets stop still unbind names and empty the tables when start never set an
		// agent.
		if (agent != null)
			agent.stop();
		// The names are unbound before the tables are cleared, because the table keys are the only
		// record of what was bound.
		unbind(cfs.keys());
		unbind(qcfs.keys());
		unbind(tcfs.keys());
		unbind(cfs_ServerSideUsed.keys());
		unbind(qcfs_ServerSideUsed.keys());
		unbind(tcfs_ServerSideUsed.keys());

		unbind(queues.keys());
		unbind(topics.keys());
		cfs.clear();
		qcfs.clear();
		tcfs.clear();
		cfs_ServerSideUsed.clear();
		qcfs_ServerSideUsed.clear();
		tcfs_ServerSideUsed.clear();
		queues.clear();
		topics.clear();
	}

	public void start(String agentClassName,boolean isMOMEmbeded, String url)
			throws Exception {
		// an external MOM gets more connection attempts than an embedded one
		int retrytimes = 2;
		if(!isMOMEmbeded)
			retrytimes = 5;
		
		// Embedded: 2 attempts. External: 5 attempts with 2 s between them, so at most 4 x 2 = 8 s
		// of sleeping. The failure of the last attempt is thrown.
		for (int i = 0; i < retrytimes; i++) {

			try {
				// A null or empty class name falls back to the JORAM adapter class name. The
				// replaced value is kept in the parameter for later attempts.
				if (agentClassName == null || agentClassName.length() == 0)
					agentClassName = "pku.as.message.jmsadapter.joram.JORAMAdapter";
				// Every attempt loads the class and builds a new instance. A missing class or a
				// failing constructor lands in the catch and is retried like a failed connection.
				Object adapter = Class.forName(agentClassName).newInstance();
				if (adapter instanceof JMSProviderAdapter) {
					agent = (JMSProviderAdapter) adapter;
					agent.start(isMOMEmbeded, url);
				} else {
					// A class that loads but is not a JMSProviderAdapter ends the loop with only
					// log messages and no exception.
					logger
							.error("The JMS provider agent class does not implement the interface:"
									+ JMSProviderAdapter.class.getName());
					logger.error("Start JMS service failed!");
					break;
				}

				break;

			} catch (Exception e) {
				e.printStackTrace();
				// Example with retrytimes 5: attempts i = 0 to 3 sleep and try again, and attempt
				// i = 4 rethrows its exception.
				if (i < retrytimes - 1) {
					logger
							.debug("Cannot connect to the JMS Server,now try again...");
					try {
						// If the sleep is interrupted, the stack trace is printed and the next
						// attempt still runs.
						Thread.sleep(2000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} else {
					logger.error("Connect to JMS server failed:" + e);
					throw e;
				}
			}
		}

	}

	/**
	 * Each getter returns a shallow clone. Callers can add or remove entries without touching the
	 * table, but they share the JMS objects in it.
	 */
	public Hashtable<String, Topic> getTopics() {
		return (Hashtable<String, Topic>) topics.clone();
	}

	public Hashtable<String, Queue> getQueues() {
		logger.debug("get queues");
		return (Hashtable<String, Queue>) queues.clone();
	}

	public Queue createQueue(String name) throws Exception {
		logger.debug("Create queue: " + name);
		// The lookup uses the name only. A second createQueue("q") returns the first Queue without
		// calling the agent or binding again.
		Queue queue = queues.get(name);
		if (queue == null) {

			queue = agent.createQueue(name);
			// The entry is stored before bind runs, so if bind throws a NamingException the queue
			// stays in the table and the exception reaches the caller.
			queues.put(name, queue);
			bind(name, queue);
		}
		return queue;
	}
	
    public Topic createTopic(String name) throws Exception {
    	logger.debug("Create topic: " + name);
		Topic topic = topics.get(name);
		if (topic == null) {
			topic = agent.createTopic(name);
			topics.put(name, topic);
			bind(name,topic);
		}
		return topic;
	}
	
	public void deleteDestination(String destinationName) throws Exception {
		// A null or empty name is only logged; the method returns without throwing.
		if (destinationName == null || destinationName.length() == 0) {
			logger.error("Destination is null!");
			return;
		}
		// Only names held in queues or topics reach the agent. Names bound in JNDI by other code
		// are refused here.
		if (!queues.containsKey(destinationName)&&!topics.containsKey(destinationName)) {
			logger.error("Destination does not exist" + destinationName);
			return;
		}

		try {
			// The steps run in order: delete at the provider, unbind, then remove from the table.
			// Any exception is logged and swallowed, so a failure at the agent leaves both the
			// table entry and the JNDI binding in place.
			agent.deleteDestination(destinationName);
			unbind(destinationName);
			
			// The queue check comes first. A name held as both a queue and a topic loses only its
			// queue entry.
			if(queues.containsKey(destinationName))
				queues.remove(destinationName);
			else if(topics.containsKey(destinationName))
				topics.remove(destinationName);
			
		} catch (Exception e) {
			logger.error("Can't delete destination: " + destinationName);
		}
	}

	public ConnectionFactory createConnectionFactory(String name)
			throws Exception {
		logger.debug("creating a connection factory:"+name);
		ConnectionFactory cf = cfs.get(name);
		if (cf == null) {
			// Plain factories come from the adapter's factory object through its createMOM
			// methods.
			cf = agent.getFactoryForConnectionFactory()
					.createMOMConnectionFactory();
			cfs.put(name, cf);
			bind(name, cf);
		}

		return cf;
	}

	public QueueConnectionFactory createQueueConnectionFactory(String name)
			throws Exception {
		logger.debug("creating a queue connection factory:"+name);
		QueueConnectionFactory cf = qcfs.get(name);
		if (cf == null) {
			cf = agent
					.getFactoryForConnectionFactory()
					.createMOMQueueConnectionFactory();
			qcfs.put(name, cf);
			bind(name, cf);
		}
		return cf;
	}
	
	public ConnectionFactory createConnectionFactoryServerSideUsed(String name)
			throws Exception {
		logger.debug("creating a server side used connection factory:"+name);
		ConnectionFactory cf = cfs_ServerSideUsed.get(name);
		if (cf == null) {
			// The wrapper is given the adapter's factory object itself, not a factory made from
			// it, along with the current jmxManager.
			cf = new ASConnectionFactory(jmxManager,agent.getFactoryForConnectionFactory());
			cfs_ServerSideUsed.put(name, cf);
			bind(name, cf);
		}

		return cf;
	}

	public QueueConnectionFactory createQueueConnectionFactoryServerSideUsed(String name)
			throws Exception {
		logger.debug("creating a server side used queue connection factory:"+name);
		QueueConnectionFactory cf = qcfs_ServerSideUsed.get(name);
		if (cf == null) {
			cf = new ASQueueConnectionFactory(jmxManager,agent.getFactoryForConnectionFactory());
			qcfs_ServerSideUsed.put(name, cf);
			bind(name, cf);
		}
		return cf;
	}
	
	public TopicConnectionFactory createTopicConnectionFactoryServerSideUsed(String name)
			throws Exception {
		logger.debug("creating a server side used topic connection factory:"+name);
		
		TopicConnectionFactory cf = tcfs_ServerSideUsed.get(name);
		if (cf == null) {
			cf = new ASTopicConnectionFactory(jmxManager,agent.getFactoryForConnectionFactory());
			tcfs_ServerSideUsed.put(name, cf);
			bind(name, cf);
		}
		return cf;
	}

	public TopicConnectionFactory createTopicConnectionFactory(String name)
			throws Exception {
		logger.debug("creating a topic connection factory:"+name);
		TopicConnectionFactory cf = tcfs.get(name);
		if (cf == null) {
			cf = agent
					.getFactoryForConnectionFactory()
					.createMOMTopicConnectionFactory();
			tcfs.put(name, cf);
			bind(name, cf);
		}
		return cf;
	}
	
	public JMXManager getJMXManager() {
		return jmxManager;
	}
	public void setJMXManager(JMXManager jmxManager) {
		this.jmxManager = jmxManager;
	}

	/**
	 * The tables are checked in a fixed order, and the name is removed only from the first one
	 * that holds it. For example, a name held in both qcfs and tcfs is unbound once and removed
	 * only from qcfs. The agent is never contacted. A NamingException from unbind propagates and
	 * leaves the table entry in place. An unknown name is only logged.
	 */
	public void deleteConnectionFactory(String name) throws Exception {
		if (name==null||name.length()==0) {
			logger.error("Connection factory name is null!");
			return;
		}
		
		if(cfs.containsKey(name)){
			unbind(name);
			cfs.remove(name);
			logger.debug("Connection factory deleted: " + name);
			
		}else if(qcfs.containsKey(name)){	
			unbind(name);
			qcfs.remove(name);
			logger.debug("Queue connection factory deleted: " + name);
			
		}else if(tcfs.containsKey(name)){
			unbind(name);
			tcfs.remove(name);
			logger.debug("Topic connection factory deleted: " + name);
			
		}else if(cfs_ServerSideUsed.containsKey(name)){
			unbind(name);
			cfs_ServerSideUsed.remove(name);
			logger.debug("Server side used connection factory deleted: " + name);
		}else if(qcfs_ServerSideUsed.containsKey(name)){
			unbind(name);
			qcfs_ServerSideUsed.remove(name);
			logger.debug("Server side used queue connection factory deleted: " + name);
		}else if(tcfs_ServerSideUsed.containsKey(name)){
			unbind(name);
			tcfs_ServerSideUsed.remove(name);
			logger.debug("Server side used topic connection factory deleted: " + name);
		}else {
			logger.error("Connection factory can not be deleted: " + name);			
		}
		
	}

	public Hashtable<String, ConnectionFactory> getConnectionFactories() {
		return (Hashtable<String, ConnectionFactory>) cfs.clone();
	}
	public Hashtable<String, ConnectionFactory> getConnectionFactoriesServerSideUsed() {
		return (Hashtable<String, ConnectionFactory>) cfs_ServerSideUsed.clone();
	}

	public Hashtable<String, QueueConnectionFactory> getQueueConnectionFactories() {
		return (Hashtable<String, QueueConnectionFactory>) qcfs.clone();
	}
	public Hashtable<String, QueueConnectionFactory> getQueueConnectionFactoriesServerSideUsed() {
		return (Hashtable<String, QueueConnectionFactory>) qcfs_ServerSideUsed.clone();
	}

	public Hashtable<String, TopicConnectionFactory> getTopicConnectionFactories() {
		return (Hashtable<String, TopicConnectionFactory>) tcfs.clone();
	}
	public Hashtable<String, TopicConnectionFactory> getTopicConnectionFactoriesServerSideUsed() {
		return (Hashtable<String, TopicConnectionFactory>) tcfs_ServerSideUsed.clone();
	}

	/**
	 * Each call builds a new default InitialContext. rebind replaces any object already bound
	 * under the name.
	 */
	private void bind(String name, Object obj) throws NamingException {
		// Create the initial context
		InitialContext ictx = new InitialContext();

		// Binding java objects
		ictx.rebind(name, obj);

	}

	private void unbind(String name) throws NamingException {
		InitialContext ictx = new InitialContext();
		ictx.unbind(name);
	}

	/**
	 * A new InitialContext is built for each name in the enumeration.
	 */
	private void unbind(Enumeration<String> enumer) throws NamingException {
		while (enumer.hasMoreElements()) {
			InitialContext ictx = new InitialContext();
			ictx.unbind(enumer.nextElement());
		}
	}

}
