package pku.as.interceptor.tx;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import pku.as.services.transaction.TransactionServiceInterface;

/**
 * TxFactory is the single point to access JTA transactions. Various Interceptors should use calls in TxFactory to obtain
 * a transaction manager to get the current transaction or change its status
 */
public class TxFactory {
    /**
     * Static and shared by all interceptors. Every method below dereferences it, so
     * setTransactionService must run before any of them.
     */
    private static TransactionServiceInterface ts = null;

    /**
     * Replaces the service for all callers at once; interceptors that already called init keep the
     * manager they fetched.
     */
    public static void setTransactionService(TransactionServiceInterface service) {
        ts = service;
    }

    public static TransactionManager getTransactionManager() {
        return ts.getTransactionManager();
    }

    public static Xid getXidByTransactionImpl(Transaction tx) {
        return ts.getXidByTransactionImpl(tx);
    }

    public static Transaction getTransactionByGlobalId(Xid xid) {
        return ts.getTransactionByGlobalId(xid);
    }

}
