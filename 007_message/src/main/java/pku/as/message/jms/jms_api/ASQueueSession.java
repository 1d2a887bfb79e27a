/*
 * Queue session that creates its provider session lazily, on the first call needing it. Inside a
 * global transaction it creates an XA queue session, enlists its XAResource, registers itself for
 * completion callbacks and counts itself on the owning connection; otherwise it creates a plain
 * queue session. Receivers and senders come back wrapped, with creation events sent to the
 * JMXManager.
 */
package pku.as.message.jms.jms_api;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.message.JMXManager;

public class ASQueueSession extends ASSession implements QueueSession {

	private Log	logger = LogFactory.getLog(ASQueueSession.class);
    
    /**
     * Global-transaction form, which takes no transacted or acknowledgeMode arguments.
     */
    public ASQueueSession(boolean isInGlobalTransaction, ASQueueConnection qConn,
                QueueConnection MOMQueueConn, JMXManager jmxManager) {
        super(isInGlobalTransaction, qConn, MOMQueueConn, jmxManager);
    }
    
    public ASQueueSession(boolean isInGlobalTransaction, ASQueueConnection qConn,
                QueueConnection MOMQueueConn, boolean transacted, int acknowledgeMode,
                JMXManager jmxManager) {
        // Non-transactional form; transacted and acknowledgeMode are used when the plain provider
        // session is created.
        super(isInGlobalTransaction, qConn, MOMQueueConn, transacted, acknowledgeMode, jmxManager);
    }
	    
    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
    	// Each factory method first calls getMOMSession, so the first such call creates the
    	// provider session.
    	return ((QueueSession)getMOMSession()).createBrowser(queue);    		
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
            throws JMSException {
    	return ((QueueSession)getMOMSession()).createBrowser(queue, messageSelector);
    }

    @Override
    public Queue createQueue(String queueName) throws JMSException {
    	return getMOMSession().createQueue(queueName);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {            
        QueueReceiver momReceiver = ((QueueSession)getMOMSession()).createReceiver(queue);    
        // The wrapper built from the provider receiver and the JMXManager is what reaches the
        // caller, and the same wrapper is named in the creation event.
        QueueReceiver receiver = (QueueReceiver)ObjectFactory.getWrapper(
        		QueueReceiver.class, new Object[]{ momReceiver, jmxManager });    		 	
        jmxManager.fireConsumerCreatedEvent(this, receiver, queue, false);
        return receiver;
    }
    
    public QueueReceiver createReceiver(Queue queue, String messageSelector)
            throws JMSException {        

    	QueueReceiver	momReceiver = ((QueueSession)getMOMSession()).createReceiver(queue, messageSelector);
    	QueueReceiver	receiver = (QueueReceiver) 
	   		ObjectFactory.getWrapper(QueueReceiver.class,
	   				new Object[] { momReceiver, jmxManager });    		

    	jmxManager.fireConsumerCreatedEvent(this, receiver, queue, false);
    	return receiver;
    }

    public QueueSender createSender(Queue queue) throws JMSException {
                    	
    	QueueSender momSender = ((QueueSession)getMOMSession()).createSender(queue);
    	// The sender is wrapped the same way, so its sends are reported to the JMXManager.
    	QueueSender	sender = (QueueSender) 
	       ObjectFactory.getWrapper(QueueSender.class, 
	    		   new Object[] { momSender, jmxManager });    	    	
    	jmxManager.fireProducerCreatedEvent(this, sender, queue);
    	return sender;
    	
    }
            
    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
    	
    	// The temporary queue comes straight from the provider session and is not wrapped or
    	// reported.
    	return ((QueueSession) getMOMSession()).createTemporaryQueue();
    }
       
    /**
     * is only called internally to get the underlying MOM Session
     * create a new one if needed
     * 
     * @exception JMSException	rethrow underlying MOM Session exception
     * @return the underlying MOM Session
     */
    protected Session getMOMSession() throws JMSException {

        //lazy-create the session instance
        if (session != null) {
            // A session made earlier is reused, so each later call sees the same provider session.
            return ((QueueSession)session);
        }

        return createMOMQueueSession();
    }


    /*
     * creates the underlying MOM queue session; inside a global transaction
     * an XA session is created and enlisted in the current transaction
     */
    private QueueSession createMOMQueueSession() throws JMSException {

    	// Uses the mode this session was created with, not the thread's current transaction state.
    	if (isInGlobalTransaction) {
    	    Transaction trans = null;
    	    try{
    	    	trans = tm.getTransaction();
    	    } catch( SystemException e) {
    	    	logger.error("cannot get Transaction" + e);
    	    	e.printStackTrace();
    	    }
    	    // A missing transaction, whether from a null result or from a SystemException that was
    	    // only logged, ends creation here.
    	    if (trans == null) {
    	    	throw new JMSException("Fatal error: ASQueueSession instance " +
    	    			" can not get transaction!");
    	    }
    	    // MOMConn must be an XAQueueConnection on this path, which the connection ensures by
    	    // passing its XA side.
    	    XSession = ((XAQueueConnection)MOMConn).createXAQueueSession(); 
    	    // currentTX is recorded before enlisting, so it holds the transaction even when the
    	    // enlist fails.
    	    currentTX = trans;
    	    xaResource = XSession.getXAResource();
    	    // Enlist and registration failures reach the caller; the session is then neither
    	    // created nor counted.
    	    try {
    	    	currentTX.enlistResource(xaResource);
    			trans.registerSynchronization(this);    
    			// txEnded is cleared only after both the enlist and the registration succeed.
    			txEnded = false;
    	    } catch(SystemException | RollbackException e) {
    	    	// The XA session is not counted, so closeMOMSession must not uncount it.
    	    	XSession = null;
    	    	throw notEnlisted("Error in createQueueMOMSession:", e);
    	    }
    	    // session is assigned only after enlistment, so a failed enlist leaves it null and the
    	    // next call tries again.
    	    session = ((XAQueueSession) XSession).getQueueSession();   
    	    // Counting the session lets the connection's close wait for it, or put off the final
    	    // close until it is removed.
    	    conn.addXASession();    		    			        
        } else {            
            // Plain path: the stored transacted and acknowledgeMode settings are passed to the
            // provider.
            session = ((QueueConnection) MOMConn).createQueueSession(super.transacted,
                    super.acknowledgeMode);            
        }
    	
        return (QueueSession) session;
    }

}
