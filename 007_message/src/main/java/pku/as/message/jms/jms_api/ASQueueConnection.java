/*
 * Queue form of ASConnection: it builds an XA queue connection and a plain queue connection and
 * hands out ASQueueSession objects, choosing the XA side when the calling thread has a global
 * transaction.
 */
package pku.as.message.jms.jms_api;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnectionFactory;

import pku.as.message.jms.provider.adapter.spi.AbstractCFFactory;
import pku.as.services.message.JMXManager;

public class ASQueueConnection 	extends ASConnection implements QueueConnection {
	public ASQueueConnection(ASQueueConnectionFactory factory, 			
							 JMXManager jmxManager, AbstractCFFactory momFactory)  throws JMSException {
		// The parent constructor fires the created event; the queue connections are assigned here,
		// the XA one first, and it is closed again if the plain one fails.
		super(factory, jmxManager);
		XAQueueConnectionFactory xaqcf = 
			momFactory.createMOMXAQueueConnectionFactory();
		MOMXAConn = xaqcf.createXAQueueConnection();
		QueueConnectionFactory qcf = 
			momFactory.createMOMQueueConnectionFactory();
		try {
			MOMConn = qcf.createQueueConnection();
		} catch (JMSException e) {
			MOMXAConn.close();
			throw e;
		}
	}
	
	public ASQueueConnection(ASQueueConnectionFactory factory, 
							 String user, String passwd, JMXManager jmxManager, 
							 AbstractCFFactory momFactory) throws JMSException {
		super(factory, jmxManager);
		XAQueueConnectionFactory xaqcf = 
			momFactory.createMOMXAQueueConnectionFactory();
		MOMXAConn = xaqcf.createXAQueueConnection(user, passwd);
		QueueConnectionFactory qcf = 
			momFactory.createMOMQueueConnectionFactory();
		try {
			MOMConn = qcf.createQueueConnection(user, passwd);
		} catch (JMSException e) {
			MOMXAConn.close();
			throw e;
		}
	}
	
	public ConnectionConsumer createConnectionConsumer(Queue queue, 
			String selector, ServerSessionPool pool, int maxmessages) 
			throws JMSException {
		// Uses the plain queue connection, whatever the transaction state.
		return MOMConn.createConnectionConsumer(queue, selector, pool, maxmessages);
	}

	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) 
			throws JMSException {				
		QueueSession sess;	
		// Inside a global transaction the session gets the XA connection and transacted and
		// acknowledgeMode are ignored; otherwise both go to the session with the plain connection.
		if (super.isInGlobalTX()) {
			sess =	new ASQueueSession (true, this, 
				(QueueConnection)	MOMXAConn, jmxManager);			
		} else {
			sess =	new ASQueueSession (false, this, 
				(QueueConnection)	MOMConn, transacted, acknowledgeMode, jmxManager);						
		}
		return sess;
	}
}
