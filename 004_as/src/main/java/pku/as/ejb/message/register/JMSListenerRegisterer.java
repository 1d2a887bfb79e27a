package pku.as.ejb.message.register;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.ejb.message.MessageDrivenContainerException;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.MessageDrivenAware;

/**
 * Attaches a message-driven container's listener to the bean's JMS destination: the destination
 * bound under the bean's JNDI name, reached through jms/QueueConnectionFactory or, for a topic,
 * jms/TopicConnectionFactory. Each message is received in a transacted session that commits when
 * the listener returns and rolls back, so the message comes again, when it throws.
 */
public class JMSListenerRegisterer {

	private static final String QUEUE_FACTORY = "jms/QueueConnectionFactory";

	private static final String TOPIC_FACTORY = "jms/TopicConnectionFactory";

	private static final Log logger = LogFactory.getLog(JMSListenerRegisterer.class);

	private BeanDeploymentInfo bdi;

	private ClassLoader loader;

	private MessageListener listener;

	private Connection connection;

	public JMSListenerRegisterer(BeanDeploymentInfo bdi, ClassLoader loader,
			MessageListener listener) {
		this.bdi = bdi;
		this.loader = loader;
		this.listener = listener;
	}

	public void register() throws Exception {
		String destinationName = bdi.getJndiName();
		if (destinationName == null) {
			throw new MessageDrivenContainerException("Message-driven bean " + bdi.getEjbName()
					+ " names no destination");
		}
		String factoryName = "javax.jms.Topic".equals(((MessageDrivenAware) bdi).getDestinationType())
				? TOPIC_FACTORY : QUEUE_FACTORY;
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			InitialContext ctx = new InitialContext();
			Destination destination = (Destination) ctx.lookup(destinationName);
			connection = ((ConnectionFactory) ctx.lookup(factoryName)).createConnection();
			final Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
			session.createConsumer(destination).setMessageListener(new MessageListener() {
				public void onMessage(Message message) {
					try {
						listener.onMessage(message);
						session.commit();
					} catch (Exception e) {
						logger.warn(bdi.getEjbName() + ": message rolled back for redelivery: " + e);
						try {
							session.rollback();
						} catch (JMSException je) {
							logger.error(bdi.getEjbName() + ": rollback of the session failed", je);
						}
					}
				}
			});
			connection.start();
			logger.info(bdi.getEjbName() + " listens on " + destinationName);
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	/**
	 * Closing the connection waits for a delivery in progress, then stops the deliveries.
	 */
	public void unregister() throws Exception {
		if (connection != null) {
			connection.close();
			connection = null;
			logger.info(bdi.getEjbName() + " stopped listening");
		}
	}
}
