/*
 * Per-instance context linking a bean object to its container, EJBContext, object id and current
 * transaction. lifeCycleCall takes an InterceptorType and aroundInvokeCall a method with its
 * arguments; both return a result or throw. isDirty, reuse and clean report and reset the
 * instance's state, and the business interface and bean can be set afterwards.
 */
package pku.as.container.ejb;

import java.lang.reflect.Method;

import javax.ejb.EJBContext;
import javax.transaction.Transaction;

import pku.as.aop.InterceptorType;

public interface CommonEJBContext {

    public Object getBean();
    
    public EJBContext getEJBContext();
    
    public CommonContainer getContainer();
    
    public void setObjectId(Object objectId);
    
    public Object getObjectId();
    
    public Transaction getTransaction();
    
    public void setTransaction(Transaction trans);
    
    public Object lifeCycleCall(InterceptorType type) throws Exception;
    
    public Object aroundInvokeCall(Method method, Object[] args) 
        throws Exception;

    public boolean isDirty();
    
    public void reuse();
    
    public void clean();

    public void setBusinessInterface(Class businessInterface);

    public void setBean(Object object);
}
