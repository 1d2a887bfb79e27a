/*
 * Wraps two provider connections, one XA and one plain, behind a single JMS Connection, and routes
 * each new session by whether the calling thread has a global transaction (a non-null Xid from
 * TxAssociation). Sessions created inside a transaction register with addXASession and report
 * their end through removeXASession; XASessionsCount and hasClosed are guarded by this object's
 * monitor. close either waits for that count to reach zero or leaves the final close to the last
 * removeXASession. Creation and the closing of the provider connections are reported to the
 * JMXManager.
 */
package pku.as.message.jms.jms_api;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.XAConnectionFactory;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;
import pku.as.services.transaction.TxAssociation;

public class ASConnection implements Connection { 
	/**
	 * Receives the created event in the constructor and the closed event in closeMOMConnections.
	 */
	protected JMXManager jmxManager;
	private	Log	logger = LogFactory.getLog(ASConnection.class);
	/**
	 * MOMConn serves non-transactional sessions, connection consumers, metadata and client ID
	 * reads, while MOMXAConn serves sessions made inside a global transaction; start, stop and
	 * close act on both.
	 */
	protected Connection MOMConn, MOMXAConn;	
	/**
	 * Sampled once in the protected constructor and read only by close.
	 */
	protected boolean isInGlobalTransaction;
	/**
	 * Once true, addXASession returns false and removeXASession closes the provider connections
	 * when the count reaches zero.
	 */
	private	boolean	hasClosed;
	/**
	 * Number of XA sessions registered through addXASession and not yet removed; read and written
	 * only under this object's monitor.
	 */
	private int XASessionsCount = 0;
	
	/**
	 * The created event fires before MOMConn and MOMXAConn are assigned, so every subclass or
	 * caller of this constructor has to set both afterwards.
	 */
	protected ASConnection(ASConnectionFactory factory, JMXManager jmxManager) {		
		// The transaction state is sampled once, here. close() checks this stored value and the
		// current state, while createSession checks again on every call.
		isInGlobalTransaction = isInGlobalTX();			
		this.jmxManager = jmxManager;
		jmxManager.fireConnectionCreatedEvent(factory, this);
	}
	
	public ASConnection(ASConnectionFactory factory, JMXManager jmxManager,
			AbstractCFFactory momFactory) throws JMSException {
		this(factory, jmxManager);
		// The XA connection is made first, so a failure creating the plain one closes it before
		// the exception is rethrown.
		XAConnectionFactory xacf = momFactory.createMOMXAConnectionFactory();
		MOMXAConn = xacf.createXAConnection();
		ConnectionFactory cf = momFactory.createMOMConnectionFactory();
		try {
			MOMConn = cf.createConnection();
		} catch (JMSException e) {
			MOMXAConn.close();
			throw e;
		}
	}
	
	public ASConnection(ASConnectionFactory factory, String user, 
			String passwd, JMXManager jmxManager, 
			AbstractCFFactory momFactory) throws JMSException {
		this(factory, jmxManager);
		XAConnectionFactory xacf = momFactory.createMOMXAConnectionFactory();
		// The same user and password are passed to both the XA and the plain connection.
		MOMXAConn = xacf.createXAConnection(user, passwd);
		ConnectionFactory cf = momFactory.createMOMConnectionFactory();
		try {
			MOMConn = cf.createConnection(user,passwd);
		} catch (JMSException e) {
			MOMXAConn.close();
			throw e;
		}
	}
	
	/**
	 * If the connection was made, or is closed, inside a global transaction, its XA sessions may
	 * end with a transaction after close returns: both provider connections then close when the
	 * last one is removed (removeXASession).
	 */
	public void close() throws JMSException {
		// Blocking path, taken only when neither the creation-time sample nor the current thread
		// shows a global transaction.
		if( !isInGlobalTransaction && !isInGlobalTX()){
			// wait until all XA sessions have been released
			synchronized(this){
				while( XASessionsCount > 0 )
					try{
						// The 10 second timeout bounds each wait, and the loop re-reads the count
						// after a notifyAll from removeXASession; an interrupt is only logged, so
						// close goes on waiting.
						this.wait(10000);
					} catch( InterruptedException e ){
						logger.error("interrupted");
						e.printStackTrace();
					}
				// Set under the same lock as the count, before the provider connections close, so
				// addXASession refuses new XA sessions from here on.
				hasClosed = true;
			}
			// Runs after the monitor is released, so the provider close calls happen without
			// holding the lock.
			closeMOMConnections();
		} else {
			synchronized(this){
				hasClosed = true;
				// With XA sessions still open, closing is deferred: for example, with two sessions
				// open, the first removeXASession drops the count to 1 and the second drops it to
				// 0 and closes both connections.
				if( XASessionsCount == 0 )
					closeMOMConnections();
			}
		}
	}

	/**
	 * Always uses the plain connection, whatever the transaction state.
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {		
		return MOMConn.createConnectionConsumer(destination, messageSelector,
				sessionPool, maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return MOMConn.createDurableConnectionConsumer(topic, subscriptionName,
				messageSelector, sessionPool, maxMessages);
	}

	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		
		Session sess;	
		// Checked on every call: a thread with an Xid gets an XA-backed ASSession and its
		// transacted and acknowledgeMode arguments are dropped; otherwise both are passed on with
		// the plain connection.
		if (isInGlobalTX()) {
			// transacted is ignored.
			logger.debug("Ignore transaction attribute when create session.");
			sess = new ASSession(true, this, MOMXAConn, jmxManager);			
		} else {
			sess = new ASSession(false, this, MOMConn, transacted,
				acknowledgeMode, jmxManager);
		}
		return sess;
	}

	public String getClientID() throws JMSException {		
		// Read from the plain connection only; setClientID writes the same value to both so they
		// stay alike.
		return MOMConn.getClientID();
	}

	public void setClientID(String clientID) throws JMSException {
		MOMConn.setClientID(clientID);
		MOMXAConn.setClientID(clientID);
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		return MOMConn.getMetaData();
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return MOMConn.getExceptionListener();
	}

	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		// Set on both connections so failures on either one reach the same listener.
		MOMConn.setExceptionListener(listener);
		MOMXAConn.setExceptionListener(listener);
	}

	public void start() throws JMSException {		
		MOMConn.start();
		MOMXAConn.start();
	}

	public void stop() throws JMSException {		
		MOMConn.stop();
		MOMXAConn.stop();		
	}
	
    /**
     * Returns false without counting once close has set hasClosed.
     */
    synchronized boolean addXASession()
    {
        if( !hasClosed ){
            XASessionsCount++;
            return true;
        } else
            return false;
    }    
    
    synchronized void removeXASession() throws JMSException
    {
        // notifyAll wakes close when it is blocked in its wait loop.
        XASessionsCount--;
        if(XASessionsCount <= 0)
            notifyAll();
        // The last XA session of a connection closed inside a global transaction closes it.
        if( hasClosed && XASessionsCount == 0 )
            closeMOMConnections();
    }

    /**
     * Closes the plain connection, then the XA one, then fires the closed event; an exception from
     * either close skips the later steps.
     */
    private void closeMOMConnections() throws JMSException
    {
        MOMConn.close();
        MOMXAConn.close();
        jmxManager.fireConnectionClosedEvent(this);
    }
	
    protected boolean isInGlobalTX() {
		// Any non-null Xid counts as a global transaction; the Xid's value is not examined.
		Xid xid = TxAssociation.getXid();		
		if (xid != null) {			
			return true;
		} else {	    
			return false;
		} 
	}	
}
