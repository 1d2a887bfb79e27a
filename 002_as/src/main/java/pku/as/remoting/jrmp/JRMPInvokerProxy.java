package pku.as.remoting.jrmp;

import java.io.Serializable;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.remoting.Invoker;
import pku.as.invocation.InvocationRequestImpl;
import pku.as.invocation.MarshalledInvocationRequest;
import pku.as.remoting.RemoteInvoker;
import pku.as.utility.GUID;

/**
 * The client-side of the JRMP invoker: it travels with the client proxies and sends each request,
 * marshalled, to the server's RMI stub.
 */
public class JRMPInvokerProxy implements Invoker, Serializable {

	private static final long serialVersionUID = -1270343281478405474L;

	// Guid of the server invoker.
	protected GUID guid;

	// The stub of the server invoker.
	protected RemoteInvoker server;

	public JRMPInvokerProxy(JRMPServerInvoker invoker) {
		guid = invoker.guid;
		server = (RemoteInvoker) invoker.getStub();
	}

	public GUID getGUID() {
		return guid;
	}

	/**
	 * Returns what the server returns: the response in a MarshalledObject.
	 */
	public Object invoke(InvocationRequest request) throws Exception {
		return server.invoke(new MarshalledInvocationRequest((InvocationRequestImpl) request));
	}
}
