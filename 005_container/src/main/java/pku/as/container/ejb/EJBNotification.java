/*
 * JMX notification for bean events. The constants are its type strings for creation, removal,
 * passivation, activation, entering and leaving the pool, entering and leaving the ready set, and
 * message arrival at a message-driven bean. Each constructor forwards its arguments unchanged to
 * the matching javax.management.Notification constructor, so sequence numbers and timestamps are
 * supplied by the caller.
 */
package pku.as.container.ejb;

import javax.management.Notification;

public class EJBNotification extends Notification {

	/**
	 * Same value as ApplicationManagerNotification's, which causes no conflict because each class
	 * is serialized under its own name.
	 */
	private static final long serialVersionUID = -282006318757673614L;

	public static final String EJB_CREATED      	= "ejb.created";

	public static final String EJB_REMOVED      	= "ejb.removed";

	public static final String EJB_PASSIVATED      	= "ejb.passivated";

	public static final String EJB_ACTIVATED      	= "ejb.activated";

	public static final String EJB_POOL_IN      	= "ejb.pool_in";

	public static final String EJB_POOL_OUT      	= "ejb.pool_out";

	public static final String EJB_READY_IN      	= "ejb.ready_in";

	public static final String EJB_READY_OUT      	= "ejb.ready_out";

	/**
	 * Unlike the other types, this one has a third dotted segment, so listeners filtering on the
	 * "ejb." prefix also receive it.
	 */
	public static final String EJB_MDB_MESSAGE_RECEIVED		= "ejb.mdb.messageReceived";
	
	public EJBNotification(String type, Object source, long sequenceNumber) {
		super(type, source, sequenceNumber);
	}

	public EJBNotification(String type, Object source, long sequenceNumber,
			String message) {
		super(type, source, sequenceNumber, message);
	}

	public EJBNotification(String type, Object source, long sequenceNumber,
			long timestamp) {
		super(type, source, sequenceNumber, timestamp);
	}

	public EJBNotification(String type, Object source, long sequenceNumber,
			long timestamp, String message) {
		super(type, source, sequenceNumber, timestamp, message);
	}

}
