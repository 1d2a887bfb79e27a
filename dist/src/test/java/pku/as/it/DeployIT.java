package pku.as.it;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Application deployment as a user does it: examples.ear (examples/target) dropped into the
 * applications folder is deployed and its beans are called from a client JVM (the examples'
 * CalculatorClient); the ApplicationManager MBean's operations (DeployProbe, in the server); the
 * archive removed undeploys the application. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployIT {

	private static PkuasServer server;

	private static File apps;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("deploy");
		server.addProbe(DeployProbe.class, "<component className=\"pku.as.it.DeployProbe\">"
				+ "<callback transition=\"validate\" method=\"run\"/></component>"
				+ "<instance component=\"pku.as.it.DeployProbe\"/>");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		apps = new File(server.home, "applications");
		apps.mkdirs();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void a_droppedArchiveIsDeployedAndItsBeansCalledFromAClient() throws Exception {
		File tmp = new File(server.home, "examples.ear.tmp");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(apps, "examples.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("### The app [examples.ear] deployed ###", 60);
		String names = names();
		assertTrue(names, names.contains("Calculator@Remote") && names.contains("Greeter"));

		String cp = new File(PkuasServer.ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(PkuasServer.ROOT, "examples/target/classes");
		File log = new File(server.home, "client.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp,
				"pku.as.examples.client.CalculatorClient", "localhost", String.valueOf(server.port(2001)))
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("client still running", client.waitFor(60, TimeUnit.SECONDS));
		String out = PkuasServer.read(log);
		assertTrue(out, out.contains("add(2, 3) = 5"));
		assertTrue(out, out.contains("greet = Hello, calculator"));
		assertTrue(out, out.contains("Greeter.greet = Hello, client"));
		assertTrue(out, out.contains("audit as guest refused"));
		assertTrue(out, out.contains("audit as admin = audited"));
		assertTrue(out, out.contains("recordAndFail failed"));
		assertTrue(out, out.contains("rows before 0, after 0"));
	}

	@Test
	public void b_managerOperations() throws Exception {
		new File(apps, "probe.go").createNewFile();
		server.waitFor("DeployProbe done", 60);
		String out = server.output();
		assertTrue(out, out.contains("DeployProbe stopApp=unbound"));
		assertTrue(out, out.contains("DeployProbe startApp=bound"));
		assertTrue(out, out.contains("DeployProbe redeployApp=bound"));
		assertTrue(out, out.contains("DeployProbe undeployApp=unbound"));
		assertTrue(out, out.contains("DeployProbe backedUp=true"));
		assertTrue(out, out.contains("DeployProbe deployApp=bound"));
	}

	@Test
	public void c_removedArchiveIsUndeployed() throws Exception {
		new File(apps, "examples.ear").delete();
		long end = System.currentTimeMillis() + 30000;
		while (names().contains("Calculator@Remote")) {
			if (System.currentTimeMillis() > end)
				fail("still bound");
			Thread.sleep(200);
		}
		server.waitFor("Undelpoy examples.ear", 5);
	}

	/**
	 * The names bound under examples/ (the test JVM has no classes of the beans to look them up).
	 */
	private static String names() throws Exception {
		StringBuilder sb = new StringBuilder();
		try {
			NamingEnumeration<NameClassPair> e = server.context().list("examples");
			while (e.hasMore())
				sb.append(e.next().getName()).append(' ');
		} catch (NamingException e) {
			// no examples/ context
		}
		return sb.toString();
	}
}
