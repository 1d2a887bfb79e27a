package pku.as.ejb.im;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.NotificationBroadcasterSupport;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.ejb.EJBNotification;

/**
 * A ConcurrentHashMap of contexts by object id that reports additions and removals through the
 * broadcaster given at construction.
 */
public class InstanceMap {
	  /** The actual store. */
	  private Map<Object, CommonEJBContext> instances;
	  private NotificationBroadcasterSupport broadcaster = null;
	  /** Notifications' sequence number. */
	  private AtomicLong sequenceNumber;

	  public InstanceMap(NotificationBroadcasterSupport broadcaster) {
	    instances = new ConcurrentHashMap<Object, CommonEJBContext>();
	    this.broadcaster = broadcaster;
	    sequenceNumber = new AtomicLong();
	  }

	  /**
	   * Add an instance and send an "ejb.ready_in" notification.
	   * 
	   * @param object identifier of the managed object
	   * @param instance instance to be managed.
	   */
	  public void put(Object object, CommonEJBContext instance) {
	    // ConcurrentHashMap rejects null keys and values with NullPointerException. The
	    // notification carries the container, not the id, and is sent even when an existing
	    // mapping is replaced.
	    instances.put(object, instance);
	    broadcaster.sendNotification(new EJBNotification("ejb.ready_in", 
	                                                          instance.getContainer(),
	                                                          sequenceNumber.getAndIncrement()));        
	  }

	  /**
	   * Remove an instance and, if one was removed, send an "ejb.ready_out"
	   * notification.
	   * 
	   * @param object identifier of the removed object
	   * @return Removed instance.
	   */
	  public CommonEJBContext remove(Object object) {
	    CommonEJBContext instance = instances.remove(object);
	    // Removing an absent id sends nothing and returns null.
	    if (instance != null) {
	      broadcaster.sendNotification(new EJBNotification("ejb.ready_out", 
	                                                            instance.getContainer(),
	                                                            sequenceNumber.getAndIncrement()));     
	    }
	    return instance;
	  }

	  public CommonEJBContext get(Object object) {
	    return instances.get(object);
	  }

	  public boolean containsKey(Object object) {
	    return instances.containsKey(object);
	  }

	  public int size() {
	    return instances.size();
	  }

	  public boolean isEmpty() {
	    return instances.isEmpty();
	  }

	  /**
	   * This is a live view, so later changes to the map show through it.
	   */
	  public Collection values() {
	    return instances.values();
	  }

	  /**
	   * clear() sends no notifications.
	   */
	  public void clear() {
	    instances.clear();
	  }

}
