package pku.as.transaction;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.transaction.xa.Xid;

import pku.as.services.transaction.TxAssociation;
import pku.as.transaction.remote.RemoteTx;

/**
 * Client-side UserTransaction that works in one of two modes, chosen on every call by isInEJB():
 * it drives the local TransactionManager directly, or it forwards each operation to a RemoteTx
 * found through JNDI.
 */
public class UserTransactionNsImpl implements UserTransaction, Serializable {

	private static final long serialVersionUID = 7101764195427713875L;

	private static TransactionManager tm = null;

	private static UserTransactionNsImpl singleton = null;

	private RemoteTx rmTx = null;

	private Hashtable props = new Hashtable();

	private UserTransactionNsImpl(TransactionManager txManager) {
		tm = txManager;
	}

	/**
	 * The first call creates the instance and stores its manager in the static field; later calls
	 * return that instance and ignore their argument.
	 */
	public static UserTransaction getInstance(TransactionManager tm) {
		if (singleton == null)
			singleton = new UserTransactionNsImpl(tm);
		return singleton;
	}

	/**
	 * 判断当前事务是否在EJB（服务器上）
	 * 
	 * @return
	 */
	public boolean isInEJB()
	{
		// Read on each call, so changing the property switches the mode for later calls. Only the
		// exact, case-sensitive value "PKUAS" selects the local manager.
		String asType = System.getProperty("AS.type");
		if(asType != null && asType.compareTo("PKUAS") == 0)
			return true;
		return false;
	}
	
	/**
	 * 返回远程Tx
	 * 
	 * @return
	 */
	public RemoteTx getRemoteTxProxy() {
		// The looked-up proxy is cached. A failed lookup leaves rmTx null, so this returns null
		// and the lookup runs again on the next call.
		if (rmTx == null) {
			InitialContext ctx = null;
			try {				
				ctx = new InitialContext(props);
				rmTx = (RemoteTx) ctx.lookup("java:transaction/JTAUserTransaction");
			} catch (Exception ex) {

			}
		}

		return rmTx;
	}

	/**
	 * Create a new transaction and associate it with the current thread. The
	 * transaction manager creates a transaction with a timeout value as
	 * specified by the setTransactionTimeout method.
	 * 
	 */
	public void begin() throws NotSupportedException, SystemException {
		Xid txId = null;
		if(isInEJB())
		{
			tm.begin();
			txId = TransactionService.TransactionManagerHelper.getXidByTransactionImpl(tm.getTransaction());
		}
		else
		{
			// Any failure here becomes NotSupportedException, including a null proxy when the
			// lookup failed.
			try {
				RemoteTx rmTx = getRemoteTxProxy();
				txId = rmTx.createTransaction();
			} catch (Exception ex) {
				throw new NotSupportedException(ex.getMessage());
			}
		}
		
		// A null id leaves the thread's association unchanged. Each push saves the previous id,
		// null included, before it is replaced, so a later resume restores an outer transaction.
		if (txId != null) {
			TxAssociation.pushUserTransactionID();
			TxAssociation.setUserID(txId);
			TxAssociation.pushCurrentXid();
			TxAssociation.setXid(txId);
		}
	}

	/**
	 * Complete the transaction associated with the current thread. When this
	 * method completes, the thread is no longer associated with a transaction.
	 * 
	 */
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		Xid txId = TxAssociation.getUserID();

		if(isInEJB()){
			Transaction transaction = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			if (transaction != null)
				transaction.commit();

		} else {
			try {
				RemoteTx rmTx = this.getRemoteTxProxy();
				rmTx.commitTx(txId);
			} catch (RemoteException e) {
				if (e.getCause() instanceof RollbackException)
					throw (RollbackException) e.getCause();
				if (e.getCause() instanceof HeuristicMixedException)
					throw (HeuristicMixedException) e.getCause();
				if (e.getCause() instanceof HeuristicRollbackException)
					throw (HeuristicRollbackException) e.getCause();
				throw new SystemException(e.getMessage());
			}
		}
		// Skipped when commit throws, so the thread then stays associated with the transaction.
		// The ids are cleared first, then the ones begin saved, null when no transaction was
		// outside, are restored.
		TxAssociation.setUserID(null);
		TxAssociation.nullifyTx();
		TxAssociation.resumeUserTransactionID();
		TxAssociation.resumeCurrentGlobalID();
		TxAssociation.getUserID();
		System.out.println("");
	}

	/**
	 * Obtain the status of the transaction associated with the current thread.
	 * The getStatus method returns a status value; constants defined in the
	 * Status interface. If no transaction context is associated with the
	 * current thread getStatus returns a status value of NoTransaction.
	 * 
	 */
	public int getStatus() throws SystemException {
		Xid txId = TxAssociation.getUserID();
		if(isInEJB()){
			Transaction transaction = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			if (transaction != null)
				return transaction.getStatus();
			else
				return Status.STATUS_NO_TRANSACTION; 
		} else {
			// Remote errors are swallowed and reported as STATUS_NO_TRANSACTION.
			int status = Status.STATUS_NO_TRANSACTION;
			try{
				RemoteTx rmTx = this.getRemoteTxProxy();
				status = rmTx.getTxStatus(txId);
			} catch (RemoteException e) {
			}
			return status; 
		}
	}

	/**
	 * Roll back the transaction associated with the current thread. When this
	 * method completes, the thread is no longer associated with a transaction.
	 * 
	 */
	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		Xid txId = TxAssociation.getUserID();
		if(isInEJB()){
			Transaction transaction = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			if (transaction != null)
				transaction.rollback();
		} else {
			// Remote failures are ignored, so the association below is still restored.
			try{
				RemoteTx rmTx = this.getRemoteTxProxy();
				rmTx.rollbackTx(txId);
			}catch(RemoteException e){			
			}
		}
		TxAssociation.setUserID(null);
		TxAssociation.nullifyTx();
		TxAssociation.resumeUserTransactionID();
		TxAssociation.resumeCurrentGlobalID();		
	}

	/**
	 * Modify the transaction associated with the current thread such that the
	 * only possible outcome of the transaction is to roll back the transaction.
	 * 
	 */
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		Xid txId = TxAssociation.getUserID();
		if(isInEJB()){
			Transaction transaction = TransactionService.TransactionManagerHelper
					.getTransactionByGlobalId(txId);
			if (transaction != null)
				transaction.setRollbackOnly();
		} else{
			try{
				RemoteTx rmTx = this.getRemoteTxProxy();
				rmTx.setTxRollbackOnly(txId);
			} catch (RemoteException e) {
				throw new SystemException(e.getMessage());
			}
		}
	}

	/**
	 * Modify the value of the timeout value that is associated with
	 * transactions started by the current thread with the begin method. If an
	 * application has not called this method, the transaction service uses some
	 * default value for the transaction timeout.
	 * 
	 */
	public void setTransactionTimeout(int seconds) throws SystemException {
		// Sets the timeout on the manager itself, not on the calling thread alone.
		if(isInEJB())
			tm.setTransactionTimeout(seconds);
		else{
			try{
				RemoteTx rmTx = this.getRemoteTxProxy();
				rmTx.setTxTransactionTimeout(seconds);
			}catch(RemoteException e){
			}
		}

	}

	/**
	 * 获取Reference
	 * 
	 * @return Reference
	 */
	public Reference getReference() throws NamingException {
		// There is no factory class, so only the class name and this address describe the object.
		Reference reference = new Reference(this.getClass().getName(), null);
		reference.add(new StringRefAddr("UserTransactionNs",
				"UserTransactionNsImpl"));
		return reference;
	}

}
