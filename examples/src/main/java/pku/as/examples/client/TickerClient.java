package pku.as.examples.client;

import javax.naming.Context;

import pku.as.examples.counter.Ticker;

/**
 * Starts, lists and cancels timers of the timer bean from a client JVM, logged in to the
 * application's realm as guest. Arguments: naming host and port (default localhost 2001). Class path: the
 * server's lib/ jars and this jar.
 */
public class TickerClient {

	public static void main(String[] args) throws Exception {
		Context ctx = Examples.connect(args);
		Object token = Examples.login("guest");

		Ticker ticker = (Ticker) ctx.lookup("examples/Ticker");
		ticker.start("once", 200, 0);
		ticker.start("tick", 200, 200);
		Thread.sleep(1000);
		System.out.println("timers = " + ticker.timers() + ", once ticked " + ticker.ticks("once"));
		ticker.cancel("tick");
		Thread.sleep(200); // a timeout that was running when cancel came ends
		int ticks = ticker.ticks("tick");
		System.out.println("ticked = " + (ticks > 0));
		Thread.sleep(600);
		System.out.println("timers after cancel = " + ticker.timers() + ", ticks after cancel = "
				+ (ticker.ticks("tick") - ticks));
		Examples.logout("guest", token);
	}
}
