/*
 * JMS listener that wraps each received message in an onMessage invocation request and passes it
 * to the message-driven container.
 */
package pku.as.ejb.message;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.message.JMXManager;

public class ContainerMessageListener implements MessageListener, Cloneable {

	private MessageDrivenContainer m_container = null;
	private JMXManager jmxmanager;

	private Log logger = LogFactory
			.getLog(ContainerMessageListener.class);

	public ContainerMessageListener(MessageDrivenContainer p_con) {
		super();
		m_container = p_con;
		// If the JNDI lookup fails, the stack trace is printed and jmxmanager stays null, but
		// construction still succeeds.
		try {
			javax.naming.Context ctx = new javax.naming.InitialContext();
			jmxmanager = (JMXManager) ctx
					.lookup("pku.as.message.management.api.JMXManager");

		} catch (NamingException ne) {
			ne.printStackTrace();
		}

	}

	/**
	 * Shallow copy: the clone shares the container and jmxmanager references. Because the class is
	 * Cloneable, the catch path does not run in practice.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			logger.error("ContainerMessageListener: CloneNotSupportedException");
			return null;
		}
	}

	public void onMessage(Message message) {
		if (jmxmanager != null) {
		}
		m_container.invoke(new InvocationRequest("onMessage", message));
	}

}
