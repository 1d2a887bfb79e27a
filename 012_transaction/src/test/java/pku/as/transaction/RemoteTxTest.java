package pku.as.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.jotm.Current;

import pku.as.transaction.remote.RemoteTx;
import pku.as.transaction.remote.RemoteTxImpl;

/**
 * RemoteTxImpl over JOTM, with the transaction manager settings that the service's addProperties
 * applies by default.
 */
public class RemoteTxTest {

	private static RemoteTx tx;

	@BeforeClass
	public static void setUp() {
		System.setProperty("pkuas.txmanager.class", "org.objectweb.jotm.Current");
		System.setProperty("pkuas.tx.class", "org.objectweb.jotm.TransactionImpl");
		System.setProperty("pkuas.xid2tx.method.param", "org.objectweb.jotm.Xid");
		System.setProperty("pkuas.xid2tx.method", "getTxByXid");
		System.setProperty("pkuas.tx2xid.method", "getXid");
		TransactionService.TransactionManagerHelper.tm = TransactionManagerProxy.getInstance(new Current());
		tx = RemoteTxImpl.getInstance(TransactionService.TransactionManagerHelper.tm);
	}

	@Test
	public void commitAfterSetRollbackOnlyRollsBack() throws Exception {
		Xid xid = tx.createTransaction();
		tx.setTxRollbackOnly(xid);
		assertEquals(Status.STATUS_MARKED_ROLLBACK, tx.getTxStatus(xid));
		try {
			tx.commitTx(xid);
			fail("commit of a rollback-only transaction");
		} catch (RemoteException e) {
			assertTrue(e.getCause() instanceof RollbackException);
		}
		assertEquals(Status.STATUS_NO_TRANSACTION, tx.getTxStatus(xid));
	}

	/**
	 * A begin leaves the serving thread free, so the next begin on it starts a transaction of its
	 * own; a begin that fails is reported.
	 */
	@Test
	public void beginsOnOneThread() throws Exception {
		Xid first = tx.createTransaction();
		Xid second = tx.createTransaction();
		assertEquals(Status.STATUS_ACTIVE, tx.getTxStatus(first));
		assertEquals(Status.STATUS_ACTIVE, tx.getTxStatus(second));
		tx.rollbackTx(first);
		tx.rollbackTx(second);

		TransactionManager tm = TransactionService.TransactionManagerHelper.tm;
		tm.begin();
		try {
			tx.createTransaction();
			fail("begin inside the thread's transaction");
		} catch (RemoteException e) {
			assertTrue(e.getCause() instanceof NotSupportedException);
		} finally {
			tm.rollback();
		}
	}

	/**
	 * The proxy of a transaction is kept while it runs and dropped once it completes.
	 */
	@Test
	public void completedTransactionProxyIsNotKept() throws Exception {
		TransactionManager tm = TransactionService.TransactionManagerHelper.tm;
		tm.begin();
		TransactionProxy proxy = (TransactionProxy) tm.getTransaction();
		tm.suspend();
		proxy.commit();
		assertNotSame(proxy, TransactionProxy.getInstantce(proxy.getOrigin()));
	}

	/**
	 * Once a transaction has ended its Xid is unknown: rollback and status pass quietly, commit
	 * fails.
	 */
	@Test
	public void unknownTransaction() throws Exception {
		Xid xid = tx.createTransaction();
		tx.rollbackTx(xid);
		tx.rollbackTx(xid);
		assertEquals(Status.STATUS_NO_TRANSACTION, tx.getTxStatus(xid));
		try {
			tx.commitTx(xid);
			fail("commit of an unknown transaction");
		} catch (RemoteException e) {
			// expected
		}
	}
}
