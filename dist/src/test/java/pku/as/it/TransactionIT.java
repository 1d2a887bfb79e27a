/*
 * Builds a TxProbe bundle into the test server before it starts and waits for the probe's "TxProbe
 * done" line. The first test checks the transaction statuses the probe printed to the console. The
 * second runs TxClient in its own JVM against the naming URL and checks its output. Expected lines
 * are built from javax.transaction.Status constants, so they hold those constants' numeric values.
 */
package pku.as.it;

import static pku.as.it.PkuasServer.assertContains;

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
		// addProbe must come before start(): it adds the bundle to the copy's config.properties.
		// The metadata binds a required service through bind and calls run on validate.
		server.addProbe(TxProbe.class, "<component className=\"pku.as.it.TxProbe\">"
				+ "<requires><callback type=\"bind\" method=\"bind\"/></requires>"
				+ "<callback transition=\"validate\" method=\"run\"/></component>"
				+ "<instance component=\"pku.as.it.TxProbe\"/>");
		server.start();
		// Waiting for the probe's last line means the output checks below see every line it
		// printed.
		server.waitFor("TxProbe done", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void userTransactionInTheServer() throws Exception {
		assertContains(server.output(), "TxProbe comp=" + UserTransactionNsImpl.class.getName(),
				"TxProbe begin=" + Status.STATUS_ACTIVE, "TxProbe commit=" + Status.STATUS_NO_TRANSACTION,
				"TxProbe xidAfterCommit=null", "TxProbe rollback=" + Status.STATUS_NO_TRANSACTION,
				"TxProbe tmRollbackOnly=" + Status.STATUS_MARKED_ROLLBACK,
				"TxProbe tmRollback=" + Status.STATUS_NO_TRANSACTION,
				"TxProbe timedOut=" + Status.STATUS_MARKED_ROLLBACK, "TxProbe timedOutCommit=RollbackException");
	}

	@Test
	public void remoteUserTransactionFromAClient() throws Exception {
		assertContains(server.runClient(TxClient.class.getName(), server.providerUrl()),
				"TxClient begin=" + Status.STATUS_ACTIVE, "TxClient commit=" + Status.STATUS_NO_TRANSACTION,
				"TxClient rollback=" + Status.STATUS_NO_TRANSACTION, "TxClient noTxCommit=SystemException",
				"TxClient noTxRollbackOnly=SystemException",
				"TxClient rollbackOnly=" + Status.STATUS_MARKED_ROLLBACK,
				"TxClient rollbackOnlyCommit=RollbackException");
	}
}
