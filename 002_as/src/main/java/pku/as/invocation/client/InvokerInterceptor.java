package pku.as.invocation.client;

import java.rmi.MarshalledObject;

import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;

/**
 * Ends every client interceptor chain: a local call goes straight to the upper servant, any other
 * call to the request's invoker; a response that comes back marshalled is unpacked.
 */
public class InvokerInterceptor extends Interceptor {

	private static final long serialVersionUID = 2217183479315446201L;

	public String getName() {
		return "Invoker Client Interceptor";
	}

	public Object intercept(InvocationRequest req) throws Exception {
		Object result;
		if (req.getUpper() != null)
			result = req.getUpper().invoke(req);
		else
			result = req.getInvoker().invoke(req);
		if (result instanceof MarshalledObject)
			result = ((MarshalledObject) result).get();
		return result;
	}
}
