/*
 * Turns JMS lifecycle events into JMX notifications and hands them to a ManagementMsgBroadcaster,
 * which queues them for its sender thread to deliver to registered listeners. These events are
 * connections, sessions, producers and consumers being created or closed, and messages being sent
 * or received. Each fire method builds a JMSNotification with a type, a source and the next
 * sequence number. It then fills a ManagementDataTypeImpl payload, attaches it as user data and
 * pushes the notification.
 */
package pku.as.message.management.impl;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.Notification;

import pku.as.message.MessageServices;
import pku.as.message.jms.admin.impl.ManagementDataTypeImpl;
import pku.as.services.message.JMSManagementListener;
import pku.as.services.message.JMSNotification;
import pku.as.services.message.JMXManager;

public class JMXManagerImpl implements JMXManager {

	private static final long serialVersionUID = 1L;

	private ManagementMsgBroadcaster broadcaster = null;

	/**
	 * Sequence number for notifications from this instance: it starts at 0, and each fire call
	 * takes the current value and then increments it, so the first three events get 0, 1 and 2.
	 */
	private long internalCounter;

	private MessageServices messServices;

	public JMXManagerImpl(MessageServices ms) {
		messServices = ms;
		// Building the broadcaster also starts the single shared sender thread if no earlier
		// broadcaster has started it.
		broadcaster = new ManagementMsgBroadcaster();
	}

	public void addManagementMsgListener(JMSManagementListener listener) {
		// The broadcaster keeps its listeners in a static list, so a listener added through any
		// JMXManagerImpl receives notifications pushed by every instance.
		broadcaster.addListener(listener);
	}

	public void removeManagementMsgListener(JMSManagementListener listener) {
		broadcaster.removeListener(listener);
	}

	public void fireJMSMessageSentEvent(Object source, Message mess) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_MESSAGE_SENT, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		// The setters run in order, so if one JMS getter throws, the fields before it stay set and
		// the rest stay unset. For example, a failing getJMSTimestamp leaves only the ID set, and
		// the notification is still sent.
		try {
			data.setMSGID(mess.getJMSMessageID());
			data.setMSGSentTime(mess.getJMSTimestamp());
			data.setMSGExpiredTime( mess.getJMSExpiration());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		not.setUserData(data);
		// This only queues the notification: listeners run later on the sender thread, and after
		// stopBroadcasting the notification is dropped.
		broadcaster.pushMessage(not);
	}

	public void fireJMSMessageReceivedEvent(Object source, Message mess) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_MESSAGE_RECEIVED, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		try {
			data.setMSGID(mess.getJMSMessageID());
			data.setMSGSentTime(mess.getJMSTimestamp());
			// The received time comes from the local clock when this method is called, not from
			// any field of the message.
			data.setMSGReceivedTime(System.currentTimeMillis());
			data.setMSGExpiredTime(mess.getJMSExpiration());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireConnectionCreatedEvent(Object source, Connection con) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_CONNECTION_CREATED, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(con);
		// Connection-created events always report transaction info as false.
		data.setTransactionInfo(false);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireConnectionClosedEvent(Connection con) {
		// Closed events take no source argument and use the closed object itself as the
		// notification source.
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_CONNECTION_CLOSED, con, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(con);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireSessionCreatedEvent(Object source, Session sess) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_SESSION_CREATED, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(sess);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireSessionClosedEvent(Session sess) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_SESSION_CLOSED, sess, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(sess);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireProducerCreatedEvent(Object source, MessageProducer producer, Destination dest) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_PRODUCER_CREATED, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(producer);
		// Listeners get the destination as the name that MessageServices finds for it, not as the
		// Destination object.
		data.setDestination(messServices.findDestinationName(dest));
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireProducerClosedEvent(MessageProducer producer) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_PRODUCER_CLOSED, producer, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(producer);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireConsumerCreatedEvent(Object source, MessageConsumer consumer, Destination dest, boolean durable) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_CONSUMER_CREATED, source, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(consumer);
		// The durable flag is copied from the caller, so listeners can tell durable subscriptions
		// from plain consumers.
		data.setSubscriptionDurable(durable);
		data.setDestination(messServices.findDestinationName(dest));
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}

	public void fireConsumerClosedEvent(MessageConsumer consumer) {
		Notification not = new JMSNotification(JMSNotification.NotificationType.JMS_CONSUMER_CLOSED, consumer, internalCounter++);
		ManagementDataTypeImpl data = new ManagementDataTypeImpl();
		data.setObject(consumer);
		not.setUserData(data);
		broadcaster.pushMessage(not);
	}
}
