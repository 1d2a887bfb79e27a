/*
 * JMX notification type for service-manager events, with one type string for a service being
 * registered and one for it being unregistered. Each constructor passes its arguments straight to
 * the matching Notification constructor, so the variants differ only in whether a timestamp and a
 * message are given.
 */
package pku.as.common;

import javax.management.Notification;

public class ServiceManagerNotification extends Notification {
	private static final long serialVersionUID = -7894312447323262362L;

	public final static String SERVICE_REGISTERD = "service.registerd";
	public final static String SERVICE_UNREGISTERD = "service.unregisterd";

	public ServiceManagerNotification(String type, Object source,
			long sequenceNumber) {
		super(type,
				source,
				sequenceNumber);
	}

	public ServiceManagerNotification(String type, Object source,
			long sequenceNumber, String message) {
		super(type,
				source,
				sequenceNumber,
				message);
	}

	public ServiceManagerNotification(String type, Object source,
			long sequenceNumber, long timeStamp) {
		super(type,
				source,
				sequenceNumber,
				timeStamp);
	}

	public ServiceManagerNotification(String type, Object source,
			long sequenceNumber, long timeStamp, String message) {
		super(type,
				source,
				sequenceNumber,
				timeStamp,
				message);
	}
}
