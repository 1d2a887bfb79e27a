/*
 * Wraps a provider (MOM) JMS session so that work done through it follows the caller's context.
 * Inside a global transaction the provider session is an XA session enlisted in the current JTA
 * transaction; otherwise it is a plain session built with the requested transacted flag and
 * acknowledge mode. The provider session is created lazily by the first method that needs it, and
 * later calls reuse it. The object registers itself as the transaction's Synchronization, and
 * close() and afterCompletion() share the hasClosed and txEnded flags, so the provider session is
 * closed by whichever of the two runs last. Consumers, durable subscribers and producers are
 * returned as ObjectFactory wrappers and reported to the JMXManager.
 */
package pku.as.message.jms.jms_api;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XAConnection;
import javax.jms.XASession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.message.JMXManager;

/**
 * This is the wrapper class of the MOM session class,it takes responsibility of maintain
 * the consistent of local operations and current tx
 */
public class ASSession implements Session, Synchronization
{

	/**
	 * Receives the lifecycle events this session reports: its creation, its close, and each
	 * consumer or producer it hands out.
	 */
	protected JMXManager jmxManager;
	
	/*
	 * 获得系统当前的Transactionmanager,公用的
	 */
	protected static TransactionManager tm;

	/**
	 * 在全局事务中由createMOMSession获得
	 */
	protected XAResource xaResource;

	/**
	 * true if transacted false otherwise:通过createSession(),来标识,非全局事务中使用
	 */
	protected boolean transacted;

	/**
	 * Acknowledge mode,used in non-global transaction 非全局事务中有效
	 */
	protected int acknowledgeMode; 

	/**
	 * Current transaction(if any):如果在全局事务中。由createMOMSession的tm.getTransaction()获得
	 */
	protected Transaction currentTX;

	/**
	 * Indicate if the current tx ended
	 */
	protected boolean txEnded; 

	/**
	 * Reference to asconnection which create this asSession
	 */
	protected ASConnection conn; 

	/**
	 * Reference to MOM conneciton:由ASConnection创建
	 */
	protected Connection MOMConn;

	/**
	 * Reference to MOM session:存在则已经创建
	 */
	protected Session session;

	/**
	 * Reference to MOM XASession:由MOMXAConnection创建
	 */
	protected XASession XSession; 

	/**
	 * Indicate whether ASSession is in GlobalTransaction
	 */
	protected boolean isInGlobalTransaction;

	private Log logger = LogFactory.getLog(ASSession.class);

	/**
	 * Indicate whether close has invoked
	 */
	private boolean hasClosed;

	/**
	 * Shared setup for the public constructors. The transaction manager is looked up in JNDI only
	 * while the static field is still null, so a failed lookup is tried again by the next instance
	 * instead of being remembered.
	 */
	private ASSession(JMXManager jmxManager) {
		this.jmxManager = jmxManager;
		/**
		 * Get reference to transaction manager,并且为全局的
		 */
		if (tm == null) {
			try {
				Context ctx = new InitialContext();
				tm = (TransactionManager) ctx.lookup("java:transaction/TransactionManager");
			} catch (NamingException ne) {
				logger.error("Cannot get TransactionManager from JNDI");
			}
		}
		// Starts as ended so that a session never enlisted in a transaction is closed at once by
		// close(); only a successful enlistment in createMOMSession sets it false.
		txEnded = true;
		// Stays zero unless the six-argument constructor assigns the caller's mode; it is read
		// only on the non-global path.
		acknowledgeMode = 0;		
	}


	/**
	 * ASTopicConnection uses this constructor for global sessions; transacted and acknowledgeMode
	 * keep their defaults (false and 0), which the XA path never reads.
	 */
	public ASSession(boolean isInGlobalTransaction, ASConnection conn, Connection MOMConn, JMXManager jmxManager)
	{
		this(jmxManager);

		this.isInGlobalTransaction = isInGlobalTransaction;
		this.conn = conn;
		this.MOMConn = MOMConn;
		// The created event fires here, before the six-argument constructor has assigned
		// transacted and acknowledgeMode.
		jmxManager.fireSessionCreatedEvent(conn, this);
	}

	/**
	 * Constructor for the local case: the flag and mode are handed to the provider when the
	 * session is first created.
	 */
	public ASSession(boolean isInGlobalTransaction, ASConnection conn, Connection MOMConn, boolean transacted, int acknowledgeMode, JMXManager jmxManager)
	{
		this(isInGlobalTransaction, conn, MOMConn, jmxManager);
		this.transacted = transacted;
		this.acknowledgeMode = acknowledgeMode;

	}


	/**
	 * Close MOM session.tms may invoke synchronization.afterCompletion(),operation of this object
	 * during afterCompletion() may cause error
	 * 非事务是直接关闭
	 */
	public void close() throws JMSException
	{
		logger.debug("Close ASSession!");

		// Synchronized with afterCompletion so that setting hasClosed and reading txEnded cannot
		// interleave with the transaction manager's callback, which could otherwise make both skip
		// the close or both run it.
		synchronized(this)
		{
		hasClosed = true;
		jmxManager.fireSessionClosedEvent(this);
		// While an enlisted transaction is still open, the provider session stays open;
		// afterCompletion sees hasClosed and closes it once the transaction finishes.
		if (txEnded)
		{
			logger.debug("Transaction ended!");
			closeMOMSession();
		} else
		{
			logger.debug("Transaction does not end!");
		}
	}
	}

