package pku.as.it;

import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * A message-driven bean on a queue that is not bound: DeployIT deploys it alone in an archive,
 * whose start then fails.
 */
@MessageDriven(mappedName = "jms/NoSuchQueue")
public class NoQueueBean implements MessageListener {

	public void onMessage(Message message) {
	}
}
