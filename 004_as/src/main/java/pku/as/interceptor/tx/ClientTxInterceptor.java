package pku.as.interceptor.tx;

import javax.transaction.xa.Xid;

import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.services.transaction.TxAssociation;

/**
 * ClientTxInterceptor is used at client container bean side.
 * It will add context info about transaction in the ServiceContext,
 * which will be later used to deal with distribution problems
 * 
 * 在EJB客户端, 如果当前有事务, 将事务标识加入请求
 */
public class ClientTxInterceptor extends Interceptor {
    private static final long serialVersionUID = -8524230163917858262L;

    @Override
    public Object intercept(InvocationRequest request) throws Exception {

        // With no Xid on the thread, entry TRANSACTION_ID is left out, and the container side then
        // sees no client transaction.
        Xid txId = TxAssociation.getXid();
        if (txId != null) {
            // add the transaction entry in the ServiceContext for this request
            request.addServiceContext(ServiceContext.TRANSACTION_ID, txId);
        }

        // Continue down the invocation chain.
        return getNext().intercept(request);
    }

    public String getName() {
        return "Transaction Client Interceptor";
    }
}
