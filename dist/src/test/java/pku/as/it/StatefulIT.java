package pku.as.it;

import static pku.as.it.PkuasServer.assertContains;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stateful session beans and EJB timers as a user meets them: examples.ear is deployed and the
 * examples' CounterClient (two counters of one client) and TickerClient (timers of a stateless
 * bean) run in client JVMs.
 */
public class StatefulIT {

	private static PkuasServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("stateful");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		server.deployExamples();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void eachCounterKeepsItsOwnStateUntilRemoved() throws Exception {
		assertContains(server.runExample("CounterClient"), "a = 3, b = 10", "a after rollback = 3", "a done = 3",
				"a after done: javax.ejb.NoSuchEJBException", "\nb = 10\n");
	}

	@Test
	public void aSessionAfterARemovedOneStartsFromAFreshInstance() throws Exception {
		server.runExample("CounterClient");
		assertContains(server.runExample("CounterClient"), "a = 3, b = 10");
	}

	@Test
	public void timersFireUntilTheyExpireOrAreCancelled() throws Exception {
		assertContains(server.runExample("TickerClient"), "timers = [tick], once ticked 1", "ticked = true",
				"timers after cancel = [], ticks after cancel = 0");
	}
}
