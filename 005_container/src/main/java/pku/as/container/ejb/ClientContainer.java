/*
 * Client-side proxy handler: as an InvocationHandler it receives calls made on a proxy. The
 * setters configure it first: whether it fronts a home or a remote interface, its object id,
 * interceptor entry, remote invoker, servant name, JNDI name and upper servant.
 */
package pku.as.container.ejb;

import java.lang.reflect.InvocationHandler;

import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.ServiceContext;
import pku.as.container.remoting.Invoker;
import pku.as.container.remoting.Servant;

public interface ClientContainer extends InvocationHandler {

    public ServiceContext getServiceContext();

    public Invoker getInvoker();

    public void setIsRemote(boolean isRemote);

    public void setIsHome(boolean isHome);

    public void setObjectId(Object objectId);
    
    public void setEntry(Interceptor entry);
    
    public void setRemoteServer(Invoker remoteServer);
    
    public void setServantName(String servantName);
    
    public void setJNDI(String jndi);

    public void setUpper(Servant upper);
}
