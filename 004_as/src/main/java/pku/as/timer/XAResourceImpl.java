package pku.as.timer;

import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import pku.as.interceptor.tx.TxFactory;

/**
 * Enlists a timer in the transaction it was created or called in, so that the timer learns how
 * the transaction ended: its EverTxState becomes TX_COMMIT or TX_ROLLBACK.
 */
public class XAResourceImpl implements XAResource {

	/**
	 * The Xid of the transaction the timer is enlisted in.
	 */
	public Xid xid;

	private TimerImpl timer;

	public XAResourceImpl(TimerImpl timer, Transaction tx) {
		this.timer = timer;
		this.xid = TxFactory.getXidByTransactionImpl(tx);
	}

	public void start(Xid xid, int flags) throws XAException {
	}

	public void end(Xid xid, int flags) throws XAException {
	}

	public int prepare(Xid xid) throws XAException {
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		timer.EverTxState = TimerImpl.TX_COMMIT;
	}

	public void rollback(Xid xid) throws XAException {
		timer.EverTxState = TimerImpl.TX_ROLLBACK;
	}

	public void forget(Xid xid) throws XAException {
	}

	public Xid[] recover(int flag) throws XAException {
		return new Xid[0];
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		return xares == this;
	}

	public int getTransactionTimeout() throws XAException {
		return 0;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		return false;
	}
}
