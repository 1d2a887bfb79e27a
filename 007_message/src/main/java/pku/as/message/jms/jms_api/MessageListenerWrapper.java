package pku.as.message.jms.jms_api;

import javax.jms.Message;
import javax.jms.MessageListener;

import pku.as.services.message.JMXManager;

public class MessageListenerWrapper implements MessageListener
{
	
	protected JMXManager jmxManager;

	private MessageListener clientListener;

	private Object parent = null;

	/**
	 * params: the client's MessageListener, the consumer it listens on, the JMXManager.
	 */
	public void init(Object[] params)
	{
		this.clientListener = (MessageListener) params[0];
		this.parent = params[1];
		this.jmxManager = (JMXManager) params[2];
	}

	public void onMessage(Message message)
	{
		// The hook runs first, on the delivering thread; exceptions from the client listener
		// propagate.
		fireReceived(message);
		clientListener.onMessage(message);
	}

	/**
	 * Hook called before the message is passed on: reports it as received by the consumer
	 */
	private void fireReceived(Message message)
	{
		jmxManager.fireJMSMessageReceivedEvent(parent, message);
	}

}
