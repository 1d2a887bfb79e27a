package pku.as.it;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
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

		/**
		 * Sends text through the server-side factory while this listens to the JMXManager, then
		 * empties the queue.
		 */
		private void sendObserved(String text) throws Exception {
			JMXManager jmx = (JMXManager) new InitialContext().lookup(JMXManager.JNDI_NAME);
			types.clear();
			jmx.addManagementMsgListener(this);
			try {
				send(text);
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
