package pku.as.interceptor.tx;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.ejb.EJBTransactionRolledbackException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.EJBVersion;
import pku.as.container.invocation.InvocationRequest;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.TransactionType;
import pku.as.services.transaction.TxAssociation;

/**
 * ContainerCMTInterceptor is the container interceptor to deal with transaction attributes
 * where CMT is used
 */
/*
 * from J2EE spec 9.3.2: CMT 
 * When an instance of an enterprise bean with container-managed transaction
 * demarcation is created, the container invokes the setSessionContext method (for
 * stateful bean), the setEntityContext method (for entity bean) or the setMessageDrivenContext
 * (for message-driven bean) on the instance. When the ejbCreate, ejbRemove, ejbPassivate,
 * ejbActivate and methods of message-driven bean method, are invoked, the instance is not
 * associated with any transaction. This means that the container has not started yet a transaction
 * or the transaction context has been suspended. 
 * 
 * 关键是invoke setSessionContext/setEntityContext时，必须要suspend tx context 
 * 
 * When the instance enterprise bean runs in a transaction, the instance will be associated
 * with the same transaction throughout its dynamic extent, with the exceptions noted above.
 * When the instance makes transaction service request, the associated transaction is the "current" transaction.
 * 
 * The home methods (create, finder and remove methods) of an entity bean executes in the transaction
 * as determined by the transaction attributes.
 * When a business method of an entity with container managed transaction demarcation
 * executes in the transaction context of a client, the container checks for consistency of the tranaction context of the client
 * with the attribute of a business method.
 *
 */

public class ContainerCMTInterceptor extends ContainerTxInterceptor {
    private static final Log logger = LogFactory.getLog(ContainerCMTInterceptor.class);
    private static final long serialVersionUID = -2904375111366913843L;

    public ContainerCMTInterceptor() {
        super();
    }

    public String getName() {
        return "CMT Container Interceptor";
    }

    @Override
    public Object intercept(InvocationRequest request) throws Exception {
        try {
            beforeInvoke(request);
            
            return getNext().intercept(request);
        } catch (Exception e) {
            // access exceptions are passed through unchanged
            if ((e instanceof EJBAccessException) || (e instanceof AccessLocalException))
                throw e;
            else
                throw handleException(e, request);
        } finally {
            afterInvoke(request);
        }
    }

    private void beforeInvoke(InvocationRequest mi) throws Exception {
        // suspend any transaction associated with this thread
        m_tm.suspend();
        // 以上由TxContext帮助性检查去掉也可以, 由业务方法自己begin是可以的, 统一考虑
        BeanDeploymentInfo bdi = container.getBDI();

        // when the bean attempts to begin a Tx, it uses this
        // association if present, otherwise it uses the implicit tx currently
        // associated with the instance.
        Transaction originalTx = checkTransactionAssociation(mi);

        try {
            // Any other code runs the method with no
            // transaction.
            byte txAttr = bdi.getTransactionType(mi.getMethod());
            switch (txAttr) {
            case TransactionType.NOT_SUPPORTED:
                // container MUST suspend the client's Tx context and
                // continue with no Tx.
                m_tm.suspend();
                break;
            case TransactionType.SUPPORTS:
                // container MUST invoke this method whether has Tx or not
                // client's Tx should be preserved
                if (originalTx != null) {
                    // Suspend again before resume, since JTA resume requires the thread to hold no
                    // transaction.
                    m_tm.suspend();
                    m_tm.resume(originalTx);
                }
                break;
            case TransactionType.REQUIRED:
                // start a Tx if there isn't any
                if (originalTx == null)
                    m_tm.begin();
                else {
                    // 挂起TxContext中默认分配的Tx
                    m_tm.suspend();
                    m_tm.resume(originalTx);
                }
                break;
            case TransactionType.REQUIRES_NEW:
                // The client's transaction is not resumed here; afterInvoke puts it back after
                // completing the new one.
                m_tm.suspend();
                m_tm.begin();
                break;
            case TransactionType.MANDATORY:
                if (originalTx == null) {
                    // EJB 3.0 throws EJBTransactionRequiredException. 2.x throws the local or
                    // remote variant by call type.
                    if(container.getVersion() == EJBVersion.V3_0)
                        throw new EJBTransactionRequiredException();
                    else if (mi.isLocal())
                        throw new TransactionRequiredLocalException();
                    else
                        throw new javax.transaction.TransactionRequiredException();
                } else {
                    m_tm.suspend();
                    m_tm.resume(originalTx);
                }
                break;
            case TransactionType.NEVER:
                // With a client transaction this throws EJBException for EJB 3.0, and
                // RemoteException for 2.x even on local calls.
                if (originalTx != null) {
                    if(container.getVersion() == EJBVersion.V3_0)
                        throw new EJBException("Transaction Not Supported");
                    else
                        throw new RemoteException("Transaction Not Supported");
                }
                break;
            default:
                 m_tm.suspend();
            }
        } catch (SystemException se) {
            throw se;
        }

        // Publishes the Xid of whatever transaction the attribute left on the thread, or null.
        if (m_tm.getTransaction() == null) {
            TxAssociation.setXid(null);
        } else {
            TxAssociation.setXid(TxFactory.getXidByTransactionImpl(m_tm.getTransaction()));
        }
    }

