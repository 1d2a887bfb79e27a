/*
 * Base for services that publish servants remotely. The constructor creates the configured default
 * invoker daemon. startService runs the pre-start hook, starts the daemon, then builds the
 * providers and binds each one's home proxy in JNDI under its servant name. stopService reverses
 * this: it stops the daemon, unbinds each name and then runs the post-stop hook. Subclasses supply
 * the providers and both hooks, and stopService relies on the list filled by an earlier start.
 */
package pku.as.remoting;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.ServiceBase;
import pku.as.container.remoting.ClientProxyManager;
import pku.as.container.remoting.InvokerDaemon;
import pku.as.invocation.ServerConfig;

public abstract class RemoteService extends ServiceBase
{
    private static final Log logger = LogFactory.getLog(RemoteService.class);
    protected InvokerDaemon invoker;
    protected ServiceProvider list[];

    public RemoteService()
    {
        invoker = null;
        list = null;
        // A daemon class that cannot be loaded or created makes construction fail with a
        // RuntimeException; setDaemon can replace the daemon before start.
        setDaemon(InvokerDaemonFactory.getDaemon(ServerConfig.getDefaultInvokerDaemon()));
    }

    protected abstract ServiceProvider[] createProviders();

    public void setDaemon(InvokerDaemon daemon)
    {
        invoker = daemon;
    }

    protected abstract void preStartService() throws Exception;
    protected abstract void postStopService() throws Exception;

    protected void startService()
        throws Exception
    {
        preStartService();
        // The daemon is started before any proxy is built or bound, so it is already running when
        // the names appear in JNDI.
        logger.info("Service listening on port : " + invoker.getPort());
        invoker.start();
        ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
        try
        {
            list = createProviders();
            for(int i = 0; i < list.length; i++)
            {
                ServiceProvider servant = list[i];
                // Each provider's proxy is created and bound with that provider's own class loader
                // as the context loader; the finally block restores the previous loader even if
                // binding fails.
                Thread.currentThread().setContextClassLoader(servant.getContextClassLoader());
                logger.info("Bind remote serviceImpl " + servant.getServantName());
                ClientProxyManager client = new ClientProxyManager(servant, invoker);
                Object proxy = client.getHomeProxy();
                InitialContext ctx = new InitialContext();
                // rebind replaces any existing binding under the same name instead of failing.
                ctx.rebind(servant.getServantName(), proxy);
                ctx.close();
            }

        }
        finally
        {
            Thread.currentThread().setContextClassLoader(oldCL);
        }
    }

    protected void stopService()
        throws Exception
    {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Unbinding and the post-stop hook run with this class's loader as the context loader.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try
        {
            invoker.stop();
            for(int i = 0; i < list.length; i++)
            {
                ServiceProvider servant = list[i];
                InitialContext ctx = new InitialContext();
                ctx.unbind(servant.getServantName());
                ctx.close();
            }

            postStopService();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
        }
    }
}
