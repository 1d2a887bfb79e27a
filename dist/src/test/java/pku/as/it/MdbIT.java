package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pku.as.it.PkuasServer.assertContains;

import java.io.File;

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
 * again; a timer that the bean starts calls its timeout method; once the archive is removed,
 * messages stay in the queue. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MdbIT {

	private static PkuasServer server;

	private static File ear;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("mdb");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		ear = server.deployExamples();
		server.waitFor("EchoBean listens on jms/DemoQueue", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void a_clientMessagesAreHandledAndAFailedDeliveryIsRolledBackAndRedelivered() throws Exception {
		String out = server.runExample("MessageClient", "hello", "fail-once");
		assertContains(out, "answer: echo hello\n", "answer: echo fail-once (redelivered)\n");
		// the answer of the first delivery went with its rolled back transaction
		assertFalse(out, out.contains("answer: echo fail-once\n"));
		server.waitFor("EchoBean: message rolled back for redelivery", 10);
	}

	@Test
	public void a_timerOfTheBeanCallsItsTimeoutMethod() throws Exception {
		assertContains(server.runExample("MessageClient", "timer"), "answer: echo timer\n");
		server.waitFor("EchoBean timeout: timer", 10);
	}

	@Test
	public void b_removedArchiveStopsTheDelivery() throws Exception {
		ear.delete();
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
