package pku.as.interceptor.tx;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.EjbTypes;
import pku.as.services.transaction.TxAssociation;

/**
 * ContainerBMTInterceptor is the container interceptor to deal with transaction
 * where BMT is used
 */

/*
 * from J2EE spec 4.3.3: An enterprise bean that uses bean-managed transaction
 * demarcation must not attempt to manage transaction in the method whose
 * transaction attribute is Mandatory. Such a method executes in its client's
 * transaction context; the client is required to use a transaction. If a
 * bean-managed transaction method is invoked by a client that is not associated
 * with a transaction context, the container must throw the
 * javax.transaction.TransactionRequiredException exception if the client is a
 * remote client, or the javax.ejb.TransactionRequiredLocalException exception
 * if the client is a local client. A bean-managed transaction method executes
 * without a transaction context if the method's transaction attribute is Never.
 * 
 * 实际上没有检查是否有上层事务, 例如事务属性是Mandatory的方法不允许在无事务环境下执行。
 * 
 * 
 */

public class ContainerBMTInterceptor extends ContainerTxInterceptor {
    private static final Log logger = LogFactory.getLog(ContainerBMTInterceptor.class);
    private static final long serialVersionUID = -7581451477904994377L;

    public ContainerBMTInterceptor() {
        super();
    }

    public String getName() {
        return "BMT Container Interceptor";
    }

    /**
     * afterInvoke runs in finally even when beforeInvoke throws, so it also runs after a partial
     * setup.
     */
    @Override
    public Object intercept(InvocationRequest request) throws Exception {
        try {
            beforeInvoke(request);
            return getNext().intercept(request);
        } catch (Exception e) {
            // handleException returns, not throws, the exception to raise. Application exceptions
            // come back unchanged; others are mapped.
            throw handleException(e, request);
        } finally {
            afterInvoke(request);
        }
    }

    /**
     * Suspending first means the bean never runs in the thread's previous transaction unless it is
     * resumed below.
     */
    private void beforeInvoke(InvocationRequest request) throws Exception {
        // suspend any transaction associated with this thread
        m_tm.suspend();

        // when the bean attempts to begin a Tx, it uses this
        // association if present, otherwise it uses the implicit tx currently
        // associated with the instance.
        Transaction originalTx = checkTransactionAssociation(request);
        // Pushed even when the client sent no transaction (null), so that afterInvoke peeks at and
        // pops this call's own entry, not that of an outer call.
        // put the client's TX on the stack
        TxAssociation.pushOriginalTx(originalTx);

        // Only requests bound to an instance id resume a transaction that an earlier call left on
        // the context.
        if (request.getId() != null) {
            // BMT，必须阻止tx.commit或tx.rollback执行
            // 将ctx的当前事务提取出来再设置
            CommonEJBContext ctx = null;
            // A runtime failure to get the instance becomes NoSuchEJBException for EJB 3.0,
            // otherwise NoSuchObjectException (remote) or NoSuchObjectLocalException (local).
            try {
                ctx = request.getInstance();
            } catch (RuntimeException e) {
                // 只有EJB3才抛NoSuchEJBException异常
                if (container.getVersion() == EJBVersion.V3_0) {
                    throw new NoSuchEJBException(e.getMessage());
                }
                if (request.isRemote())
                    throw new NoSuchObjectException(e.getMessage());
                else
                    throw new NoSuchObjectLocalException(e.getMessage());
            } catch (Exception ex) {
                logger.error(ex);
            }

            Transaction currentTx = ctx.getTransaction();

            try {
                // resume any transaction already associated with the
                // context being invoked
                if (currentTx != null) {
                    // Only an active transaction is resumed. If resume rejects it, the method runs
                    // without it.
                    if (currentTx.getStatus() == Status.STATUS_ACTIVE) {
                        try {
                            m_tm.resume(currentTx);
                        } catch (InvalidTransactionException ite) {
                        }
                    }
                }
            } catch (Throwable e) {
                throw e;
            }
        }

        // The thread's Xid association is set to whatever transaction is now on the thread, or to
        // null.
        if (m_tm.getTransaction() != null) {
            TxAssociation.setXid(TxFactory.getXidByTransactionImpl(m_tm.getTransaction()));
        } else {
            TxAssociation.setXid(null);
        }
    }

