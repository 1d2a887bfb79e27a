package pku.as.ejb.message.interceptors;

import javax.transaction.TransactionManager;

import pku.as.ejb.message.MessageDrivenContainer;

/**
 * The base of the transaction interceptors of message-driven beans: they work with the
 * container's transaction manager.
 */
public abstract class TxInterceptor implements Interceptor {

	protected MessageDrivenContainer container;

	protected TransactionManager tm;

	public void init(MessageDrivenContainer container) {
		this.container = container;
		tm = container.getTransactionManager();
	}
}
