package pku.as.examples.client;

import javax.naming.Context;

import pku.as.examples.counter.Counter;

/**
 * Calls the stateful counter from a client JVM, logged in to the application's
 * realm as guest. Arguments: naming host and port (default localhost 2001). Class path: the
 * server's lib/ jars and this jar.
 */
public class CounterClient {

	public static void main(String[] args) throws Exception {
		Context ctx = Examples.connect(args);
		Object token = Examples.login("guest");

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

		Examples.logout("guest", token);
	}
}
