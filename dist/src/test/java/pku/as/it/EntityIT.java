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
 * The example BMP entity bean (examples.ear, module account.jar) used from a client JVM (the
 * examples' AccountClient): home create and finders, business calls on an entity, remove.
 */
public class EntityIT {

	private static PkuasServer server;

	private static String out;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("entity");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		File apps = new File(server.home, "applications");
		apps.mkdirs();
		File tmp = new File(server.home, "examples.ear.tmp");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(apps, "examples.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("### The app [examples.ear] deployed ###", 60);

		String cp = new File(PkuasServer.ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(PkuasServer.ROOT, "examples/target/classes");
		File log = new File(server.home, "client.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp,
				"pku.as.examples.client.AccountClient", "localhost", String.valueOf(server.port(2001)))
				.redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("client still running", client.waitFor(60, TimeUnit.SECONDS));
		out = PkuasServer.read(log);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void createFindChangeAndRemoveFromAClient() throws Exception {
		assertTrue(out, out.contains("findByPrimaryKey(a1): key a1, owner alice, identical true"));
		assertTrue(out, out.contains("findByPrimaryKey(a2): balance 50"));
		assertTrue(out, out.contains("a1 after deposit: 125"));
		assertTrue(out, out.contains("a2 after remove: javax.ejb.ObjectNotFoundException"));
	}

	/**
	 * The instance is loaded in the caller's transaction and stored when it commits: a rolled back
	 * change is not in the table, and the next call loads the entity again.
	 */
	@Test
	public void loadAndStoreRunInTheCallersTransaction() throws Exception {
		assertTrue(out, out.contains("a1 in transaction: 1125"));
		assertTrue(out, out.contains("a1 after rollback: 125"));
		assertTrue(out, out.contains("a1 after commit: 130"));
	}

	@Test
	public void finderReturnsSeveralKeys() throws Exception {
		assertTrue(out, out.contains("findByOwner(alice): 2 accounts"));
	}

	@Test
	public void createOfADuplicateKeyIsRefused() throws Exception {
		assertTrue(out, out.contains("create a1 again refused: javax.ejb.DuplicateKeyException"));
	}
}
