/*
 * JMX notification type for data-source pool events, with type strings for connections being
 * created, removed, opened and freed, for threads waiting on and acquiring a connection, and for
 * changes to the pool's minimum and maximum size. Each constructor hands its arguments unchanged
 * to the matching javax.management.Notification constructor, which stores them.
 */
package pku.as.services.datasvc;

import javax.management.Notification;

/**
 * Datasource 通知 
 * 
 *
 */
public class DataSourceNotification  extends Notification
{

    public static final String CONNECTION_CREATED = "jdbc.connection.created";
    
    public static final String CONNECTION_REMOVED = "jdbc.connection.removed";

    public static final String CONNECTION_OPENED = "jdbc.connection.opened";
    
    public static final String CONNECTION_FREED = "jdbc.connection.freed";
    
    public static final String THREAD_WAIT = "jdbc.thread.wait";
    
    public static final String THREAD_ACQUIRED = "jdbc.thread.acquired";
    
    public static final String MAX_POOL_SIZE_CHANGED = "jdbc.poolsize.max.changed";
    
    public static final String MIN_POOL_SIZE_CHANGED = "jdbc.poolsize.min.changed";
    
    /**
     * Without a timeStamp argument, Notification records the current time at construction.
     */
    public DataSourceNotification(String type, Object source,
            long sequenceNumber)
    {
        super(type, source, sequenceNumber);
    }

    public DataSourceNotification(String type, Object source,
            long sequenceNumber, String message)
    {
        super(type, source, sequenceNumber, message);
    }

    public DataSourceNotification(String type, Object source,
            long sequenceNumber, long timeStamp)
    {
        super(type, source, sequenceNumber, timeStamp);
    }

    public DataSourceNotification(String type, Object source,
            long sequenceNumber, long timeStamp, String message)
    {
        super(type, source, sequenceNumber, timeStamp, message);
    }
}
