package pku.as.transaction.remote;

import java.rmi.RemoteException;
import java.util.Date;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.transaction.TransactionService;

/**
 * Server-side RemoteTx that resolves each client Xid back to a Transaction through
 * TransactionService.
 */
public class RemoteTxImpl implements RemoteTx {
	private Object m_oid;

	private static int seed = 0;

	private static Log m_logger = LogFactory.getLog(RemoteTxImpl.class);

	private TransactionManager tm;

	/**
	 * Create a new instance of RemoteTxImpl
	 */
	public RemoteTxImpl(TransactionManager tm) {
		this.m_oid = genObjectId();
		this.tm = tm;
	}

	/**
	 * Always a new instance, each with its own object id.
	 */
	public static RemoteTxImpl getInstance(TransactionManager tm) {
		return new RemoteTxImpl(tm);
	}

	private Object genObjectId() {
		int dateHash = new Date().hashCode();
		// The first instance gets "0_" followed by the Date hash, and the next one "1_" and so on.
		return String.valueOf(seed++) + "_" + String.valueOf(dateHash);
	}

	/**
	 * Get the primary key of the object.
	 * 
	 * @return oid the specified object id
	 */
	public Object getObjectId() {
		return m_oid;
	}

	public Xid createTransaction() throws RemoteException {
		Xid txId = null;
		try {
			// Begins on this server thread and suspends it there, so the thread is free for the
			// next call; the client reaches the transaction by its id. A failure goes to the client.
			tm.begin();
			Transaction curr = tm.getTransaction();
			txId = TransactionService.TransactionManagerHelper.getXidByTransactionImpl(curr);
			tm.suspend();
		} catch (NotSupportedException ex) {
			m_logger.error("RemoteTxImplaaa: " + ex.getMessage());
			throw new RemoteException("RemoteTxImpl begin error!", ex);
		} catch (SystemException e) {
			m_logger.error("RemoteTxImplbbb: " + e.getMessage());
			throw new RemoteException("RemoteTxImpl begin error!", e);
		}
		return txId;

	}

	public void commitTx(Xid txId) throws RemoteException {

		// An unknown id also fails here and is wrapped, with the original exception as its cause.
		try {
			Transaction impl = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			impl.commit();
		} catch (Exception e) {
			m_logger.error("RemoteTxImpl commit error!");
			throw new RemoteException("RemoteTxImpl commit error!", e);
		}

	}

	public void rollbackTx(Xid txId) throws RemoteException {
		// Errors, including an unknown id, are logged only, so the caller sees success.
		try {
			Transaction impl = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			impl.rollback();
		} catch (Exception e) {
			m_logger.error("RemoteTxImpl rollback error!");
		}
	}

	public int getTxStatus(Xid txId) throws RemoteException {
		// An unknown id yields STATUS_NO_TRANSACTION and is logged only at debug level.
		int status = Status.STATUS_NO_TRANSACTION;
		try{
			Transaction impl = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			status = impl.getStatus();
		} catch (Exception e) {
			m_logger.debug("RemoteTxImpl getStatus error: txId " + txId + " not exist!");
		}
		return status;
	}

	public void setTxRollbackOnly(Xid txId) throws RemoteException {
		try{
			Transaction impl = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			impl.setRollbackOnly();
		} catch (Exception e) {
			m_logger.error("RemoteTxImpl setRollbackOnly error");
			throw new RemoteException("RemoteTxImpl setRollbackOnly error!", e);
		}
	}

	public void setTxTransactionTimeout(int seconds) throws RemoteException {
		try{
			tm.setTransactionTimeout(seconds);
		} catch (Exception e) {
			m_logger.error("RemoteTxImpl setTransactionTimeout error");
		}

	}
	
	public void removeInstance() throws RemoteException{
		
	}

}
