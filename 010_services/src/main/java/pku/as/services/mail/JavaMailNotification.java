/*
 * JMX notification for mail delivery results, defining type strings for messages delivered, not
 * delivered and partially delivered. The four constructors forward type, source, sequence number
 * and the optional timestamp and message straight to javax.management.Notification.
 */
package pku.as.services.mail;

import javax.management.Notification;

public class JavaMailNotification extends Notification
{

    public static final String MESSAGE_DELIVERED = "mail.MessageDelivered";
    public static final String MESSAGE_NOT_DELIVERED = "mail.MessageNotDelivered";
    public static final String MESSAGE_PARTIALLY_DELIVERED = "mail.MessagePartiallyDelivered";
    
    public JavaMailNotification(String type, Object source,
            long sequenceNumber)
    {
        super(type, source, sequenceNumber);
    }

    public JavaMailNotification(String type, Object source,
            long sequenceNumber, String message)
    {
        super(type, source, sequenceNumber, message);
    }

    /**
     * Passing timeStamp replaces the construction time that Notification would otherwise record.
     */
    public JavaMailNotification(String type, Object source,
            long sequenceNumber, long timeStamp)
    {
        super(type, source, sequenceNumber, timeStamp);
    }

    public JavaMailNotification(String type, Object source,
            long sequenceNumber, long timeStamp, String message)
    {
        super(type, source, sequenceNumber, timeStamp, message);
    }
    
    

}
