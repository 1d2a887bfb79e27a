/*
 * Topic form of the consumer wrapper. getTopic and getNoLocal cast the inherited provider consumer
 * to TopicSubscriber, which holds when the object was built through the public constructor.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import pku.as.services.message.JMXManager;

public class ASTopicSubscriber extends ASMessageConsumer implements TopicSubscriber
{
	/**
	 * For Wrapper class use
	 */
	ASTopicSubscriber() {}
	
	public ASTopicSubscriber(TopicSubscriber momSubscriber, JMXManager jmxManager )
	{
		super(momSubscriber, jmxManager);
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSubscriber#getTopic()
	 */
	public Topic getTopic() throws JMSException {
		return ((TopicSubscriber) super.momMsgConsumer).getTopic();
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicSubscriber#getNoLocal()
	 */
	public boolean getNoLocal() throws JMSException {
		return ((TopicSubscriber) super.momMsgConsumer).getNoLocal();
	}
}
