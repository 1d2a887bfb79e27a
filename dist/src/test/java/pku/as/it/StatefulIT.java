package pku.as.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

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
		File apps = new File(server.home, "applications");
		apps.mkdirs();
		File tmp = new File(server.home, "examples.ear.tmp");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(apps, "examples.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("### The app [examples.ear] deployed ###", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void eachCounterKeepsItsOwnStateUntilRemoved() throws Exception {
		String out = client("CounterClient");
		assertTrue(out, out.contains("a = 3, b = 10"));
		assertTrue(out, out.contains("a after rollback = 3"));
		assertTrue(out, out.contains("a done = 3"));
		assertTrue(out, out.contains("a after done: javax.ejb.NoSuchEJBException"));
		assertTrue(out, out.contains("b = 10"));
	}

	@Test
	public void timersFireUntilTheyExpireOrAreCancelled() throws Exception {
		String out = client("TickerClient");
		assertTrue(out, out.contains("timers = [tick], once ticked 1"));
		assertTrue(out, out.contains("ticked = true"));
		assertTrue(out, out.contains("timers after cancel = [], ticks after cancel = 0"));
	}

	private static String client(String name) throws Exception {
		String cp = new File(PkuasServer.ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(PkuasServer.ROOT, "examples/target/classes");
		File log = new File(server.home, name + ".out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp,
				"pku.as.examples.client." + name, "localhost", String.valueOf(server.port(2001)))
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("client still running", client.waitFor(60, TimeUnit.SECONDS));
		return PkuasServer.read(log);
	}
}
