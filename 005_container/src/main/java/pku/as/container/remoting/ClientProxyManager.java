/*
 * Builds dynamic proxies for one Servant. The constructor caches the servant's class loader and
 * interface arrays, registers the servant with the invoker daemon, and registers itself with the
 * servant. Each proxy getter asks createClientContainer for a handler from the servant with its
 * client interceptor chain wired in. The getter then sets the home and remote flags, and for bean
 * proxies the object id and JNDI name, before wrapping the handler in a java.lang.reflect.Proxy.
 * remove drops the cached references but keeps the servant.
 */
package pku.as.container.remoting;

import java.lang.reflect.Proxy;
import java.util.List;

import pku.as.container.ejb.ClientContainer;
import pku.as.container.invocation.Interceptor;
import pku.as.services.naming.PKUASLocal;

public class ClientProxyManager {

    protected InvokerDaemon invokerD;
    protected Servant servant;
    protected ClassLoader loader;
    protected Class[] homeClazz;
    protected Class[] remoteClazz;
    protected Class[] localHomeClazz;
    protected Class[] localClazz;

    public ClientProxyManager(Servant servant, InvokerDaemon invoker) throws
        Exception {
        this.invokerD = invoker;
        this.servant = servant;
        this.loader = servant.getContextClassLoader();
        this.homeClazz = servant.getHomeInterfaces();
        this.remoteClazz = servant.getRemoteInterfaces();
        this.localHomeClazz = servant.getLocalHomeInterfaces();
        // local proxies additionally implement PKUASLocal as the last interface
        int len = servant.getLocalInterfaces() == null ? 1 :
        	servant.getLocalInterfaces().length + 1;
        // With two local interfaces len is 3: both are copied into slots 0 and 1 and PKUASLocal
        // fills slot 2; with none, the array holds PKUASLocal alone.
        this.localClazz = new Class[len];
        if (servant.getLocalInterfaces() != null)
        	System.arraycopy(servant.getLocalInterfaces(), 0,
        			localClazz, 0, len-1);
        localClazz[len - 1] = PKUASLocal.class;
        // Both registrations come after every field is assigned, so the manager handed to the
        // servant already holds its loader and interface arrays.
        invokerD.registerServant(servant);
        servant.registerProxyManager(this);
    }

    /**
     * The daemon and servant registrations made in the constructor are not undone here.
     */
    public void remove() {
        invokerD = null;
        homeClazz = null;
        loader = null;
        localClazz = null;
        localHomeClazz = null;
        remoteClazz = null;
    }

    public Object getHomeProxy() {
        // createClientContainer returns null when the servant supplies no raw handler, so a
        // non-null handler is expected here.
        ClientContainer home = createClientContainer(servant, true);
        home.setIsRemote(true);
        home.setIsHome(true);
        return Proxy.newProxyInstance(loader, homeClazz, home);
    }

    public Object getRemoteProxy(Object id, String jndi) {
         ClientContainer bean = createClientContainer(servant, false);
         // Bean proxies carry the object id and JNDI name that identify one bean; home proxies
         // carry neither.
         bean.setObjectId(id);
         bean.setJNDI(jndi);
         bean.setIsRemote(true);
         bean.setIsHome(false);
         return Proxy.newProxyInstance(loader, remoteClazz, bean);
    }

        public Object getLocalHomeProxy() {
            ClientContainer home = createClientContainer(servant, true);
            // Local handlers also get the servant set as upper, while remote handlers leave it
            // unset.
            home.setUpper(servant);
            home.setIsRemote(false);
            home.setIsHome(true);
            return Proxy.newProxyInstance(loader, localHomeClazz, home);
        }

        public Object getLocalProxy(Object id, String jndi) {
            ClientContainer local = createClientContainer(servant, false);
            local.setUpper(servant);
            local.setObjectId(id);
            local.setJNDI(jndi);
            local.setIsRemote(false);
            local.setIsHome(false);
            return Proxy.newProxyInstance(loader, localClazz, local);
        }

    private ClientContainer buildInterceptorChain(ClientContainer cContainer, List
                                                  chain) throws Exception {
        // Interceptor classes are loaded by name through the current thread's context class
        // loader, not through the servant's loader field.
        ClassLoader acl = Thread.currentThread().getContextClassLoader();
        cContainer.setRemoteServer(invokerD.getProxy());
        cContainer.setServantName(servant.getServantName());

        Interceptor last = null;
        // The entry starts as null; a null chain throws below, while an empty list leaves the
        // entry null.
        cContainer.setEntry(last);

        if (chain == null) {
            throw new Exception("There is no interceptor, the invocation entry may be null");
        }

        // build the chain backwards so the first listed interceptor ends up as the entry
        for (int i = chain.size() - 1; i >= 0; --i) {
            // For names [A, B, C], C is built first with next null, then B pointing to C, then A
            // pointing to B; each becomes the entry in turn, so A ends as the entry.
            Class clz = acl.loadClass( (String) chain.get(i));
            // The class needs an accessible no-argument constructor; any failure to load or
            // instantiate it propagates to createClientContainer.
            Interceptor curr = (Interceptor) clz.newInstance();
            curr.setNext(last);
            cContainer.setEntry(curr);
            last = curr;
        }
        return cContainer;
    }


    public ClientContainer createClientContainer(Servant servant, boolean isHome) {
        ClientContainer cContainer = isHome ? servant.getRawHomeHandler() :
            servant.getRawBeanHandler();
        if (cContainer == null)
            return null;
        try {
            return buildInterceptorChain(cContainer, servant.
                                         getClientInterceptorChain());
        }
        catch (Exception ex) {
            // Checked failures from chain building are rethrown unchecked, so the proxy getters
            // declare no exceptions.
            throw new RuntimeException("Create ClientContainer Error", ex);
        }
    }

    public Class[] getHomeClazz() {
        return homeClazz;
    }

  public ClassLoader getLoader() {
      return loader;
  }

    public Class[] getRemoteClazz() {
        return remoteClazz;
    }

  	public Servant getServant() {
        return servant;
    }
}
