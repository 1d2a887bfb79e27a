/*
 * Wraps a provider MessageProducer and delegates every property getter and setter to it unchanged,
 * while each send and the close are also reported to a JMXManager.
 */
package pku.as.message.jms.jms_api;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import pku.as.services.message.JMXManager;

public class ASMessageProducer implements MessageProducer {
    
    protected JMXManager jmxManager;    

    protected MessageProducer momMsgProducer;
	
    /**
     * Set at the start of close, before the provider close is attempted.
     */
    private boolean closedEventFired;
    
	/**
	 * Leaves both fields null until init is called.
	 */
	ASMessageProducer() {
		// empty
	}
	
	public ASMessageProducer(MessageProducer momMsgProducer, JMXManager jmxManager) {
		init(new Object[] { momMsgProducer, jmxManager });
	}
	
	/**
	 * Expects args[0] to be the provider MessageProducer and args[1] the JMXManager, the layout
	 * the public constructor builds.
	 */
	public void init(Object[] args) {
		momMsgProducer = (MessageProducer) args[0];
		jmxManager = (JMXManager)args[1];
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		momMsgProducer.setDisableMessageID(value);
	}

	public boolean getDisableMessageID() throws JMSException {
		return momMsgProducer.getDisableMessageID();
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		momMsgProducer.setDisableMessageTimestamp(value);
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return momMsgProducer.getDisableMessageTimestamp();
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {		
		momMsgProducer.setDeliveryMode(deliveryMode);
	}

	public int getDeliveryMode() throws JMSException {
		return momMsgProducer.getDeliveryMode();
	}

	public void setPriority(int defaultPriority) throws JMSException {
		momMsgProducer.setPriority(defaultPriority);
	}

	public int getPriority() throws JMSException {
		return momMsgProducer.getPriority();
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		momMsgProducer.setTimeToLive(timeToLive);
	}

	public long getTimeToLive() throws JMSException {
		return momMsgProducer.getTimeToLive();
	}

	public Destination getDestination() throws JMSException {
		return momMsgProducer.getDestination();
	}

	public void close() throws JMSException {
		closedEventFired = true;
		momMsgProducer.close();
		// Fires only when the provider close returns without throwing.
		jmxManager.fireProducerClosedEvent(this);
	}

	public void send(Message message) throws JMSException {		
		// The sent event follows the provider send, so a failed send is not reported.
		momMsgProducer.send(message);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		// The explicit delivery mode, priority and time to live apply to this send only; the
		// producer's defaults are left unchanged.
		momMsgProducer.send(message, deliveryMode, priority, timeToLive);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void send(Destination destination, Message message)
			throws JMSException {
		// Sends to the given destination rather than the producer's own; the event carries only
		// the producer and the message.
		momMsgProducer.send(destination, message);
		jmxManager.fireJMSMessageSentEvent(this, message);
	}

	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive) throws JMSException {
		momMsgProducer.send(destination, message, deliveryMode, priority, timeToLive);
		// Same reporting rule as the other send methods: the event is fired only after the
		// provider call returns.
		jmxManager.fireJMSMessageSentEvent(this, message);
	}
	
	@Override
	protected void finalize() {	    	    
        if (!closedEventFired) {            
        }
	}
}
