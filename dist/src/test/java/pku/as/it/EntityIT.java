package pku.as.it;

import static pku.as.it.PkuasServer.assertContains;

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
		server.deployExamples();
		out = server.runExample("AccountClient");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void createFindChangeAndRemoveFromAClient() throws Exception {
		assertContains(out, "findByPrimaryKey(a1): key a1, owner alice, identical true",
				"findByPrimaryKey(a2): balance 50", "a1 after deposit: 125",
				"a2 after remove: javax.ejb.ObjectNotFoundException");
	}

	/**
	 * The instance is loaded in the caller's transaction and stored when it commits: a rolled back
	 * change is not in the table, and the next call loads the entity again.
	 */
	@Test
	public void loadAndStoreRunInTheCallersTransaction() throws Exception {
		assertContains(out, "a1 in transaction: 1125", "a1 after rollback: 125", "a1 after commit: 130");
	}

	@Test
	public void finderReturnsSeveralKeys() throws Exception {
		assertContains(out, "findByOwner(alice): 2 accounts");
	}

	@Test
	public void createOfADuplicateKeyIsRefused() throws Exception {
		assertContains(out, "create a1 again refused: javax.ejb.DuplicateKeyException");
	}
}
