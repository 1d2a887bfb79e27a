/*
 * Checks that a request still reaches the correct overload after serialization: the Method is
 * dropped on the way, and the server selects the method from the request alone.
 */
package pku.as.invocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.rmi.MarshalledObject;

import org.junit.Test;

import pku.as.container.invocation.InvocationResponse;
import pku.as.remoting.ServiceProvider;
import pku.as.remoting.jrmp.JRMPServerInvoker;

public class MarshalledInvocationRequestTest {

	public interface Echo {
		String echo(String s);

		String echo(String s, int times);
	}

	public static class EchoImpl implements Echo {
		public String echo(String s) {
			return s;
		}

		public String echo(String s, int times) {
			return s.repeat(times);
		}
	}

	/**
	 * The request travels without its Method; the server finds the overload again by its hash.
	 */
	@Test
	public void methodHashRoundTrip() throws Exception {
		System.setProperty("java.rmi.server.codebase", "file:/");
		JRMPServerInvoker server = new JRMPServerInvoker();
		server.registerServant(new ServiceProvider("echo", new EchoImpl(), new Class[] { Echo.class }));
		InvocationRequestImpl req = new InvocationRequestImpl();
		req.setServantName("echo");
		// This picks the two-argument overload, so the request must carry enough to tell it apart
		// from echo(String).
		req.setMethod(Echo.class.getMethod("echo", String.class, int.class));
		req.setArguments(new Object[] { "ab", 2 });

		// Writing the request into a MarshalledObject and reading it back serializes and
		// deserializes it, which clears the transient Method.
		MarshalledInvocationRequest sent = (MarshalledInvocationRequest) new MarshalledObject(
				new MarshalledInvocationRequest(req)).get();
		assertNull(sent.getMethod());
		assertEquals("echo", sent.getMethodName());
		InvocationResponse response = (InvocationResponse) ((MarshalledObject) server.invoke(sent)).get();
		assertNull(response.getException());
		// The result "ab" repeated 2 times gives "abab", which proves echo(String, int) ran;
		// echo(String) would have returned "ab".
		assertEquals("abab", response.getResult());
	}
}
