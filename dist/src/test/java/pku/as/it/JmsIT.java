package pku.as.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.message.jms.admin.impl.JMSManagerImpl;
import pku.as.services.message.JMSNotification;

/**
 * The JMS service of the shipped conf: a client JVM (this one) works with the administered objects
 * through SmartCtxFactory and with the MBean of the JMSService through JMX; JmsProbe runs the
 * server-side jobs inside the server.
 */
public class JmsIT {

	/**
	 * Set once by start() and shared by every test; stop() shuts it down after the last one.
	 */
	private static PkuasServer server;

	/**
	 * Used both as the ObjectName for getAttribute and as the name passed to server.invoke.
	 */
	private static final String JMS_SERVICE = "Service:type=MessageService,name=JMSService";

	/**
	 * Remote stub looked up from the server's JNDI; each call runs the matching JmsProbe.Bean
	 * method in the server.
	 */
	private static JmsProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("jms");
		// The requires element ties the component to the JMSServiceMBean interface, and the
		// callback makes the validate transition call start, which exports the bean and binds it
		// as "JmsProbe".
		server.addProbe(JmsProbe.class, "<component className=\"pku.as.it.JmsProbe$Bean\">"
				+ "<requires interface=\"pku.as.message.jms.JMSServiceMBean\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.JmsProbe$Bean\"/>");
		server.start();
		// Waiting for jms/DemoTopic first means the configured administered objects are bound
		// before any test looks them up.
		server.lookup("jms/DemoTopic", 30);
		probe = (JmsProbe) server.lookup("JmsProbe", 30);
	}

	@AfterClass
	public static void stop() throws Exception {
		// server stays null if the constructor in start() threw, and then there is nothing to
		// stop.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startBindsTheConfiguredAdministeredObjects() throws Exception {
		List<String> names = server.names("jms");
		// Sorted because the listing order is not fixed; the expected string then lists all eight
		// names alphabetically.
		Collections.sort(names);
		assertEquals("[ConnectionFactory, ConnectionFactory_ServerSideUsed, DemoQueue, DemoTopic, QueueConnectionFactory, "
				+ "QueueConnectionFactory_ServerSideUsed, TopicConnectionFactory, TopicConnectionFactory_ServerSideUsed]",
				names.toString());
		// The startup output must report the embedded JORAM server on the port that server.port
		// gives for 16010.
		assertTrue(server.output().contains("JORAM server at localhost:" + server.port(16010) + " (embedded)"));
	}

	@Test
	public void clientSendsAndReceivesThroughTheQueue() throws Exception {
		Context ctx = server.context();
		QueueConnectionFactory qcf = (QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory");
		Queue queue = (Queue) ctx.lookup("jms/DemoQueue");
		QueueConnection conn = qcf.createQueueConnection();
		try {
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createSender(queue).send(session.createTextMessage("hello"));
			// The message is already queued by the send, but the receiver delivers only once the
			// connection is started. If nothing arrives within 5000 ms, receive returns null and
			// getText fails the test.
			conn.start();
			assertEquals("hello", ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
		} finally {
			conn.close();
		}
	}

	@Test
	public void bothSubscribersOfTheTopicReceive() throws Exception {
		Context ctx = server.context();
		TopicConnectionFactory tcf = (TopicConnectionFactory) ctx.lookup("jms/TopicConnectionFactory");
		Topic topic = (Topic) ctx.lookup("jms/DemoTopic");
		assertTrue(ctx.lookup("jms/ConnectionFactory") instanceof javax.jms.ConnectionFactory);
		TopicConnection conn = tcf.createTopicConnection();
		try {
			TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// Both subscribers exist and the connection is started before the publish, because
			// non-durable subscribers get only messages published while they are subscribed.
			TopicSubscriber one = session.createSubscriber(topic);
			TopicSubscriber two = session.createSubscriber(topic);
			conn.start();
			session.createPublisher(topic).publish(session.createTextMessage("news"));
			assertEquals("news", ((TextMessage) one.receive(5000)).getText());
			assertEquals("news", ((TextMessage) two.receive(5000)).getText());
		} finally {
			conn.close();
		}
	}

	@Test
	public void serverSideSendIsDeliveredOnlyAfterCommit() throws Exception {
		// Expected order is nothing before the commit, "[committed]" after it, and nothing after
		// the rolled-back send.
		assertArrayEquals(new String[] { "", "[committed]", "" }, probe.userTransaction());
	}

	@Test
	public void connectionClosedInsideATransactionClosesAfterTheCommit() throws Exception {
		List<String> types = probe.notificationsOfASendInATransaction();
		assertTrue(types.toString(), types.contains(JMSNotification.JMS_CONNECTION_CLOSED));
	}

	/**
	 * The timeout keeps a probe call that blocks on the commit from hanging the whole run.
	 */
	@Test(timeout = 60000)
	public void connectionMadeBeforeATransactionClosesInsideIt() throws Exception {
		assertEquals("[before]", probe.connectionMadeBeforeTheTransaction());
	}

	@Test
	public void serverSideSessionsAreRefusedInARollbackOnlyTransaction() throws Exception {
		// One entry per server-side factory: the plain, the queue and the topic connection
		// factory.
		String refused = "javax.transaction.RollbackException";
		assertEquals(Arrays.asList(refused, refused, refused), probe.producersInARollbackOnlyTransaction());
	}

	@Test
	public void recoverRedeliversTheUnacknowledgedMessage() throws Exception {
		assertEquals("again", probe.receivedAfterRecover());
	}

	@Test
	public void providerThatCannotBeReachedFailsTheStart() throws Exception {
		try {
			// This runs in the test JVM without the server. An agent class name that cannot be
			// loaded must surface as ClassNotFoundException; any other exception errors the test.
			new JMSManagerImpl().start("pku.as.it.NoSuchProviderAgent", true, null);
			fail("started");
		} catch (ClassNotFoundException expected) {
		}
	}

	@Test
	public void mbeanCreatesListsAndDeletesDestinations() throws Exception {
		MBeanServerConnection mbs = server.mbeans();
		ObjectName jms = new ObjectName(JMS_SERVICE);
		server.invoke(JMS_SERVICE, "createQueue", "jms/RuntimeQueue");
		server.invoke(JMS_SERVICE, "createTopic", "jms/RuntimeTopic");
		String queues = mbs.getAttribute(jms, "QueueDestinations").toString();
		assertTrue(queues, queues.contains("jms/RuntimeQueue") && queues.contains("jms/DemoQueue"));
		String topics = mbs.getAttribute(jms, "TopicDestinations").toString();
		assertTrue(topics, topics.contains("jms/RuntimeTopic") && topics.contains("jms/DemoTopic"));
		// A client lookup of the runtime queue must give the provider's own Queue class.
		assertEquals("org.objectweb.joram.client.jms.Queue", server.context().lookup("jms/RuntimeQueue").getClass().getName());
		server.invoke(JMS_SERVICE, "deleteDestination", "jms/RuntimeQueue");
		server.invoke(JMS_SERVICE, "deleteDestination", "jms/RuntimeTopic");
		// After both deletes the lists are back to the configured destinations, so later tests see
		// the service unchanged.
		assertEquals("jms/DemoQueue jms/DemoTopic", mbs.getAttribute(jms, "QueueList") + " " + mbs.getAttribute(jms, "TopicList"));
		try {
			server.context().lookup("jms/RuntimeQueue");
			fail("still bound");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void managementListenerReceivesTheNotificationsOfASend() throws Exception {
		List<String> types = probe.notificationsOfASend();
		assertTrue(types.toString(), types.contains(JMSNotification.JMS_CONNECTION_CREATED)
				&& types.contains(JMSNotification.JMS_PRODUCER_CREATED)
				&& types.contains(JMSNotification.JMS_MESSAGE_SENT)
				&& types.contains(JMSNotification.JMS_SESSION_CLOSED));
	}

	@Test
	public void managementListenerReceivesNotificationsAfterAnotherOneThrew() throws Exception {
		List<String> types = probe.notificationsAfterAFailingListener();
		assertTrue(types.toString(), types.contains(JMSNotification.JMS_MESSAGE_SENT));
	}

	@Test
	public void administeredObjectListsNameWhatTheConfigurationLists() throws Exception {
		String[] names = { "ConnectionFactoryList", "QueueConnectionFactoryList", "TopicConnectionFactoryList",
				"ConnectionFactoryServerSideUsedList", "QueueConnectionFactoryServerSideUsedList",
				"TopicConnectionFactoryServerSideUsedList", "QueueList", "TopicList" };
		String[] got = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each list attribute is a single String naming the configured JNDI name.
			got[i] = (String) server.mbeans().getAttribute(new ObjectName(JMS_SERVICE), names[i]);
		}
		assertArrayEquals(new String[] { "jms/ConnectionFactory", "jms/QueueConnectionFactory", "jms/TopicConnectionFactory",
				"jms/ConnectionFactory_ServerSideUsed", "jms/QueueConnectionFactory_ServerSideUsed",
				"jms/TopicConnectionFactory_ServerSideUsed", "jms/DemoQueue", "jms/DemoTopic" }, got);
	}

	@Test
	public void findDestinationNameNamesOnlyTheServicesDestinations() throws Exception {
		assertEquals("jms/DemoQueue", probe.producerDestination());
		ObjectName jms = new ObjectName(JMS_SERVICE);
		String[] destination = { "javax.jms.Destination" };
		assertEquals("jms/DemoTopic", server.mbeans().invoke(jms, "findDestinationName",
				new Object[] { server.context().lookup("jms/DemoTopic") }, destination));
		// a queue of the provider that the service did not create
		Queue other = new org.objectweb.joram.client.jms.Queue("#0.0.9999");
		// findDestinationName answers null for a destination that is not in the service's own set.
		assertNull(server.mbeans().invoke(jms, "findDestinationName", new Object[] { other }, destination));
	}

	@Test
	public void deleteOfAnUnknownDestinationChangesNothing() throws Exception {
		// Deleting an unknown name still returns TRUE, so only the unchanged lists that follow
		// show that nothing was removed.
		assertEquals(Boolean.TRUE, server.invoke(JMS_SERVICE, "deleteDestination", "jms/NoSuchQueue"));
		MBeanServerConnection mbs = server.mbeans();
		ObjectName jms = new ObjectName(JMS_SERVICE);
		assertEquals("jms/DemoQueue jms/DemoTopic", mbs.getAttribute(jms, "QueueList") + " " + mbs.getAttribute(jms, "TopicList"));
	}
}
