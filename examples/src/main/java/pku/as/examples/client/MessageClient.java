package pku.as.examples.client;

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

/**
 * Sends text messages to jms/DemoQueue, where the example's EchoBean listens, and prints the
 * answers it publishes on jms/DemoTopic. Arguments: naming host and port (default localhost 2001),
 * then the texts (default "hello" and "fail-once"). Class path: the server's lib/ jars and this
 * jar.
 */
public class MessageClient {

	public static void main(String[] args) throws Exception {
		String[] texts = { "hello", "fail-once" };
		if (args.length > 2) {
			texts = new String[args.length - 2];
			System.arraycopy(args, 2, texts, 0, texts.length);
		}
		Context ctx = Examples.connect(args);

		TopicConnection tc = ((TopicConnectionFactory) ctx.lookup("jms/TopicConnectionFactory"))
				.createTopicConnection();
		TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		TopicSubscriber answers = ts.createSubscriber((Topic) ctx.lookup("jms/DemoTopic"));
		tc.start();

		QueueConnection qc = ((QueueConnectionFactory) ctx.lookup("jms/QueueConnectionFactory"))
				.createQueueConnection();
		QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		for (String text : texts) {
			qs.createSender((Queue) ctx.lookup("jms/DemoQueue")).send(qs.createTextMessage(text));
			System.out.println("sent " + text);
		}
		qc.close();

		// each text is answered once (fail-once: by its second delivery)
		for (int i = 0; i < texts.length; i++) {
			TextMessage m = (TextMessage) answers.receive(10000);
			if (m == null) {
				System.out.println("no answer");
				break;
			}
			System.out.println("answer: " + m.getText());
		}
		tc.close();
	}
}
