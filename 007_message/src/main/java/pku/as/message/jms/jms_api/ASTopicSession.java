/*
 * Topic variant of the session wrapper. Its own methods obtain the provider session through a
 * getMOMSession that creates a TopicSession, taken from an XATopicSession in a global transaction
 * or from the plain topic connection otherwise, with the same enlist-and-register steps as the
 * base class. Publishers and subscribers are wrapped through ObjectFactory and reported to the
 * JMXManager as producers and consumers, with subscribers carrying a durable flag.
 */
package pku.as.message.jms.jms_api;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.message.JMXManager;

public class ASTopicSession extends ASSession implements TopicSession
{

	private Log logger = LogFactory.getLog(ASTopicSession.class);
	
	/**
	 * Global-transaction constructor; MOMTopicConn must also be an XATopicConnection because
	 * createTopicSession casts it to one.
	 */
	public ASTopicSession(boolean isInGlobalTransaction, ASTopicConnection tConn, TopicConnection MOMTopicConn, JMXManager jmxManager)
	{
		super(isInGlobalTransaction, tConn, MOMTopicConn, jmxManager);
	}

	public ASTopicSession(boolean isInGlobalTransaction, ASTopicConnection tConn, TopicConnection MOMTopicConn, boolean transacted, int acknowledgeMode, JMXManager jmxManager )
	{
		super(isInGlobalTransaction, tConn, MOMTopicConn, transacted, acknowledgeMode, jmxManager);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
	{
		// Goes through this class's getMOMSession so that the session is created as a
		// TopicSession; the wrapper is reported with the durable flag true.
		TopicSubscriber subscriber = this.getMOMSession().createDurableSubscriber(topic, name);

		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class,
				new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, true);
		return wrapper;
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
	{
		TopicSubscriber subscriber = this.getMOMSession().createDurableSubscriber(topic, name, messageSelector, noLocal);
		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class,
		new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, true);
		return wrapper;
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException
	{
		// The cast relies on the shared session being a TopicSession, which createTopicSession
		// provides.
		TopicPublisher publisher = ((TopicSession) this.getMOMSession()).createPublisher(topic);
		TopicPublisher wrapper = (TopicPublisher) ObjectFactory.getWrapper(TopicPublisher.class, 
				new Object[] { publisher, jmxManager });
		jmxManager.fireProducerCreatedEvent(this, wrapper, topic);
		return wrapper;
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException
	{
		TopicSubscriber subscriber = ((TopicSession) this.getMOMSession()).createSubscriber(topic);
		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class,
				new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, false);
		return wrapper;
	}


	public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
	{
		TopicSubscriber subscriber = ((TopicSession) this.getMOMSession()).createSubscriber(topic, messageSelector, noLocal);
		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class, 
				new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, false);
		return wrapper;
	}

    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        return this.getMOMSession().createTemporaryTopic();
    }

    public Topic createTopic(String topicName) throws JMSException
    {
        return this.getMOMSession().createTopic(topicName);
    }

	@Override
	public void unsubscribe(String name) throws JMSException, InvalidDestinationException {
		// Unlike the inherited version, the name is passed to the provider without a null or empty
		// check.
		this.getMOMSession().unsubscribe(name);
		
	}
	
	/*
	 * only for topic
	 */
	protected Session getMOMSession() throws JMSException
	{
		// ASSession's getMOMSession is private, so this method does not override it, and methods
		// inherited from ASSession still create the session through the base path. Both paths read
		// and set the same session field, so whichever runs first creates the session and the
		// other reuses it.
		if (this.session != null)
			return (TopicSession) this.session;
		else
			return this.createTopicSession();
	}

	private TopicSession createTopicSession() throws JMSException
	{
		// Same order as the base class: fetch the transaction, create the XA session, enlist its
		// resource, register this object, and only then clear txEnded and raise the connection's
		// XA count.
		if (super.isInGlobalTransaction)
		{
			Transaction trans = null;
			try
			{
				/**
				 * 必须创建在事务内部。否则，提交后，再也无法create类。
				 */
				trans = tm.getTransaction();	
				
				logger.debug("trans="+trans);

			} catch (SystemException se)
			{
				logger.error("cannot get Transaction");
				se.printStackTrace();
			}
			// A SystemException above is printed and leaves trans null, so it also ends in this
			// exception.
			if (trans == null)
			{
				throw new JMSException("Fatal error: ASTopicSession instance  can not get transaction!");
			}
			this.XSession = ((XATopicConnection) this.MOMConn).createXATopicSession();
			/**
			 * Get current transaction
			 */
			if (currentTX != null)
				logger.error("Transaction already exist!");
			// An earlier transaction is only logged and is then replaced by the current one.
			currentTX = trans;

			/**
			 * Get xaresource
			 */
			xaResource = this.XSession.getXAResource();
			try
			{
				/**
				 * Enlist xresource
				 */
				logger.debug("Enlist xresource in ASTopicSession!");
				currentTX.enlistResource(xaResource);

				/**
				 * Register synchronization
				 */
				trans.registerSynchronization(this);

				txEnded = false;
			} catch (SystemException | RollbackException e)
			{
				// The XA session is not counted, so closeMOMSession must not uncount it.
				XSession = null;
				throw notEnlisted("Error in createTopicMOMSession:", e);
			}
			/**
			 * Construct session
			 */
			session = ((XATopicSession) this.XSession).getTopicSession();

			/**
			 * 这里更新添加xasession的数量
			 */
			conn.addXASession();
		} else
		{
			// The local path uses the transacted flag and acknowledge mode stored by the base
			// constructor.
			this.session = ((TopicConnection) this.MOMConn).createTopicSession(super.transacted,
					super.acknowledgeMode);
		}
		return (TopicSession) this.session;
	}

}
