package pku.as.ejb.message;

/**
 * One call of a message-driven bean: the bean method's name (onMessage, a timeout method, ...) and
 * its one argument.
 */
public class InvocationRequest {

	private String method;

	private Object param;

	public InvocationRequest(String method, Object param) {
		this.method = method;
		this.param = param;
	}

	public String getTargetMethodName() {
		return method;
	}

	public Object getTargetMethodParameter() {
		return param;
	}
}
