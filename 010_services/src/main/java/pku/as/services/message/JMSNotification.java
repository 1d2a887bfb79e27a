/*
 * JMX notification for JMS lifecycle events whose constructors take a NotificationType instead of
 * a raw string. A static initializer derives one type string per enum constant into the names
 * table once, at class load. Every constructor looks its type up there before calling the matching
 * Notification constructor, so the types carried equal the public string constants.
 */
package pku.as.services.message;

import java.util.Hashtable;

import javax.management.Notification;

public class JMSNotification extends Notification {

	// 定义消息类型
    public static enum NotificationType {
        JMS_CONNECTION_CREATED, JMS_CONNECTION_CLOSED, 
        JMS_SESSION_CREATED, JMS_SESSION_CLOSED, 
        JMS_PRODUCER_CREATED, JMS_PRODUCER_CLOSED, 
        JMS_CONSUMER_CREATED, JMS_CONSUMER_CLOSED,
        JMS_MESSAGE_SENT, JMS_MESSAGE_RECEIVED
        }
    
    /**
     * The types the notifications carry: the dotted lowercase form of the enum names, such as
     * jms.connection.created.
     */
    public static final String JMS_CONNECTION_CREATED = "jms.connection.created";
    
    public static final String JMS_CONNECTION_CLOSED = "jms.connection.closed";
    
    public static final String JMS_SESSION_CREATED = "jms.session.created";
    
    public static final String JMS_SESSION_CLOSED = "jms.session.closed";
    
    public static final String JMS_PRODUCER_CREATED = "jms.producer.created";

    public static final String JMS_PRODUCER_CLOSED = "jms.producer.closed";
    
    public static final String JMS_CONSUMER_CREATED = "jms.consumer.created";
    
    public static final String JMS_CONSUMER_CLOSED = "jms.consumer.closed";
    
    public static final String JMS_MESSAGE_SENT = "jms.message.sent";

    public static final String JMS_MESSAGE_RECEIVED = "jms.message.received";
    
	/**
	 * Hashtable accepts no null key, so a null NotificationType passed to any constructor throws
	 * NullPointerException in names.get.
	 */
	private static final Hashtable<NotificationType, String> names = new Hashtable<NotificationType, String>();
    
	private static final long serialVersionUID = 1L;

	static {
        NotificationType[] types = NotificationType.values();
        for (int i = 0; i < types.length; i++) {
            String name = types[i].name();
            // Underscores become dots before lowercasing, so JMS_SESSION_CLOSED becomes
            // JMS.SESSION.CLOSED and then jms.session.closed.
            name = name.replace('_', '.').toLowerCase();
            names.put(types[i], name);
        }
    }

    /**
     * The enum-to-string lookup sits inside the super call, because that call must come first and
     * Notification needs the string.
     */
    public JMSNotification(NotificationType type, Object source,
	    long sequenceNumber) {
	super(names.get(type), source, sequenceNumber);
    }

    public JMSNotification(NotificationType type, Object source,
	    long sequenceNumber, String message) {
	super(names.get(type), source, sequenceNumber, message);
    }

    public JMSNotification(NotificationType type, Object source,
	    long sequenceNumber, long timeStamp) {
	super(names.get(type), source, sequenceNumber, timeStamp);
    }

    public JMSNotification(NotificationType type, Object source,
	    long sequenceNumber, long timeStamp, String message) {
	super(names.get(type), source, sequenceNumber, timeStamp, message);
    }

}
