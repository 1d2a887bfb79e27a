/*
 * Wraps a provider MessageConsumer so that received messages, listener registration and closing
 * are reported to a JMXManager, while every other call is delegated unchanged.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import pku.as.services.message.JMXManager;

/**
 * The receive calls go straight to the provider consumer and return its messages unchanged;
 * each message received is reported to the JMXManager.
 */
public class ASMessageConsumer implements MessageConsumer {
	protected JMXManager jmxManager;

	protected MessageConsumer momMsgConsumer;
	/**
	 * Set at the start of close, before the provider close is attempted.
	 */
	private boolean closedEventFired;

	/**
	 * Leaves both fields null, so init must be called before any other method.
	 */
	ASMessageConsumer() {
		// empty
	}

	public ASMessageConsumer(MessageConsumer momMsgConsumer,
			JMXManager jmxManager) {
		init(new Object[] { momMsgConsumer, jmxManager });
	}

	/**
	 * Expects args[0] to be the provider MessageConsumer and args[1] the JMXManager, the same
	 * layout the public constructor builds.
	 */
	public void init(Object[] args) {
		momMsgConsumer = (MessageConsumer) args[0];
		jmxManager = (JMXManager) args[1];
	}

	public String getMessageSelector() throws JMSException {
		return momMsgConsumer.getMessageSelector();
	}

	public MessageListener getMessageListener() throws JMSException {
		return momMsgConsumer.getMessageListener();
	}

	public void setMessageListener(MessageListener listener)
			throws JMSException {
		// The listener is replaced by a wrapper built from the listener, this consumer and the
		// JMXManager, and only that wrapper reaches the provider.
		momMsgConsumer.setMessageListener((MessageListener)ObjectFactory.getWrapper(
				MessageListener.class, new Object[] { listener, this, jmxManager }));
	}

	public Message receive() throws JMSException {
		Message m = momMsgConsumer.receive();
		fireReceived(m);
		return m;
	}

	public Message receive(long timeout) throws JMSException {
		Message m = momMsgConsumer.receive(timeout);
		fireReceived(m);
		return m;
	}

	public Message receiveNoWait() throws JMSException {		
		Message	m =	momMsgConsumer.receiveNoWait();
		fireReceived(m);
		return m;		
	}

	private void fireReceived(Message m) {
		// A null result, such as a timeout or an empty queue on receiveNoWait, fires no event.
		if (m != null)
			jmxManager.fireJMSMessageReceivedEvent(this, m);
	}

	public void close() throws JMSException {
		closedEventFired = true;
		momMsgConsumer.close();
		// The closed event fires only if the provider close returns normally.
		jmxManager.fireConsumerClosedEvent(this);
	}

	@Override
	protected void finalize() {
		if (!closedEventFired) {
		}
	}
}
