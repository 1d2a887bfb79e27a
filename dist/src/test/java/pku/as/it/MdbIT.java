package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Message-driven beans as a user meets them: with examples.ear deployed, a client JVM (the
 * examples' MessageClient) sends messages to jms/DemoQueue and reads the answers that EchoBean
 * publishes on jms/DemoTopic; a message whose first delivery throws is rolled back and delivered
 * again; once the archive is removed, messages stay in the queue. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MdbIT {

	private static PkuasServer server;

	private static File apps;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("mdb");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		apps = new File(server.home, "applications");
		apps.mkdirs();
		File tmp = new File(server.home, "examples.ear.tmp");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(apps, "examples.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("EchoBean listens on jms/DemoQueue", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void a_clientMessagesAreHandledAndAFailedDeliveryIsRolledBackAndRedelivered() throws Exception {
		String cp = new File(PkuasServer.ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(PkuasServer.ROOT, "examples/target/classes");
		File log = new File(server.home, "client.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"pku.as.examples.client.MessageClient", "localhost", String.valueOf(server.port(2001)),
				"hello", "fail-once").redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("client still running", client.waitFor(60, TimeUnit.SECONDS));
		String out = PkuasServer.read(log);
		assertTrue(out, out.contains("answer: echo hello\n"));
		// the answer of the first delivery went with its rolled back transaction
		assertTrue(out, out.contains("answer: echo fail-once (redelivered)\n"));
		assertFalse(out, out.contains("answer: echo fail-once\n"));
		server.waitFor("EchoBean: message rolled back for redelivery", 10);
	}

	@Test
	public void b_removedArchiveStopsTheDelivery() throws Exception {
		new File(apps, "examples.ear").delete();
		server.waitFor("EchoBean stopped listening", 30);
		Context ctx = server.context();
		QueueConnection conn = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory"))
				.createQueueConnection();
		try {
			QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = (Queue) ctx.lookup("jms/DemoQueue");
			session.createSender(queue).send(session.createTextMessage("after undeploy"));
			conn.start();
			TextMessage m = (TextMessage) session.createReceiver(queue).receive(5000);
			assertEquals("after undeploy", m == null ? null : m.getText());
		} finally {
			conn.close();
		}
	}
}
