package pku.as.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.transaction.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.transaction.UserTransactionNsImpl;

/**
 * The transaction service of the started server: used by code in the server (the TxProbe bundle,
 * added to the test copy of conf) and, through RemoteTx, by a client JVM (TxClient).
 */
public class TransactionIT {

	private static PkuasServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("transaction");
		server.addProbe(TxProbe.class, "<component className=\"pku.as.it.TxProbe\">"
				+ "<requires><callback type=\"bind\" method=\"bind\"/></requires>"
				+ "<callback transition=\"validate\" method=\"run\"/></component>"
				+ "<instance component=\"pku.as.it.TxProbe\"/>");
		server.start();
		server.waitFor("TxProbe done", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void userTransactionInTheServer() throws Exception {
		String out = server.output();
		assertTrue(out, out.contains("TxProbe comp=" + UserTransactionNsImpl.class.getName()));
		assertTrue(out, out.contains("TxProbe begin=" + Status.STATUS_ACTIVE));
		assertTrue(out, out.contains("TxProbe commit=" + Status.STATUS_NO_TRANSACTION));
		assertTrue(out, out.contains("TxProbe xidAfterCommit=null"));
		assertTrue(out, out.contains("TxProbe rollback=" + Status.STATUS_NO_TRANSACTION));
		assertTrue(out, out.contains("TxProbe tmRollbackOnly=" + Status.STATUS_MARKED_ROLLBACK));
		assertTrue(out, out.contains("TxProbe tmRollback=" + Status.STATUS_NO_TRANSACTION));
		assertTrue(out, out.contains("TxProbe timedOut=" + Status.STATUS_MARKED_ROLLBACK));
		assertTrue(out, out.contains("TxProbe timedOutCommit=RollbackException"));
	}

	@Test
	public void remoteUserTransactionFromAClient() throws Exception {
		String cp = new File(PkuasServer.ROOT, "dist/target/pkuas/lib/*") + File.pathSeparator
				+ new File(TxClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File log = new File(server.home, "client.out");
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp, TxClient.class.getName(),
				server.providerUrl()).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue("client still running", client.waitFor(60, TimeUnit.SECONDS));
		String out = PkuasServer.read(log);
		assertTrue(out, out.contains("TxClient begin=" + Status.STATUS_ACTIVE));
		assertTrue(out, out.contains("TxClient commit=" + Status.STATUS_NO_TRANSACTION));
		assertTrue(out, out.contains("TxClient rollback=" + Status.STATUS_NO_TRANSACTION));
		assertTrue(out, out.contains("TxClient rollbackOnly=" + Status.STATUS_MARKED_ROLLBACK));
		assertTrue(out, out.contains("TxClient rollbackOnlyCommit=RollbackException"));
	}
}
