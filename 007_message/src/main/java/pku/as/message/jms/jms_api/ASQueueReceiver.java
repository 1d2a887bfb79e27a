/*
 * Adds getQueue to ASMessageConsumer by casting the wrapped provider consumer to QueueReceiver.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import pku.as.services.message.JMXManager;

public class ASQueueReceiver extends ASMessageConsumer implements QueueReceiver
{
	ASQueueReceiver()
	{
		//empty
	}

	public ASQueueReceiver(QueueReceiver momReceiver, JMXManager jmxManager)
	{
		super(momReceiver, jmxManager);
	}

	public Queue getQueue() throws JMSException
	{
		// The cast holds only if the wrapped consumer is a QueueReceiver.
		return ((QueueReceiver)super.momMsgConsumer).getQueue();
	}	
}
