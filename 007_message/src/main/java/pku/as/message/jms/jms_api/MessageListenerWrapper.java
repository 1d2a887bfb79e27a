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
	 * params[0] must be a MessageListener. params[1] is stored both as parent and as jmxManager,
	 * so it must be a JMXManager or the cast throws.
	 */
	public void init(Object[] params)
	{
		this.clientListener = (MessageListener) params[0];
		this.parent = params[1];
		this.jmxManager = (JMXManager) params[1];
	}

	public void onMessage(Message message)
	{
		// The hook runs first, on the delivering thread; exceptions from the client listener
		// propagate.
		doSomething(message);
		clientListener.onMessage(message);
	}

	/**
	 * Hook called before the message is passed on; currently does nothing
	 */
	private void doSomething(Message message)
	{
		return;
	}

}
