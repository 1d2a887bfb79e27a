package pku.as.metadata;

/**
 * Metadata of a message-driven bean.
 */
public interface MessageDrivenAware {

	public boolean isBeanManagedTx();
}