    private void afterInvoke(InvocationRequest request) throws Exception {
        BeanDeploymentInfo bdi = container.getBDI();

        // 恢复至尚未挂起的事务
        Transaction originalTx = TxAssociation.peekOriginalTx();
        // 当前TxContext中的事务
        Transaction currentTx = m_tm.getTransaction();

        try {
            // For stateful beans, an active transaction is stored in the context so the next call resumes it
            // (see beforeInvoke). A finished one (null) clears the context.
            if (bdi.getEjbType() == EjbTypes.STATEFUL) {
                // stateful bean can complete tx or keep it open across calls
                CommonEJBContext ctx = null;
                try {
                    ctx = request.getInstance();
                } catch (Exception e) {
                    // do nothing
                }
                if (ctx != null && ctx.getObjectId() != null) {
                    // set tx into ctx
                    if (currentTx != null && currentTx.getStatus() == Status.STATUS_ACTIVE) {
                        ctx.setTransaction(currentTx);
                    }
                    if (currentTx == null && ctx.getTransaction() != null) {
                        ctx.setTransaction(null);
                    }
                }

            } else if (bdi.getEjbType() == EjbTypes.STATELESS) {
                // BMT的无状态会话bean必须在请求结束时结束事务,
                // 此时TxContext有事务
                if (currentTx != null) {
                    // 必须结束事务(或不开始事务)再释放bean
                    logger.error("Error!Stateless bean hasn't complete tx method!");
                    // For stateless beans, a transaction still open at return is rolled back before the error
                    // is thrown. EJB 3.0 and local 2.x calls get EJBException; remote 2.x calls get
                    // RemoteException.
                    currentTx.rollback();
                    if (container.getVersion() == EJBVersion.V3_0) {
                        throw new EJBException("Application Error: BMT Stateless bean " + bdi.getEjbName()
                                + " should complete transaction before return");
                    } else if (!request.isLocal()) {
                        throw new RemoteException("Application Error: BMT Stateless bean " + bdi.getEjbName()
                                + " should complete transaction before return");
                    } else {
                        throw new EJBException("Application Error: BMT Stateless bean " + bdi.getEjbName()
                                + " should complete transaction before return");
                    }
                }
            }
        } finally {
            // if the invocation was local or intra-VM resume the original transaction
            if ((request.isLocal() || request.isIntraVM()) && originalTx != null) {
                // 再次挂起TxContext的事务, 恢复原事务
                m_tm.suspend();
                m_tm.resume(originalTx);
            }

            // 恢复当前请求使用的事务到原事务
            // checkTransactionAssociation pushed the current Xid only for a client transaction
            if (request.getServiceContext(ServiceContext.TRANSACTION_ID) != null)
                TxAssociation.resumeCurrentGlobalID();
            TxAssociation.popOriginalTx();
        }
    }

    private Exception handleException(Exception ex, InvocationRequest request) throws Exception {
        // 判断EJB抛出的异常
        // 1. JTA异常
        // 2. RunTimeException
        // 3. RemoteException
        Exception result = ex;
        // Application exceptions pass unchanged and leave the transaction unmarked.
        if (isAppException(ex, request) || isInstanceException(ex, request)
                || container.getBDI().isApplicationException(ex.getClass())) {
            // TODO should check the rollback attribute of the
            // exception

            // Application exception should be thrown
            return ex;
        }

        // handle as unchecked exception (system exception)
        // system exception with BMT: RemoteException
        if (m_tm.getTransaction() != null) {
            // A system exception only marks the transaction rollback-only; it is not rolled back
            // here.
            m_tm.setRollbackOnly();
        }

        logger.error("System exception with BMT: ", ex);
        // EJB 3.0 wraps a RemoteException in a new RemoteException and anything else that is not
        // an EJBException in one. 2.x maps by local versus remote.
        if (container.getVersion() == EJBVersion.V3_0) {
            if (ex instanceof RemoteException) {
                result = new RemoteException("Exception while invoke EJB in transaction! ", ex);
            } else if (!(ex instanceof EJBException)) {
                result = new EJBException("Exception while invoke Local EJB in transaction! ", ex);
            }
        } else {
            if (request.isLocal()) {
                if (!(ex instanceof EJBException))
                    result = new EJBException("Exception while invoke Local EJB in transaction! ", ex);
            } else if (!(ex instanceof RemoteException))
                result = new RemoteException("Exception while invoke EJB in transaction! ", ex);
        }
        return result;
    }
}
