package pku.as.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.services.message.JMSNotification;

/**
 * The JMS service of the shipped conf: a client JVM (this one) works with the administered objects
 * through SmartCtxFactory; JmsProbe runs the server-side jobs inside the server.
 */
public class JmsIT {

	private static PkuasServer server;

	private static JmsProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("jms");
		server.addProbe(JmsProbe.class, "<component className=\"pku.as.it.JmsProbe$Bean\">"
				+ "<requires interface=\"pku.as.message.jms.JMSServiceMBean\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.JmsProbe$Bean\"/>");
		server.start();
		server.lookup("jms/DemoTopic", 30);
		probe = (JmsProbe) server.lookup("JmsProbe", 30);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startBindsTheConfiguredAdministeredObjects() throws Exception {
		List<String> names = server.names("jms");
		Collections.sort(names);
		assertEquals("[ConnectionFactory, ConnectionFactory_ServerSideUsed, DemoQueue, DemoTopic, QueueConnectionFactory, "
				+ "QueueConnectionFactory_ServerSideUsed, TopicConnectionFactory, TopicConnectionFactory_ServerSideUsed]",
				names.toString());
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
		assertArrayEquals(new String[] { "", "[committed]", "" }, probe.userTransaction());
	}

	@Test
	public void mbeanCreatesListsAndDeletesDestinations() throws Exception {
		String[] got = probe.mbean();
		assertTrue(got[0], got[0].contains("jms/RuntimeQueue") && got[0].contains("jms/DemoQueue"));
		assertTrue(got[1], got[1].contains("jms/RuntimeTopic") && got[1].contains("jms/DemoTopic"));
		assertEquals("org.objectweb.joram.client.jms.Queue", got[2]);
		assertEquals("jms/DemoQueue jms/DemoTopic unbound", got[3]);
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
	public void administeredObjectListsNameWhatTheConfigurationLists() throws Exception {
		assertArrayEquals(new String[] { "jms/ConnectionFactory", "jms/QueueConnectionFactory", "jms/TopicConnectionFactory",
				"jms/ConnectionFactory_ServerSideUsed", "jms/QueueConnectionFactory_ServerSideUsed",
				"jms/TopicConnectionFactory_ServerSideUsed", "jms/DemoQueue", "jms/DemoTopic" }, probe.administeredObjectLists());
	}

	@Test
	public void findDestinationNameNamesOnlyTheServicesDestinations() throws Exception {
		assertArrayEquals(new String[] { "jms/DemoQueue", "jms/DemoTopic", null }, probe.findDestinationName());
	}

	@Test
	public void deleteOfAnUnknownDestinationChangesNothing() throws Exception {
		assertArrayEquals(new String[] { "true", "jms/DemoQueue", "jms/DemoTopic" }, probe.deleteUnknownDestination());
	}
}
