package pku.as.interceptor.tx;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.ejb.Container;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.services.transaction.TxAssociation;

/**
 * ContainerTxInterceptor is the base class of all the interceptors for container
 * side transactions, which aims to provide a unified interface for subclasses
 * to access transaction-related services - TransactionManager
 */

public abstract class ContainerTxInterceptor extends ContainerAwareInterceptor {
    private static final long serialVersionUID = -4349218477579548350L;
    protected TransactionManager m_tm;

    public void setContainer(Container con) {
        super.setContainer(con);
    }

    @Override
    public void init() {
        // Fetched once here, so TxFactory.setTransactionService must run before init. shutdown
        // clears it.
        m_tm = TxFactory.getTransactionManager();
    }

    @Override
    public void shutdown() {
        m_tm = null;
    }

    /**
     * Returns the transaction for the Xid in entry TRANSACTION_ID, or null when the entry is absent. Each
     * call with the entry present also pushes the current Xid on TxAssociation's stack.
     */
    protected Transaction checkTransactionAssociation(InvocationRequest request) throws Exception {
        // TRANSACTION_ID is the service context entry holding the client's transaction id
        Xid txId = (Xid)request.getServiceContext(ServiceContext.TRANSACTION_ID);
        Transaction tx = null;

        if (txId != null) {
            TxAssociation.pushCurrentXid();
            tx = TxFactory.getTransactionByGlobalId(txId);
        }

        return tx;
    }
}
