package pku.as.ejb.message.interceptors;

import javax.interceptor.InvocationContext;

import pku.as.ejb.message.MessageDrivenContainer;

/**
 * A container interceptor of message-driven beans, called around each delivery.
 */
public interface Interceptor {

	public void init(MessageDrivenContainer container);

	public Object intercept(InvocationContext ctx) throws Exception;
}
