/*
 * Wraps a provider TopicPublisher held by ASMessageProducer and reports each publish to the
 * JMXManager. Every publish forwards to momMsgProducer cast to TopicPublisher, and fires the sent
 * event only after that call returns, so a publish that throws reports nothing.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import pku.as.services.message.JMXManager;

/**
 * Publishes through the TopicPublisher view of the provider producer.
 */
public class ASTopicPublisher extends ASMessageProducer implements TopicPublisher
{
	ASTopicPublisher()
	{
		//empty
	}

	public ASTopicPublisher(TopicPublisher momPublisher, JMXManager jmxManager)
	{
		super(momPublisher, jmxManager);
	}

	public Topic getTopic() throws JMSException
	{
		// momMsgProducer is read as a TopicPublisher, the type the public constructor takes.
		return ((TopicPublisher)super.momMsgProducer).getTopic();
	}

	public void publish(Message message) throws JMSException
	{
		((TopicPublisher)super.momMsgProducer).publish(message);
		// The event carries this wrapper and the message, after the provider has accepted it.
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void publish(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException
	{
		((TopicPublisher)super.momMsgProducer).publish(message, deliveryMode, priority, timeToLive);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	/**
	 * The Topic overloads publish to the given destination; the event still carries only the
	 * message, not the topic.
	 */
	public void publish(Topic topic, Message message) throws JMSException
	{
		((TopicPublisher)super.momMsgProducer).publish(topic, message);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException
	{
		((TopicPublisher)super.momMsgProducer).publish(topic, message, deliveryMode, priority, timeToLive);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}
}
