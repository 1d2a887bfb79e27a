package pku.as.transaction.remote;

import java.rmi.RemoteException;

import javax.transaction.xa.Xid;

/**
 * The transaction operations that clients in other JVMs call through the transaction service,
 * each transaction named by the Xid that createTransaction returned.
 */
public interface RemoteTx {

	public Xid createTransaction() throws RemoteException;

	public void commitTx(Xid txId) throws RemoteException;

	public void rollbackTx(Xid txId) throws RemoteException;

	public int getTxStatus(Xid txId) throws RemoteException;

	public void setTxRollbackOnly(Xid txId) throws RemoteException;

	public void setTxTransactionTimeout(int seconds) throws RemoteException;
}
