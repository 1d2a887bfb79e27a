package pku.as.message.jms.provider.adapter.spi;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

/**
 * Makes the provider's connection factories. The plain ones are bound for clients as they are;
 * the server-side-used factories (the AS* wrappers) open a plain and an XA connection from them.
 */
public abstract class AbstractCFFactory {

	public abstract ConnectionFactory createMOMConnectionFactory() throws JMSException;

	public abstract QueueConnectionFactory createMOMQueueConnectionFactory() throws JMSException;

	public abstract TopicConnectionFactory createMOMTopicConnectionFactory() throws JMSException;

	public abstract XAConnectionFactory createMOMXAConnectionFactory() throws JMSException;

	public abstract XAQueueConnectionFactory createMOMXAQueueConnectionFactory() throws JMSException;

	public abstract XATopicConnectionFactory createMOMXATopicConnectionFactory() throws JMSException;
}
