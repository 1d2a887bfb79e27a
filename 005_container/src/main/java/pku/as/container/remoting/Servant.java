/*
 * Server-side target of invocations, which answers an InvocationRequest with an
 * InvocationResponse. It also supplies what ClientProxyManager needs to build proxies: the
 * interface arrays, a class loader, raw home and bean handlers, and the client interceptor class
 * names. It additionally exposes a server interceptor chain.
 */
package pku.as.container.remoting;

import java.util.List;

import pku.as.container.ejb.ClientContainer;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;

public interface Servant {


    public String getServantName();

    public InvocationResponse invoke(InvocationRequest ir)throws Exception;

    public List getClientInterceptorChain();

    public List getServerInterceptorChain();

    public Class[] getHomeInterfaces();

    public Class[] getRemoteInterfaces();

    public Class[] getLocalHomeInterfaces();

    public Class[] getLocalInterfaces();

    public ClassLoader getContextClassLoader();

    public ClientContainer getRawHomeHandler();

    public ClientContainer getRawBeanHandler();

    public void registerProxyManager(ClientProxyManager cpm);

}
