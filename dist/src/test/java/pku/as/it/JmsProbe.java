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
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.transaction.UserTransaction;

import pku.as.common.MBServerRetriever;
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
	 * Through the JMSService MBean creates jms/RuntimeQueue and jms/RuntimeTopic, lists, looks
	 * the queue up and deletes both: {QueueDestinations, TopicDestinations, the class looked up,
	 * QueueList and TopicList after the deletes}.
	 */
	String[] mbean() throws Exception;

	/**
	 * The types of the notifications that a JMSManagementListener receives while a message is
	 * sent through the server-side factory.
	 */
	List<String> notificationsOfASend() throws Exception;

	/**
	 * The JMSService MBean's administered-object lists: ConnectionFactoryList,
	 * QueueConnectionFactoryList, TopicConnectionFactoryList, their ServerSideUsed twins, QueueList,
	 * TopicList.
	 */
	String[] administeredObjectLists() throws Exception;

	/**
	 * The destination that the producer-created notification of a send to jms/DemoQueue names
	 * (MessageServices.findDestinationName), and findDestinationName of the JMSService MBean for
	 * jms/DemoTopic and for a queue it did not create.
	 */
	String[] findDestinationName() throws Exception;

	/**
	 * deleteDestination of the JMSService MBean for jms/NoSuchQueue: {its result, QueueList,
	 * TopicList}.
	 */
	String[] deleteUnknownDestination() throws Exception;

	public static class Bean implements JmsProbe, JMSManagementListener {

		private static final ObjectName JMS_SERVICE = name("Service:type=MessageService,name=JMSService");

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

		public String[] mbean() throws Exception {
			MBeanServer mbs = MBServerRetriever.getMBeanServer();
			ObjectName jms = JMS_SERVICE;
			String[] name = { "java.lang.String" };
			mbs.invoke(jms, "createQueue", new Object[] { "jms/RuntimeQueue" }, name);
			mbs.invoke(jms, "createTopic", new Object[] { "jms/RuntimeTopic" }, name);
			String[] got = new String[4];
			got[0] = mbs.getAttribute(jms, "QueueDestinations").toString();
			got[1] = mbs.getAttribute(jms, "TopicDestinations").toString();
			got[2] = new InitialContext().lookup("jms/RuntimeQueue").getClass().getName();
			mbs.invoke(jms, "deleteDestination", new Object[] { "jms/RuntimeQueue" }, name);
			mbs.invoke(jms, "deleteDestination", new Object[] { "jms/RuntimeTopic" }, name);
			got[3] = mbs.getAttribute(jms, "QueueList") + " " + mbs.getAttribute(jms, "TopicList");
			try {
				new InitialContext().lookup("jms/RuntimeQueue");
			} catch (NameNotFoundException e) {
				got[3] += " unbound";
			}
			return got;
		}

		public List<String> notificationsOfASend() throws Exception {
			sendObserved("noticed");
			return new ArrayList<String>(types);
		}

		public String[] administeredObjectLists() throws Exception {
			String[] names = { "ConnectionFactoryList", "QueueConnectionFactoryList", "TopicConnectionFactoryList",
					"ConnectionFactoryServerSideUsedList", "QueueConnectionFactoryServerSideUsedList",
					"TopicConnectionFactoryServerSideUsedList", "QueueList", "TopicList" };
			String[] got = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				got[i] = (String) MBServerRetriever.getMBeanServer().getAttribute(JMS_SERVICE, names[i]);
			}
			return got;
		}

		public String[] findDestinationName() throws Exception {
			InitialContext ctx = new InitialContext();
			MBeanServer mbs = MBServerRetriever.getMBeanServer();
			String[] destination = { "javax.jms.Destination" };
			QueueConnection conn = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory")).createQueueConnection();
			try {
				Queue other = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
				sendObserved("named");
				return new String[] { producerDestination,
						(String) mbs.invoke(JMS_SERVICE, "findDestinationName", new Object[] { ctx.lookup("jms/DemoTopic") }, destination),
						(String) mbs.invoke(JMS_SERVICE, "findDestinationName", new Object[] { other }, destination) };
			} finally {
				conn.close();
			}
		}

		public String[] deleteUnknownDestination() throws Exception {
			MBeanServer mbs = MBServerRetriever.getMBeanServer();
			Object deleted = mbs.invoke(JMS_SERVICE, "deleteDestination", new Object[] { "jms/NoSuchQueue" },
					new String[] { "java.lang.String" });
			return new String[] { String.valueOf(deleted), (String) mbs.getAttribute(JMS_SERVICE, "QueueList"),
					(String) mbs.getAttribute(JMS_SERVICE, "TopicList") };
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

		private static ObjectName name(String name) {
			try {
				return new ObjectName(name);
			} catch (Exception e) {
				throw new IllegalArgumentException(name, e);
			}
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
