/*
 * Keeps bean contexts in a synchronized linked list and announces each positional add or remove as
 * a JMX notification through the broadcaster given at construction. Notifications are typed
 * ejb.pool_in or ejb.pool_out and carry the instance's container and a sequence number that goes
 * up by one on every add or remove. clear empties the list without sending any notification.
 */
package pku.as.ejb.im;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.management.NotificationBroadcasterSupport;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.ejb.EJBNotification;

public class InstancePool {
	private List<CommonEJBContext> instances;
	private NotificationBroadcasterSupport broadcaster = null;

	private long sequenceNumber;

	public InstancePool(NotificationBroadcasterSupport broadcaster) {
		instances = Collections
				.synchronizedList(new LinkedList<CommonEJBContext>());
		this.broadcaster = broadcaster;
		sequenceNumber = 0;
	}

	public void add(int i, CommonEJBContext instance) {
		instances.add(i, instance);
		broadcaster.sendNotification(new EJBNotification("ejb.pool_in",
				instance.getContainer(), sequenceNumber++));
	}

	public CommonEJBContext remove(int i) {
		CommonEJBContext instance = instances.remove(i);
		broadcaster.sendNotification(new EJBNotification("ejb.pool_out",
				instance.getContainer(), sequenceNumber++));
		return instance;
	}

	public int size() {
		return instances.size();
	}

	public boolean isEmpty() {
		return instances.isEmpty();
	}

	public void clear() {
		instances.clear();
	}
}
