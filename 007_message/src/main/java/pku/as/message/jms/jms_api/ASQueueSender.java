/*
 * Queue form of ASMessageProducer: each send is routed through the provider QueueSender and then
 * reported to the JMXManager as a sent message.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import pku.as.services.message.JMXManager;

public class ASQueueSender extends ASMessageProducer implements QueueSender
{
	ASQueueSender()
	{
		//empty
	}

	public ASQueueSender(QueueSender momSender, JMXManager jmxManager)
	{
		super(momSender, jmxManager);
	}

	public Queue getQueue() throws JMSException
	{
		return ((QueueSender)super.momMsgProducer).getQueue();
	}

	/**
	 * Overrides the parent send so that the provider call goes through the QueueSender form; the
	 * event is still fired only after the send returns.
	 */
	@Override
	public void send(Message message) throws JMSException
	{
		((QueueSender)super.momMsgProducer).send(message);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	@Override
	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException
	{
		((QueueSender)super.momMsgProducer).send(message, deliveryMode, priority, timeToLive);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	/**
	 * Sends to the given queue rather than the sender's own queue.
	 */
	public void send(Queue queue, Message message) throws JMSException
	{
		((QueueSender)super.momMsgProducer).send(queue, message);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void send(Queue queue, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException
	{
		((QueueSender)super.momMsgProducer).send(queue, message, deliveryMode, priority, timeToLive);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}
	
}