	public void commit() throws JMSException
	{
		// Only a local transacted session commits itself; in a global transaction the transaction
		// manager commits the enlisted XA resource. A call that is not allowed is logged, not
		// thrown, and a session that was never used has nothing to commit.
		if (transacted&&!isInGlobalTransaction)
		{
			if (session != null)
			{
				session.commit();
			}
		} else
			logger.error("Commit operation not allowed here!");
	}


	public QueueBrowser createBrowser(Queue queue) throws JMSException
	{
		return getMOMSession().createBrowser(queue);
	}


	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
	{
		return getMOMSession().createBrowser(queue, messageSelector);
	}


	public BytesMessage createBytesMessage() throws JMSException
	{
		return getMOMSession().createBytesMessage();
	}


	public MessageConsumer createConsumer(Destination destination) throws JMSException
	{
		// The provider consumer is wrapped through ObjectFactory together with the JMXManager, and
		// it is the wrapper, not the provider object, that is reported with the durable flag false
		// and then returned.
		MessageConsumer consumer = getMOMSession().createConsumer(destination);
		MessageConsumer wrapper = (MessageConsumer) ObjectFactory.getWrapper(MessageConsumer.class,
				new Object[] { consumer, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, destination, false);
		return wrapper;
	}


	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
	{
		MessageConsumer consumer = getMOMSession().createConsumer(destination, messageSelector);
		MessageConsumer wrapper = (MessageConsumer) ObjectFactory.getWrapper(MessageConsumer.class,
				new Object[] { consumer, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, destination, false);
		return wrapper;
	}


	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean NoLocal) throws JMSException
	{
		MessageConsumer consumer = getMOMSession().createConsumer(destination, messageSelector, NoLocal);
		MessageConsumer wrapper = (MessageConsumer) ObjectFactory.getWrapper(MessageConsumer.class,
				new Object[] { consumer, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, destination, false);
		return wrapper;
	}


	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
	{
		// Same wrapping as createConsumer, but reported with the durable flag true.
		TopicSubscriber subscriber = getMOMSession().createDurableSubscriber(topic, name);
		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class,
				new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, true);
		return wrapper;
	}


	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
	{
		TopicSubscriber subscriber = getMOMSession().createDurableSubscriber(topic, name, messageSelector, noLocal);
		TopicSubscriber wrapper = (TopicSubscriber) ObjectFactory.getWrapper(TopicSubscriber.class,
				new Object[] { subscriber, jmxManager });
		jmxManager.fireConsumerCreatedEvent(this, wrapper, topic, true);
		return wrapper;
	}


	public MapMessage createMapMessage() throws JMSException
	{
		return getMOMSession().createMapMessage();
	}


	public Message createMessage() throws JMSException
	{
		return getMOMSession().createMessage();
	}


	public ObjectMessage createObjectMessage() throws JMSException
	{
		return getMOMSession().createObjectMessage();
	}


	public ObjectMessage createObjectMessage(Serializable object) throws JMSException
	{
		return getMOMSession().createObjectMessage(object);
	}


	public MessageProducer createProducer(Destination destination) throws JMSException
	{
		MessageProducer producer = getMOMSession().createProducer(destination);
		MessageProducer wrapper = (MessageProducer) ObjectFactory.getWrapper(MessageProducer.class,
				new Object[] { producer, jmxManager });
		jmxManager.fireProducerCreatedEvent(this, wrapper, destination);
		return wrapper;
	}


	public Queue createQueue(String queueName) throws JMSException
	{
		return getMOMSession().createQueue(queueName);
	}


	public StreamMessage createStreamMessage() throws JMSException
	{
		return getMOMSession().createStreamMessage();
	}


	public TemporaryQueue createTemporaryQueue() throws JMSException
	{
		return getMOMSession().createTemporaryQueue();
	}


	public TemporaryTopic createTemporaryTopic() throws JMSException
	{
		return getMOMSession().createTemporaryTopic();
	}


	public TextMessage createTextMessage() throws JMSException
	{
		return getMOMSession().createTextMessage();
	}


	public TextMessage createTextMessage(String text) throws JMSException
	{
		return getMOMSession().createTextMessage(text);
	}


	public Topic createTopic(String topicName) throws JMSException
	{
		return getMOMSession().createTopic(topicName);
	}


	public MessageListener getMessageListener() throws JMSException
	{
		return getMOMSession().getMessageListener();
	}


	public boolean getTransacted() throws JMSException {
		// Answers from the provider session, so calling it forces that session to be created,
		// which in global mode needs an active transaction and enlists in it.
		return getMOMSession().getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return getMOMSession().getAcknowledgeMode();
	}


	/**
	 * The failure to join the global transaction, as a JMSException with the cause linked.
	 */
	protected static JMSException notEnlisted(String message, Exception cause)
	{
		// The cause's string form is appended directly to the prefix, and the cause is also linked
		// for callers that read getLinkedException.
		JMSException je = new JMSException(message + cause);
		je.setLinkedException(cause);
		return je;
	}

	public void recover() throws JMSException
	{
		// Recover applies only to a non-transacted local session; transacted and global sessions
		// log an error and do nothing.
		if (!transacted&&!isInGlobalTransaction)
		{
			if (session != null)
			{
				session.recover();
			}
		} else
			logger.error("Recover operation not allowed here!");
	}


	public void rollback() throws JMSException
	{
		// Same rule as commit: only a local transacted session rolls back, and a session never
		// created is left alone.
		if (transacted&&!isInGlobalTransaction)
		{
			if (session != null)
			{
				logger.debug("rollback");
				session.rollback();
			}
		} else
			logger.error("Rollback operation not allowed here!");
	}


	public void run()
	{
		try
		{
			// run() cannot throw a checked exception, so a failure to create or run the provider
			// session is only logged.
			getMOMSession().run();
		} catch (JMSException je)
		{
			logger.error("Run error:" + je);
		}
	}


	public void setMessageListener(MessageListener listener) throws JMSException
	{
		getMOMSession().setMessageListener(listener);
	}


	public void unsubscribe(String name) throws JMSException
	{
		// A null or empty name is logged and ignored instead of reaching the provider.
		if (name == null || name.length() == 0)
			logger.error("Parameter error in unsubscribe,name==" + name);
		else
			getMOMSession().unsubscribe(name);
	}


	/**
	 * 因为不知道客户是何时会创建session的,所以在第一次使用时才创建MOM session
	 */
	private Session getMOMSession() throws JMSException
	{
		// Lazy creation means a global session joins whatever transaction is active when the first
		// method needing the provider session is called, not when the wrapper was built.
		if (session != null)
		{
			return session;
		} else
			return createMOMSession();

	}

	private Session createMOMSession() throws JMSException
	{
		// On the global path the order matters: the transaction is fetched first, then the XA
		// session is created, its resource enlisted and this object registered for completion;
		// only after that is txEnded cleared and the connection's XA count raised.
		if (isInGlobalTransaction)
		{
			Transaction trans = null;
			try
			{
				/**
				 * 必须创建在事务内部。否则，提交后，再也无法create类。
				 */
				trans = tm.getTransaction();
			} catch (SystemException se)
			{
				logger.error("Cannot get transaction!" + se);
			}
			// A SystemException above leaves trans null, so both a failed lookup and the absence
			// of an active transaction end here.
			if (trans == null)
			{
				throw new JMSException("Fatal error: ASSession instance  can not get transaction!");
			}
			// MOMConn must be an XAConnection on this path; ASTopicConnection supplies its XA
			// connection for global sessions.
			XSession = ((XAConnection) MOMConn).createXASession();
			/** Get current transaction
			 */
			currentTX = trans;
			/** Get xaresource
			 */
			xaResource = XSession.getXAResource(); 			
			try
			{
				/**
				 * Enlist xresource
				 */
				currentTX.enlistResource(xaResource);

				/**
				 * Register synchronization
				 */
				trans.registerSynchronization(this);

				// Cleared only after enlistment and registration both succeed, so close() defers
				// to afterCompletion only when that callback is actually registered.
				txEnded = false;
			} catch (SystemException | RollbackException e)
			{
				// The XA session is not counted, so closeMOMSession must not uncount it.
				XSession = null;
				throw notEnlisted("Error in createMOMSession:", e);
			}
			/**
			 * Construct session
			 */
			session = XSession.getSession();

			/** 这里更新添加xasession的数量
			 */
			conn.addXASession();
		} else
		{
			// Local path: the flag and mode from the constructor go straight to the provider.
			session = MOMConn.createSession(this.transacted, this.acknowledgeMode);
		}
		return session;
	}


	protected void closeMOMSession()
	{
		// Closes the provider session if one was created and, when an XA session exists, lowers
		// the XA count raised in createMOMSession. A JMSException is logged rather than thrown, so
		// close() and afterCompletion() never fail because of it.
		try
		{
			if (session != null)
			{
				session.close();
			}
			/**
			 * 只有在事务中xasession才存在
			 */
			if (XSession != null)
			{
				/**
				 * 减少xasession的数量
				 */
				conn.removeXASession();
			}
		} catch (JMSException je)
		{
			logger.error("Error in closeMOMSession:" + je);
		}
	}


	/**
	 * No work is needed before the transaction completes; all handling is in afterCompletion.
	 */
	public void beforeCompletion()
	{
	}

	/**
	 * Marks the transaction as ended and closes the MOM session if close() was already called
	 */
	public void afterCompletion(int status)
	{
		// The status is not examined, so commit and rollback both mark the transaction ended. If
		// close() already ran, its deferred close of the provider session happens here.
		synchronized(this)
		{
		txEnded = true;
		if (hasClosed) {
			closeMOMSession();
		}
	}
	}

}
