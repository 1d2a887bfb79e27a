/*
 * Servant that exposes a plain target object through its home interfaces alone and calls the
 * requested methods on it by reflection. It reports no remote, local or local-home interfaces and
 * no bean handler. Its home handler is the client container passed in, or a new default one. Both
 * interceptor chains come from a standard POJO configuration of one fixed type. Calls run under a
 * class loader that puts the RMI codebase URL on top of the creating thread's context loader.
 */
package pku.as.remoting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;
import pku.as.container.remoting.ClientProxyManager;
import pku.as.container.remoting.Servant;
import pku.as.invocation.ConfigFactory;
import pku.as.invocation.InvocationResponseImpl;
import pku.as.invocation.StandardPojoConfig;

public class ServiceProvider
    implements Servant
{
    private static final Log logger = LogFactory.getLog(ServiceProvider.class);

    private static final String DEFAULT_TYPE = "service-common";
    protected String jndiName;
    protected Object target;
    protected Class interfaces[];
    protected ClassLoader loader;
    protected List<String> chain;
    protected ConfigFactory factory;
    protected ClientProxyManager proxy;
    protected ClientContainerImpl cContainer;

    public ServiceProvider(String name, Object target, Class intfs[])
    {
        // Passes no chain and no client container, so a default ClientContainerImpl becomes the
        // home handler.
        this(name, target, intfs, null, null);
    }

    public ServiceProvider(String name, Object target, Class intfs[], ArrayList<String> chain, ClientContainerImpl cContainer)
    {
        jndiName = name;
        this.target = target;
        interfaces = intfs;
        // Captured at construction, so the loader belongs to the creating thread, not the calling
        // thread.
        loader = Thread.currentThread().getContextClassLoader();
        factory = new StandardPojoConfig(DEFAULT_TYPE);
        try
        {
            // If java.rmi.server.codebase is unset or not a valid URL, the URL constructor throws
            // MalformedURLException; the stack trace is printed and the plain context loader is
            // kept.
            String urlPath = System.getProperty("java.rmi.server.codebase");
            URL urls[] = {
                new URL(urlPath)
            };
            loader = new URLClassLoader(urls, loader);
        }
        catch(MalformedURLException ex)
        {
            ex.printStackTrace();
        }
        if(cContainer == null)
            this.cContainer = new ClientContainerImpl();
        else
            this.cContainer = cContainer;

    }

    /**
     * Runs the requested method on target under this provider's loader. Exceptions thrown by the
     * target are unwrapped, and other reflection failures such as bad arguments or access are
     * stored in the response instead of being thrown, so callers must check getException.
     */
    public InvocationResponse invoke(InvocationRequest request)
        throws Exception
    {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldCl = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(loader);
        Method m = request.getMethod();
        try{
            InvocationResponse response = new InvocationResponseImpl();
            try{
                response.setResult(m.invoke(target, request.getArguments()));
            }catch(InvocationTargetException e)
            {
                logger.error("Service Provider Invocation Exception:", e);
                response.setException(e.getTargetException());
            }catch(Exception ex){
                logger.error("Service Provider Exception:", ex);
                response.setException(ex);
            }
            return response;
        }finally{
            // On every exit this restores the caller's loader and clears the thread's interrupt
            // status.
            currentThread.setContextClassLoader(oldCl);
            Thread.interrupted();
        }
    }

    public ClassLoader getContextClassLoader()
    {
        return loader;
    }

    public String getServantName()
    {
        return jndiName;
    }

    public Class[] getHomeInterfaces()
    {
        return interfaces;
    }

    /**
     * Returns null rather than an empty array, so callers must check for null.
     */
    public Class[] getRemoteInterfaces()
    {
        return null;
    }

    public List getClientInterceptorChain()
    {
        return factory.getClientInterceptorChain();
    }

    public List getServerInterceptorChain()
    {
        return factory.getServerInterceptorChain();
    }

    /**
     * Keeps the manager that was last registered; a later call replaces it.
     */
    public void registerProxyManager(ClientProxyManager proxy)
    {
        this.proxy = proxy;
    }

    /**
     * Either the container supplied at construction or the default one created there; never null.
     */
    public ClientContainerImpl getRawHomeHandler()
    {
        return cContainer;
    }

    public ClientContainerImpl getRawBeanHandler()
    {
        return null;
    }

    public Class[] getLocalHomeInterfaces()
    {
        return null;
    }

    public Class[] getLocalInterfaces()
    {
        return null;
    }
}
