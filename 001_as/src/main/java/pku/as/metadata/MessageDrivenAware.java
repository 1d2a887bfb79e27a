package pku.as.metadata;

/**
 * Metadata of a message-driven bean.
 */
public interface MessageDrivenAware {

	public boolean isBeanManagedTx();

	/**
	 * Transaction attribute code of onMessage (TransactionType).
	 */
	public byte getOnMessageTransactionAttri();

	/**
	 * "javax.jms.Queue" or "javax.jms.Topic"; the destination's JNDI name is getJndiName().
	 */
	public String getDestinationType();
}
