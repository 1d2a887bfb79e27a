/*
 * Builds topic connections: each call creates a new ASTopicConnection, handing it this factory's
 * JMXManager and MOM factory, so every connection opens its own pair of provider connections.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;

public class ASTopicConnectionFactory extends ASConnectionFactory implements
TopicConnectionFactory
{

	private static final long serialVersionUID = 1L;

	public ASTopicConnectionFactory(JMXManager jmxManager, AbstractCFFactory momFactory) {
		super(jmxManager, momFactory);
	}

	public TopicConnection createTopicConnection() throws JMSException
	{

		return new ASTopicConnection(this, jmxManager, momFactory);

	}

	/**
	 * userName and password reach both MOM connections.
	 */
	public TopicConnection createTopicConnection(String userName, String password) throws JMSException
	{

		return new ASTopicConnection(this, userName, password, jmxManager, momFactory);

	}

}
