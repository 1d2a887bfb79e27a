package pku.as.metadata;

/**
 * Metadata of a session bean.
 */
public interface SessionAware {

	public boolean isBeanManagedTx();

	public boolean isContainerManagedTx();
}
