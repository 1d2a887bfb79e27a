/*
 * Base for server-side interceptors that need the bean container. It holds the container given
 * through setContainer, builds log names from the class's simple name plus the bean name, and
 * sorts thrown exceptions into application and missing-instance cases. Because getNext casts the
 * inherited next link, every later link must also be a ContainerAwareInterceptor.
 */
package pku.as.invocation.server;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;

import pku.as.container.ejb.CommonContainer;
import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;

public abstract class ContainerAwareInterceptor extends Interceptor
{
    protected CommonContainer container;
    public abstract void init();
    public abstract void shutdown();

    public void setContainer(CommonContainer con)
    {
        container = con;
    }
    public ContainerAwareInterceptor getNext()
    {
        return (ContainerAwareInterceptor)next;
    }
    protected String trim(String str)
    {
        // Keeps the text after the last dot, so "a.b.TypeCastInterceptor" becomes
        // "TypeCastInterceptor" followed by a space and the bean name; container must already be
        // set.
        return str.substring(str.lastIndexOf(".") + 1) + " " + container.getBeanName();
    }
    protected String getLogName()
    {
        return trim(this.getClass().getName());
    }
    protected boolean isAppException(Throwable t, InvocationRequest request)
    {
        // Remote and runtime exceptions are never application exceptions, even when the method
        // declares them.
        if(t instanceof RemoteException || t instanceof RuntimeException)
            return false;
        boolean declared = false;
        Class es[] = request.getMethod().getExceptionTypes();
        // The loop does not stop at the first match; any declared type that t is an instance of,
        // including a supertype, marks it declared.
        for(int i = 0; i < es.length; i++)
            if(es[i].isInstance(t))
                declared = true;
        return declared;
    }
    protected boolean isInstanceException(Throwable t, InvocationRequest request)
    {
        return t instanceof NoSuchObjectException || t instanceof NoSuchObjectLocalException || t instanceof NoSuchEJBException;
    }
}
