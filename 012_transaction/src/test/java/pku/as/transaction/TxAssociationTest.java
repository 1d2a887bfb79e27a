/*
 * Tests the per-thread id stacks of TxAssociation. setUserID and setXid set the current ids, push
 * saves them, and resume restores the last saved pair. A thread that pushed nothing sees null ids.
 */
package pku.as.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.transaction.xa.Xid;

import org.junit.Test;
import org.objectweb.jotm.XidImpl;

import pku.as.services.transaction.TxAssociation;

public class TxAssociationTest {

	/**
	 * Nested begins on one thread stack the outer ids, which commit/rollback restore; another thread
	 * sees none of them.
	 */
	@Test
	public void stacksArePerThread() throws Exception {
		Xid outer = new XidImpl("outer", 1);
		Xid inner = new XidImpl("inner", 2);
		TxAssociation.setUserID(outer);
		TxAssociation.setXid(outer);
		// Saves outer on this thread's stacks before inner becomes current.
		TxAssociation.pushUserTransactionID();
		TxAssociation.pushCurrentXid();
		TxAssociation.setUserID(inner);
		TxAssociation.setXid(inner);

		final Xid[] seen = new Xid[2];
		Thread other = new Thread() {
			public void run() {
				// Resuming on a thread whose stacks are empty does not throw and leaves both ids
				// null.
				TxAssociation.resumeUserTransactionID();
				TxAssociation.resumeCurrentGlobalID();
				seen[0] = TxAssociation.getUserID();
				seen[1] = TxAssociation.getXid();
			}
		};
		other.start();
		other.join();
		assertNull(seen[0]);
		assertNull(seen[1]);

		// The other thread's resume did not touch this thread: inner is still current.
		assertEquals(inner, TxAssociation.getXid());
		TxAssociation.resumeUserTransactionID();
		TxAssociation.resumeCurrentGlobalID();
		assertEquals(outer, TxAssociation.getUserID());
		assertEquals(outer, TxAssociation.getXid());
	}

	/**
	 * A nested frame with no ids saves and restores its nulls, leaving the outer frame's saved ids
	 * to the outer frame.
	 */
	@Test
	public void nestedFrameWithoutIdsLeavesTheOuterIds() throws Exception {
		Xid outer = new XidImpl("outer", 3);
		TxAssociation.setUserID(outer);
		TxAssociation.setXid(outer);
		TxAssociation.pushUserTransactionID();
		TxAssociation.pushCurrentXid();
		// The cleared ids are what the inner frame saves at the next push.
		TxAssociation.setUserID(null);
		TxAssociation.setXid(null);

		TxAssociation.pushUserTransactionID();
		TxAssociation.pushCurrentXid();
		TxAssociation.setUserID(new XidImpl("inner", 4));
		TxAssociation.setXid(new XidImpl("inner", 4));
		TxAssociation.resumeUserTransactionID();
		TxAssociation.resumeCurrentGlobalID();
		// The inner resume restores the nulls saved at the inner push, not outer.
		assertNull(TxAssociation.getUserID());
		assertNull(TxAssociation.getXid());

		TxAssociation.resumeUserTransactionID();
		TxAssociation.resumeCurrentGlobalID();
		// The second resume reaches the outer frame's saved ids.
		assertEquals(outer, TxAssociation.getUserID());
		assertEquals(outer, TxAssociation.getXid());
	}
}
