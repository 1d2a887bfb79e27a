/*
 * Creates ASQueueConnection objects, passing the JMXManager and the provider factory so each
 * connection builds its XA and plain queue connections.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;

public class ASQueueConnectionFactory extends ASConnectionFactory 
	implements QueueConnectionFactory {
	private static final long serialVersionUID = 1L;
	
	public ASQueueConnectionFactory(JMXManager jmxManager, AbstractCFFactory momFactory) {
	    super(jmxManager, momFactory);
	}
	
	public QueueConnection createQueueConnection() throws JMSException {
		return new ASQueueConnection(this, jmxManager, momFactory);
	}

	public QueueConnection createQueueConnection(String userName, String password)
			throws JMSException {
		// The credentials are forwarded to both provider queue connections.
		return new ASQueueConnection(this, userName, password, 
										jmxManager, momFactory);
	}
}
