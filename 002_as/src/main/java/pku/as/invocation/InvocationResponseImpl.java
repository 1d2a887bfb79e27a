/*
 * Result of one call: a return value, or the Throwable it raised, plus any reply service contexts.
 */
package pku.as.invocation;

import java.io.Serializable;

import pku.as.container.invocation.InvocationResponse;
import pku.as.container.invocation.ServiceContext;

/**
 * The outcome of one call; it travels back to remote clients inside a MarshalledObject.
 */
public class InvocationResponseImpl implements InvocationResponse, Serializable {

	private static final long serialVersionUID = -2810925262539713587L;

	private ServiceContext replyContexts;

	private Throwable exception;

	private Object result;

	public ServiceContext getReplyContexts() {
		return replyContexts;
	}

	public void setReplyContexts(ServiceContext context) {
		replyContexts = context;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Returns this so a caller can build and return a response in one expression; setResult does
	 * the same.
	 */
	public InvocationResponse setException(Throwable e) {
		exception = e;
		return this;
	}

	public Object getResult() {
		return result;
	}

	public InvocationResponse setResult(Object result) {
		this.result = result;
		return this;
	}
}
