package pku.as.metadata.ejb3.impl;

import javax.jms.Message;

import pku.as.metadata.MessageDrivenAware;
import pku.as.metadata.ejb3.MDBMetaInfo;
import pku.as.metadata.impl.ApplicationInfoImpl;

/**
 * Deployment information of an EJB 3.0 message-driven bean, from its MDBMetaInfo. Its JNDI name is
 * the one of its destination: the activation config property "destination", else the mappedName.
 */
public class MessageDrivenBeanMetaData extends BaseBeanMetaData implements MessageDrivenAware {

	public MessageDrivenBeanMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	public byte getEjbType() {
		return MESSAGE_DRIVEN;
	}

	public byte getOnMessageTransactionAttri() {
		return getMethodTransactionType("onMessage", new Class[] { Message.class }, null);
	}

	/**
	 * The activation config property "destinationType", javax.jms.Queue without it.
	 */
	public String getDestinationType() {
		String type = ((MDBMetaInfo) bmi).getActivationConfigProperty("destinationType");
		return type == null ? "javax.jms.Queue" : type;
	}

	@Override
	public String getJndiName() {
		String destination = ((MDBMetaInfo) bmi).getActivationConfigProperty("destination");
		if (destination == null || destination.length() == 0)
			destination = bmi.getMappedName();
		return destination == null || destination.length() == 0 ? null : destination;
	}

	@Override
	public String getLocalJndiName() {
		return null;
	}

	public String getHomeName() {
		return null;
	}

	public String getLocalHomeName() {
		return null;
	}

	public String getRemoteName() {
		return null;
	}

	public String getLocalName() {
		return null;
	}

	public String[] getRemoteInterfaceNames() {
		return new String[0];
	}

	public String[] getLocalInterfaceNames() {
		return new String[0];
	}
}
