package pku.as.examples.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import pku.as.examples.counter.Counter;
import pku.as.security.login.LoginClient;

/**
 * Calls the stateful counter from a client JVM, logged in to the application's
 * realm as guest. Arguments: naming host and port (default localhost 2001). Class path: the
 * server's lib/ jars and this jar.
 */
public class CounterClient {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2001;
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		env.put(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
		Context ctx = new InitialContext(env);
		LoginClient.init(host, port);
		Object token = LoginClient.login("examples", "guest", "admin".toCharArray());

		// Each lookup is a counter of its own.
		Counter a = (Counter) ctx.lookup("examples/Counter");
		Counter b = (Counter) ctx.lookup("examples/Counter");
		a.add(1);
		a.add(2);
		b.add(10);
		System.out.println("a = " + a.get() + ", b = " + b.get());
		a.addAndRollBack(100);
		System.out.println("a after rollback = " + a.get());
		System.out.println("a done = " + a.done());
		try {
			a.get();
		} catch (Exception e) {
			System.out.println("a after done: " + e.getClass().getName());
		}
		System.out.println("b = " + b.get());

		LoginClient.logout("examples", "guest", token);
	}
}
