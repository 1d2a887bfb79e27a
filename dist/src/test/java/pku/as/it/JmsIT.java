package pku.as.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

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
		File bundles = new File(server.home, "bundle");
		bundles.mkdirs();
		for (File f : new File(PkuasServer.ROOT, "dist/target/pkuas/bundle").listFiles()) {
			Files.copy(f.toPath(), new File(bundles, f.getName()).toPath());
		}
		probeBundle(new File(bundles, "jmsprobe.jar"));
		File props = new File(server.conf, "config.properties");
		PkuasServer.write(props, PkuasServer.read(props)
				.replaceAll("felix.auto.deploy.dir=.*", "felix.auto.deploy.dir=" + bundles.getPath()));
		server.start();
		long end = System.currentTimeMillis() + 30000;
		while (probe == null) {
			try {
				context().lookup("jms/DemoTopic");
				probe = (JmsProbe) context().lookup("JmsProbe");
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private static Context context() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		env.put(Context.PROVIDER_URL, server.providerUrl());
		return new InitialContext(env);
	}

	/**
	 * A bundle of the probe's classes whose metadata.xml creates one Bean once a JMS service is
	 * there.
	 */
	private static void probeBundle(File jar) throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "pku.as.it.jmsprobe");
		a.putValue("Bundle-Version", "1.0.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		out.putNextEntry(new JarEntry("metadata.xml"));
		out.write(("<ipojo><component className=\"pku.as.it.JmsProbe$Bean\">"
				+ "<requires interface=\"pku.as.message.jms.JMSServiceMBean\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.JmsProbe$Bean\"/></ipojo>").getBytes("UTF-8"));
		File dir = new File(JmsProbe.class.getResource("JmsProbe.class").toURI()).getParentFile();
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("JmsProbe")) {
				out.putNextEntry(new JarEntry("pku/as/it/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		out.close();
	}

	@Test
	public void startBindsTheConfiguredAdministeredObjects() throws Exception {
		List<String> names = new ArrayList<String>();
		for (NamingEnumeration<NameClassPair> e = context().list("jms"); e.hasMore();) {
			names.add(e.next().getName());
		}
		Collections.sort(names);
		assertEquals("[ConnectionFactory, ConnectionFactory_ServerSideUsed, DemoQueue, DemoTopic, QueueConnectionFactory, "
				+ "QueueConnectionFactory_ServerSideUsed, TopicConnectionFactory, TopicConnectionFactory_ServerSideUsed]",
				names.toString());
		assertTrue(server.output().contains("JORAM server at localhost:" + server.port(16010) + " (embedded)"));
	}

	@Test
	public void clientSendsAndReceivesThroughTheQueue() throws Exception {
		Context ctx = context();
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
		Context ctx = context();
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
