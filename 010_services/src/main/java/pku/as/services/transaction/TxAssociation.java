package pku.as.services.transaction;

import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

import pku.as.utility.ThreadLocalStack;

/**
 * It is used for associate the transaction id with current thread
 */
public class TxAssociation {
    /*
     * Thread Local variable to keep the transaction id.
     */
    private static ThreadLocal threadAsTx = new ThreadLocal();

    /* Holder for original transaction context. */
    private static ThreadLocalStack originalTxContext = new ThreadLocalStack();

    /**
     * Stack of outer Xids saved while nested work runs under another id.
     */
    private static ThreadLocalStack globalIDContext = new ThreadLocalStack();

    private static ThreadLocal currentUserID = new ThreadLocal();

    private static ThreadLocalStack userIDStack = new ThreadLocalStack();

    public static void setXid(Xid txId) {

        // Set the tx for the user thread.
        threadAsTx.set(txId);
    }

    public static Xid getXid() {
        Xid txId = (Xid) threadAsTx.get();

        if (txId == null) {

            return null;

        } else

            return txId;
    }

    /**
     * Clears only the current Xid; the pushed Xids and original transactions stay stacked.
     */
    public static void nullifyTx() {
        threadAsTx.set(null);
    }

    public static void pushOriginalTx(Transaction transaction) {
        originalTxContext.push(transaction);
    }

    /** Pop original transaction. */
    public static Transaction popOriginalTx() {
        return (Transaction) originalTxContext.pop();
    }

    /** Peek original transaction. */
    public static Transaction peekOriginalTx() {
        return (Transaction) originalTxContext.peek();
    }

    /**
     * Nothing is pushed when no Xid is set, so calls to this and resumeCurrentGlobalID need not
     * balance.
     */
    public static void pushCurrentXid() {
        // push the global id to associate with client thread.

        if (getXid() != null) {

            globalIDContext.push(TxAssociation.getXid());

        }

    }

    /**
     * Restores the last pushed Xid as current; if peek gives null, nothing is popped and the
     * current Xid stays.
     */
    public static void resumeCurrentGlobalID() {

        if (globalIDContext.peek() != null) {

            setXid((Xid) globalIDContext.pop());
        }

    }

    /*----------------------------------------------------------
     * Here we should set a user thread local transaction variable
     * , for the transactional nesting based on the 
     * thread local isolation. 
     * The goal is that the client thread could be used for
     * transactional client nesting.
     */

    public static void setUserID(Xid txId) {

        // Set the tx for the user thread.
        currentUserID.set(txId);
    }

    public static Xid getUserID() {
        Xid txId = (Xid) currentUserID.get();

        if (txId == null) {

            return null;

        } else

            return txId;
    }

    /**
     * Pushes only a non-null user id, mirroring pushCurrentXid.
     */
    public static void pushUserTransactionID() {
        // push the user transaction id to associate with client thread.

        if (currentUserID.get() != null) {

            userIDStack.push(currentUserID.get());

        }

    }

    /**
     * If peek gives null the current user id is left unchanged.
     */
    public static void resumeUserTransactionID() {

        if (userIDStack.peek() != null) {

            currentUserID.set((Xid) userIDStack.pop());
        }

    }

}
