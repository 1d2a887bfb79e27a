/*
 * Declares a service that exposes a JTA TransactionManager and maps each way between a Transaction
 * and its global Xid.
 */
package pku.as.services.transaction;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

/**
 * This is the transaction service interface.
 */
public interface TransactionServiceInterface {
    TransactionManager getTransactionManager();

    public Xid getXidByTransactionImpl(Transaction tr);

    public Transaction getTransactionByGlobalId(Xid xid);
}
