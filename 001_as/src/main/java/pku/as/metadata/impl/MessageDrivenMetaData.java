package pku.as.metadata.impl;

import javax.jms.Message;

import pku.as.metadata.MessageDrivenAware;

/**
 * Deployment information of an EJB 2.0 message-driven bean, from its ejb-jar.xml entry (its
 * message-driven-destination) and its pkuas-ejb.xml entry, whose jndi-name names the destination.
 */
public class MessageDrivenMetaData extends BaseBeanMetaData implements MessageDrivenAware {

	public MessageDrivenMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	public byte getEjbType() {
		return MESSAGE_DRIVEN;
	}

	public boolean isBeanManagedTx() {
		return ejb.getTransactionType() != null && "Bean".equalsIgnoreCase(ejb.getTransactionType().getContent());
	}

	/**
	 * The container-transaction entry of onMessage; NONE without an assembly descriptor.
	 */
	public byte getOnMessageTransactionAttri() {
		if (appInfo.getEjbJar(getModuleName()).getAssemblyDescriptor() == null)
			return NONE;
		return getMethodTransactionType("onMessage", new Class[] { Message.class }, null);
	}

	/**
	 * message-driven-destination/destination-type, javax.jms.Queue without it.
	 */
	public String getDestinationType() {
		return ejb.getDestinationType() == null ? "javax.jms.Queue" : ejb.getDestinationType().getContent();
	}

	/**
	 * A message-driven bean has no home or component interfaces, whatever its entry holds.
	 */
	public String getHomeName() {
		return null;
	}

	public String getRemoteName() {
		return null;
	}

	public String getLocalHomeName() {
		return null;
	}

	public String getLocalName() {
		return null;
	}
}
