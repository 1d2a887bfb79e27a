package pku.as.it;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.management.Notification;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import pku.as.services.message.JMSManagementListener;
import pku.as.services.message.JMSNotification;
import pku.as.services.message.JMXManager;
import pku.as.services.message.ManagementDataType;

/**
 * Code that JmsIT runs inside the server, on the queue jms/DemoQueue. Bean, deployed in a bundle
 * of its own, binds itself as "JmsProbe" in the server's JNDI.
 */
public interface JmsProbe extends Remote {

	/**
	 * Sends "committed" through jms/QueueConnectionFactory_ServerSideUsed in a UserTransaction
	 * that commits, "rolled back" in one that rolls back: {what a client receives before the
	 * commit, after it, after the rollback}.
	 */
	String[] userTransaction() throws Exception;

	/**
	 * The types of the notifications that a JMSManagementListener receives while a message is
	 * sent through the server-side factory.
	 */
	List<String> notificationsOfASend() throws Exception;

	/**
	 * The destination that the producer-created notification of a send to jms/DemoQueue names
	 * (MessageServices.findDestinationName).
	 */
	String producerDestination() throws Exception;

	/**
	 * The types of the notifications of a send through the server-side factory inside a
	 * UserTransaction that commits.
	 */
	List<String> notificationsOfASendInATransaction() throws Exception;

	/**
	 * Sends "before" through a server-side queue connection made before a UserTransaction that
	 * closes it and commits: what a client then receives.
	 */
	String connectionMadeBeforeTheTransaction() throws Exception;

	/**
	 * The types of the notifications of a send that the listener receives when a listener
	 * registered before it throws at each one.
	 */
	List<String> notificationsAfterAFailingListener() throws Exception;

	/**
	 * In a UserTransaction marked rollback-only, the linked exception of the JMSException that
	 * making a producer through jms/ConnectionFactory_ServerSideUsed, the queue and the topic
	 * server-side factory throws ("created" if none).
	 */
	List<String> producersInARollbackOnlyTransaction() throws Exception;

	/**
	 * Receives a text through the server-side queue factory in a client-acknowledge session
	 * without acknowledging it, recovers the session: what the next receive gets.
	 */
	String receivedAfterRecover() throws Exception;

	public static class Bean implements JmsProbe, JMSManagementListener {

		private final List<String> types = new Vector<String>();

		private String producerDestination;

		public void start() throws Exception {
			UnicastRemoteObject.exportObject(this, 0);
			new InitialContext().rebind("JmsProbe", this);
		}

		public void onMessage(Notification n) {
			types.add(n.getType());
			if (n.getType().equals(JMSNotification.JMS_PRODUCER_CREATED)) {
				producerDestination = ((ManagementDataType) n.getUserData()).getProducerDestination();
			}
		}

		public String[] userTransaction() throws Exception {
			InitialContext ctx = new InitialContext();
			UserTransaction ut = (UserTransaction) ctx.lookup("java:transaction/UserTransaction");
			String[] got = new String[3];
			ut.begin();
			try {
				send("committed");
				got[0] = receiveAll();
			} catch (Exception e) {
				ut.rollback();
				throw e;
			}
			ut.commit();
			got[1] = receiveAll();
			ut.begin();
			try {
				send("rolled back");
			} finally {
				ut.rollback();
			}
			got[2] = receiveAll();
			return got;
		}

		public List<String> notificationsOfASend() throws Exception {
			sendObserved("noticed");
			return new ArrayList<String>(types);
		}

		public String producerDestination() throws Exception {
			sendObserved("named");
			return producerDestination;
		}

		public List<String> notificationsOfASendInATransaction() throws Exception {
			sendObserved("in transaction", (UserTransaction) new InitialContext().lookup("java:transaction/UserTransaction"));
			return new ArrayList<String>(types);
		}

		public String connectionMadeBeforeTheTransaction() throws Exception {
			InitialContext ctx = new InitialContext();
			UserTransaction ut = (UserTransaction) ctx.lookup("java:transaction/UserTransaction");
			QueueConnection conn = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory_ServerSideUsed")).createQueueConnection();
			ut.begin();
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createSender((Queue) ctx.lookup("jms/DemoQueue")).send(session.createTextMessage("before"));
			session.close();
			conn.close();
			ut.commit();
			return receiveAll();
		}

