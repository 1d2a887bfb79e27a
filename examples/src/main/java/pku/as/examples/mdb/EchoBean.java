package pku.as.examples.mdb;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.InitialContext;

/**
 * EJB 3.0 message-driven bean on the queue jms/DemoQueue: answers each text message on the topic
 * jms/DemoTopic inside its container-managed transaction. The text "fail-once" makes it throw at
 * the first delivery: the transaction rolls back with the answer, and the message comes again.
 * The text "timer" also starts a timer, whose timeout the bean prints.
 */
@MessageDriven(mappedName = "jms/DemoQueue", activationConfig = {
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
public class EchoBean implements MessageListener {

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public void onMessage(Message message) {
		boolean fail;
		try {
			String text = ((TextMessage) message).getText();
			boolean again = message.getJMSRedelivered();
			InitialContext ctx = new InitialContext();
			TopicConnection conn = ((TopicConnectionFactory) ctx
					.lookup("jms/TopicConnectionFactory_ServerSideUsed")).createTopicConnection();
			try {
				TopicSession session = conn.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				session.createPublisher((Topic) ctx.lookup("jms/DemoTopic")).publish(
						session.createTextMessage("echo " + text + (again ? " (redelivered)" : "")));
				session.close();
			} finally {
				conn.close();
			}
			fail = text.equals("fail-once") && !again;
			if (text.equals("timer"))
				((TimerService) ctx.lookup("java:comp/TimerService")).createTimer(100, text);
		} catch (Exception e) {
			throw new EJBException(e);
		}
		if (fail)
			throw new IllegalStateException("first delivery of fail-once");
	}

	@Timeout
	public void timeout(Timer timer) {
		System.out.println("EchoBean timeout: " + timer.getInfo());
	}
}
