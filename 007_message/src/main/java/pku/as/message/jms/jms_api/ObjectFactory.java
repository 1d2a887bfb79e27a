/*
 * Picks a new wrapper for a JMS interface, initializes it with args and returns it. Listener is
 * checked first, then the producer kinds, then the consumer kinds, each by exact class identity.
 */
package pku.as.message.jms.jms_api;

import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/**
 * Makes the wrapper that stands for a provider object of the given JMS interface: producers,
 * consumers and message listeners. args go to the wrapper's init.
 */
public class ObjectFactory
{
	/**
	 * iface must be the interface class itself, since comparison is by ==. An implementation class
	 * or an unlisted subinterface is not matched.
	 */
	static Object getWrapper(Class iface, Object[] args)
	{
		if (iface == MessageListener.class) {
			MessageListenerWrapper listener = new MessageListenerWrapper();
			listener.init(args);
			return listener;
		}
		// Stays null when iface names no producer kind, which sends control on to the consumer
		// checks.
		ASMessageProducer producer = null;
		if (iface == MessageProducer.class)
			producer = new ASMessageProducer();
		else if (iface == QueueSender.class)
			producer = new ASQueueSender();
		else if (iface == TopicPublisher.class)
			producer = new ASTopicPublisher();
		if (producer != null) {
			producer.init(args);
			return producer;
		}
		// Any interface left unmatched here throws IllegalArgumentException, so no wrapper is
		// returned without init.
		ASMessageConsumer consumer;
		if (iface == MessageConsumer.class)
			consumer = new ASMessageConsumer();
		else if (iface == QueueReceiver.class)
			consumer = new ASQueueReceiver();
		else if (iface == TopicSubscriber.class)
			consumer = new ASTopicSubscriber();
		else
			throw new IllegalArgumentException("No wrapper for " + iface.getName());
		consumer.init(args);
		return consumer;
	}
}