		public List<String> notificationsAfterAFailingListener() throws Exception {
			JMXManager jmx = (JMXManager) new InitialContext().lookup(JMXManager.JNDI_NAME);
			JMSManagementListener failing = new JMSManagementListener() {
				public void onMessage(Notification n) {
					throw new IllegalStateException("failing listener");
				}
			};
			jmx.addManagementMsgListener(failing);
			try {
				sendObserved("despite");
			} finally {
				jmx.removeManagementMsgListener(failing);
			}
			return new ArrayList<String>(types);
		}

		public List<String> producersInARollbackOnlyTransaction() throws Exception {
			InitialContext ctx = new InitialContext();
			UserTransaction ut = (UserTransaction) ctx.lookup("java:transaction/UserTransaction");
			Queue queue = (Queue) ctx.lookup("jms/DemoQueue");
			List<String> got = new ArrayList<String>();
			ut.begin();
			ut.setRollbackOnly();
			Connection[] conns = {
					((ConnectionFactory) ctx.lookup("jms/ConnectionFactory_ServerSideUsed")).createConnection(),
					((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory_ServerSideUsed")).createQueueConnection(),
					((TopicConnectionFactory) ctx.lookup("jms/TopicConnectionFactory_ServerSideUsed")).createTopicConnection() };
			try {
				for (int i = 0; i < conns.length; i++) {
					try {
						if (i == 0) {
							conns[i].createSession(false, Session.AUTO_ACKNOWLEDGE).createProducer(queue);
						} else if (i == 1) {
							((QueueConnection) conns[i]).createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createSender(queue);
						} else {
							((TopicConnection) conns[i]).createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
									.createPublisher((Topic) ctx.lookup("jms/DemoTopic"));
						}
						got.add("created");
					} catch (JMSException e) {
						got.add(e.getLinkedException().getClass().getName());
					}
				}
			} finally {
				ut.rollback();
				for (int i = 0; i < conns.length; i++) {
					conns[i].close();
				}
			}
			return got;
		}

		public String receivedAfterRecover() throws Exception {
			InitialContext ctx = new InitialContext();
			send("again");
			QueueConnection conn = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory_ServerSideUsed")).createQueueConnection();
			try {
				QueueSession session = conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
				QueueReceiver receiver = session.createReceiver((Queue) ctx.lookup("jms/DemoQueue"));
				conn.start();
				receiver.receive(5000);
				session.recover();
				TextMessage m = (TextMessage) receiver.receive(2000);
				return m == null ? null : m.getText();
			} finally {
				conn.close();
				receiveAll();
			}
		}

		/**
		 * Sends text through the server-side factory while this listens to the JMXManager, then
		 * empties the queue.
		 */
		private void sendObserved(String text) throws Exception {
			sendObserved(text, null);
		}

		/**
		 * The same, inside a transaction of ut that commits (ut not null).
		 */
		private void sendObserved(String text, UserTransaction ut) throws Exception {
			JMXManager jmx = (JMXManager) new InitialContext().lookup(JMXManager.JNDI_NAME);
			types.clear();
			jmx.addManagementMsgListener(this);
			try {
				if (ut != null) {
					ut.begin();
				}
				send(text);
				if (ut != null) {
					ut.commit();
				}
				Thread.sleep(500);
			} finally {
				jmx.removeManagementMsgListener(this);
			}
			receiveAll();
		}

		private static void send(String text) throws Exception {
			InitialContext ctx = new InitialContext();
			QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory_ServerSideUsed");
			QueueConnection conn = qcf.createQueueConnection();
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createSender((Queue) ctx.lookup("jms/DemoQueue")).send(session.createTextMessage(text));
			session.close();
			conn.close();
		}

		/**
		 * The texts that a plain client connection receives from jms/DemoQueue, as "[a][b]".
		 */
		private static String receiveAll() throws Exception {
			InitialContext ctx = new InitialContext();
			QueueConnection conn = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory")).createQueueConnection();
			try {
				QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				conn.start();
				QueueReceiver receiver = session.createReceiver((Queue) ctx.lookup("jms/DemoQueue"));
				StringBuffer got = new StringBuffer();
				TextMessage m;
				while ((m = (TextMessage) receiver.receive(500)) != null) {
					got.append("[" + m.getText() + "]");
				}
				return got.toString();
			} finally {
				conn.close();
			}
		}
	}
}
