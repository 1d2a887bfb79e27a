/*
 * Defines a JMX notification type for transaction events, with type strings for begin, commit and
 * rollback. Every constructor passes its arguments unchanged to javax.management.Notification, so
 * sequence number, timestamp and message behave exactly as in that class.
 */
package pku.as.services.transaction;

import javax.management.Notification;

/**
 * This is the transaction notification. It would be used to broadcast
 * transaction information.
 */
public class TransactionNotification extends Notification {
    static public String COMMIT_MESSAGE = "transaction.commit";

    static public String BEGIN_MESSAGE = "transaction.begin";

    static public String ROLLBACK_MESSAGE = "transaction.rollback";

    /**
     * Without a timestamp argument, Notification stamps the notification with the current time.
     */
    public TransactionNotification(String type, Object source, long sequenceNumber, String message) {
        super(type, source, sequenceNumber, message);
    }

    public TransactionNotification(String type, Object source, long sequenceNumber, long timeStamp,
            String message) {
        super(type, source, sequenceNumber, timeStamp, message);
    }

    public TransactionNotification(String type, Object source, long sequenceNumber, long timeStamp) {
        super(type, source, sequenceNumber, timeStamp);
    }

    /**
     * Takes neither a timestamp nor a message, so Notification supplies the current time.
     */
    public TransactionNotification(String type, Object source, long sequenceNumber) {
        super(type, source, sequenceNumber);
    }
}
