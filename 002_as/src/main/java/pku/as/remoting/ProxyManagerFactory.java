/*
 * Lazily created shared factory that builds a new ClientProxyManager for a given servant and
 * invoker daemon on each call.
 */
package pku.as.remoting;

import pku.as.container.remoting.ClientProxyManager;
import pku.as.container.remoting.InvokerDaemon;
import pku.as.container.remoting.Servant;

public class ProxyManagerFactory
{
    /**
     * Public and mutable, so callers can replace or clear it; getInstance creates a new one
     * whenever it is null.
     */
    public static ProxyManagerFactory instance = null;

    public ProxyManagerFactory()
    {
    }

    public static ProxyManagerFactory getInstance()
    {
        if(instance == null)
            instance = new ProxyManagerFactory();
        return instance;
    }

    public ClientProxyManager getClientProxyManager(Servant servant, InvokerDaemon daemon)
        throws Exception
    {
        // No caching: every call returns a fresh manager.
        return new ClientProxyManager(servant, daemon);
    }
}
