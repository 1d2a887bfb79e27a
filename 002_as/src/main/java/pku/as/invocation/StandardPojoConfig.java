package pku.as.invocation;

import java.util.ArrayList;
import java.util.List;

import pku.as.invocation.client.InvokerInterceptor;

/**
 * Chains of the plain objects that services expose remotely (type "service-common"): the client
 * chain only dispatches the call, and ServiceProvider calls its target without a server chain.
 */
public class StandardPojoConfig implements ConfigFactory {

	private String type;

	public StandardPojoConfig(String type) {
		this.type = type;
	}

	public List getClientInterceptorChain() {
		List<String> chain = new ArrayList<String>();
		chain.add(InvokerInterceptor.class.getName());
		return chain;
	}

	public List getServerInterceptorChain() {
		return new ArrayList<String>();
	}

	public String toString() {
		return "StandardPojoConfig:" + type;
	}
}
