/*
 * JMX notification for application deployment events. The two constants are its type strings for
 * deployed and undeployed, and each constructor passes its arguments unchanged to the matching
 * javax.management.Notification constructor.
 */
package pku.as.container.app;

import javax.management.Notification;

public class ApplicationManagerNotification extends Notification {


    /**
     * Same value as EJBNotification's; each class is serialized under its own name, so the two do
     * not clash.
     */
    private static final long serialVersionUID = -282006318757673614L;
    
    public static final String APP_DEPLOYED = "application.deployed";

    public static final String APP_UNDEPLOYED = "application.undeployed";

    public ApplicationManagerNotification(String type, Object source,
                                    long sequenceNumber) {
        super(type, source, sequenceNumber);
    }

    public ApplicationManagerNotification(String type, Object source,
                                    long sequenceNumber, String message) {
        super(type, source, sequenceNumber, message);
    }

    public ApplicationManagerNotification(String type, Object source,
                                    long sequenceNumber, long timestamp) {
        super(type, source, sequenceNumber, timestamp);
    }

    public ApplicationManagerNotification(String type, Object source,
                                    long sequenceNumber, long timestamp,
                                    String message) {
        super(type, source, sequenceNumber, timestamp, message);
    }

}