    private void afterInvoke(InvocationRequest mi) throws Exception {

        // 原则是方法开始时刻有事务, 结束时刻保持事务
        // 方法开始时刻没事务,则结束时刻应当commit或rb

        Transaction currentTx = m_tm.getTransaction();
        // Reads the client's transaction from the request again. Any transaction that is not the
        // client's is completed here.
        Transaction originalTx = checkTransactionAssociation(mi);

        // if current transaction is different from the original tx
        // （out transcation context)
        // 未结束, rollback ot commit
        if (currentTx != null && !currentTx.equals(originalTx)) {
            // complete the transaction based on the status
            if (currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK)
                currentTx.rollback();
            else if (currentTx.getStatus() == Status.STATUS_ACTIVE)
                currentTx.commit();
        }

        // Leaves the thread and the Xid association as the client had them: its transaction, or
        // none.
        if (originalTx != null) {
            m_tm.suspend();
            m_tm.resume(originalTx);
            TxAssociation.setXid(TxFactory.getXidByTransactionImpl(originalTx));
        } else {
            // if not no Tx context
            m_tm.suspend();
            TxAssociation.setXid(null);
        }

    }

    /**
     * Three cases: a transaction shared with the client, one begun by the container for this call,
     * and no transaction.
     */
    private Exception handleException(Exception ex, InvocationRequest request) throws Exception {
        Exception result = ex;

        Transaction originalTx = checkTransactionAssociation(request);
        Transaction currentTx = m_tm.getTransaction();
        // if current transaction is no the same as the original transaction
        if (currentTx != null) {// TX_REQUIRED or MANDATORY
            // Inside the client's transaction, application exceptions mark rollback-only only when
            // their class is flagged for rollback. System exceptions always mark it, so the client
            // cannot commit.
            if (currentTx.equals(originalTx)) {
                // leave the TX as is and throw, handle transaction outside
                // 事务本身的意义

                if (container.getBDI().isApplicationException(result.getClass())
                        || isAppException(result, request) || isInstanceException(result, request)) {
                    // rollbackOnly may be marked in the method
                    // v3.0 how to know the app_exception throwed from setRollbackOnly?
                    // ugly workaround here,但其他方法是否就那么正确？
                    if(container.getBDI().isRollback(result.getClass()))
                        m_tm.setRollbackOnly();
                    return result;
                } else {
                    // system exception within the client's TX
                    m_tm.setRollbackOnly();
                    // then the original TX can't commit
                    logger.error("System exception with CMT (within TxContext): ", result);
                    if(container.getVersion() == EJBVersion.V3_0) {
                        // EJB 3.0 picks the remote or local form by whether the method's declaring
                        // interface extends java.rmi.Remote; 2.x uses request.isRemote().
                        if(java.rmi.Remote.class.isAssignableFrom(request.getMethod().getDeclaringClass())){
                            // This exception carries only the message; the original cause is not
                            // chained.
                            result = new TransactionRolledbackException("Exception while invoke EJB in transaction: " + result.getMessage());
                        }else{  
                            //LocalView
                            result = new EJBTransactionRolledbackException("Exception while invoke Local EJB in transaction! ", result);
                        }
                    }else{
                        if (request.isRemote()) {
                            result = new TransactionRolledbackException("Exception while invoke EJB in transaction : " + result.getMessage());
                        } else{
                            result = new TransactionRolledbackLocalException("Exception while invoke local EJB in transaction : " + result.getMessage(), result);
                        }
                    }
                }
            } else {
                // the TX was begun by the container for this call
                // transaction attributes具有传播性
                if (container.getBDI().isApplicationException(result.getClass())) {
                    // 应用异常不影响输入的transaction
                    if(container.getBDI().isRollback(result.getClass())
                            || currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK)
                        currentTx.rollback();
                    else
                        currentTx.commit();
                    return result;
                } else if (isAppException(result, request) || isInstanceException(result, request)) {
                    // The thread's status here is that of currentTx, so this reads any
                    // setRollbackOnly done by the bean.
                    if (m_tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                        currentTx.rollback();
                    } else {
                        currentTx.commit();
                    }
                    return result;
                } else {
                    // system exception with TX not propagated from the client
                    logger.error("System exception with CMT (outter TxContext): ", result);
                    // A system exception always rolls back a transaction the container began, then
                    // is wrapped unless it already has the expected type.
                    currentTx.rollback();
                    if(container.getVersion() == EJBVersion.V3_0) {
                        if(java.rmi.Remote.class.isAssignableFrom(request.getMethod().getDeclaringClass())){
                            if(!(result instanceof RemoteException))
                                result = new RemoteException("Exception while invoke EJB in transaction! ", result);
                        }else{  
                            //LocalView
                            if(!(result instanceof EJBException))
                                result = new EJBException("Exception while invoke Local EJB in transaction! ", result);
                        }
                    }else{
                        if (request.isLocal()) {
                            if (!(result instanceof EJBException))
                                result = new EJBException("Exception while invoke Local EJB in transaction! ", result);
                        } else if (!(result instanceof RemoteException))
                            result = new RemoteException("Exception while invoke EJB in transaction! ", result);
                    }
                }
            }
        } else {
            // currentTx is null: NEVER/SUPPORTS/NOT_SUPPORTED or other siuation
            if(container.getBDI().isApplicationException(result.getClass()) || isAppException(result, request) || isInstanceException(result, request)){
                // With no transaction, application exceptions pass unchanged, and system
                // exceptions are only wrapped since there is nothing to roll back.
                return result;
            }
            logger.error("System exception with CMT (no TxContext): ", result);
            if(container.getVersion() == EJBVersion.V3_0) {
                if(java.rmi.Remote.class.isAssignableFrom(request.getMethod().getDeclaringClass())){
                    if(!(result instanceof RemoteException))
                        result = new RemoteException("Exception while invoke EJB in transaction! ", result);
                }else{  
                    //LocalView
                    if(!(result instanceof EJBException))
                        result = new EJBException("Exception while invoke Local EJB in transaction! ", result);
                }
            }else{
                if (request.isLocal()) {
                    if (!(result instanceof EJBException))
                        result = new EJBException("Exception while invoke Local EJB in transaction! ", result);
                } else if (!(result instanceof RemoteException))
                    result = new RemoteException("Exception while invoke EJB in transaction! ", result);
            }
        }
        return result;
    }
}
