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
        return (Xid) threadAsTx.get();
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
     * The current Xid is pushed even when it is null, so each call pairs with one
     * resumeCurrentGlobalID.
     */
    public static void pushCurrentXid() {
        // push the global id to associate with client thread.

        globalIDContext.push(TxAssociation.getXid());

    }

    /**
     * Restores the last pushed Xid as current; with nothing pushed the current Xid becomes null.
     */
    public static void resumeCurrentGlobalID() {

        setXid((Xid) globalIDContext.pop());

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
        return (Xid) currentUserID.get();
    }

    /**
     * Pushes the user id even when it is null, mirroring pushCurrentXid.
     */
    public static void pushUserTransactionID() {
        // push the user transaction id to associate with client thread.

        userIDStack.push(currentUserID.get());

    }

    /**
     * Restores the last pushed user id; with nothing pushed the current user id becomes null.
     */
    public static void resumeUserTransactionID() {

        currentUserID.set(userIDStack.pop());

    }

}
