/*
 * Topic flavour of the connection wrapper. Each instance opens two provider connections from the
 * MOM factory: an XA one backing sessions created inside a global transaction, and a plain one
 * backing local sessions and connection consumers. createTopicSession chooses between them by
 * checking for a global transaction at the moment the session is created.
 */
package pku.as.message.jms.jms_api;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XATopicConnectionFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;

public class ASTopicConnection extends ASConnection implements TopicConnection
{
	/**
	 * The XA connection is opened first; if the plain connection then fails, the XA one is closed
	 * before the exception is rethrown, so no provider connection is left open.
	 */
	public ASTopicConnection(ASTopicConnectionFactory factory, JMXManager jmxManager, AbstractCFFactory momFactory)
			throws JMSException
	{
		super(factory, jmxManager);
		XATopicConnectionFactory xatcf = momFactory.createMOMXATopicConnectionFactory();
		this.MOMXAConn = xatcf.createXATopicConnection();
		TopicConnectionFactory tcf = momFactory.createMOMTopicConnectionFactory();
		try {
			this.MOMConn = tcf.createTopicConnection();
		} catch (JMSException e) {
			this.MOMXAConn.close();
			throw e;
		}
	}

	/**
	 * Both provider connections are created with the credentials.
	 */
	public ASTopicConnection(ASTopicConnectionFactory factory, String user, String passwd, JMXManager jmxManager, AbstractCFFactory momFactory)
		throws JMSException
	{
		super(factory, jmxManager);
		XATopicConnectionFactory xatcf = momFactory.createMOMXATopicConnectionFactory();
		this.MOMXAConn = xatcf.createXATopicConnection(user, passwd);
		TopicConnectionFactory tcf = momFactory.createMOMTopicConnectionFactory();
		try {
			this.MOMConn = tcf.createTopicConnection(user, passwd);
		} catch (JMSException e) {
			this.MOMXAConn.close();
			throw e;
		}
	}

	/**
	 * Connection consumers go to the plain provider connection and are returned unwrapped, with no
	 * JMX event.
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
	{
		return this.MOMConn.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
	}

	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException
	{
		// In a global transaction the transacted and acknowledgeMode arguments are ignored and the
		// session is bound to the XA connection; otherwise both arguments are kept for the
		// provider session.
		TopicSession sess;
		/* 检查当前事务 设置session状态 */
		if (this.isInGlobalTX())
			sess = new ASTopicSession(true, this, (TopicConnection) this.MOMXAConn, jmxManager);
		else
			sess = new ASTopicSession(false, this, (TopicConnection) this.MOMConn, transacted, acknowledgeMode, jmxManager );

		return sess;
	}

	@Override
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return this.MOMConn.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
	}

}
