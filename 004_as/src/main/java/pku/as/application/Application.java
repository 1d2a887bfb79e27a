/*
 * Runs one deployed application through deploy, start, stop and undeploy, guarded by its own state
 * field. deploy creates a security manager when a realm is set, builds the bean containers from
 * the ApplicationInfo and installs the web modules on the web controller's default virtual host,
 * then calls start. start's startService starts the invoker daemon, the message-driven containers,
 * the other EJB containers and the web apps, in that order. stopService takes these down and
 * empties both container tables, so a later startService makes a new daemon and new containers.
 * createContainers reads the transaction service for every bean, and the security manager factory
 * when a realm is set, so those setters run before deploy; a null web container skips all web
 * work.
 */
package pku.as.application;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.ServiceBase;
import pku.as.container.app.AppClassLoader;
import pku.as.container.remoting.InvokerDaemon;
import pku.as.container.web.AppContextInfo;
import pku.as.container.web.VirtualApp;
import pku.as.container.web.VirtualHost;
import pku.as.container.web.WCController;
import pku.as.ejb.Container;
import pku.as.ejb.EJBContainerFactory;
import pku.as.ejb.message.MessageDrivenContainer;
import pku.as.ejb.message.MessageDrivenContainerException;
import pku.as.invocation.ServerConfig;
import pku.as.metadata.ApplicationInfo;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.WebMetaData;
import pku.as.remoting.InvokerDaemonFactory;
import pku.as.remoting.ProxyManagerFactory;
import pku.as.services.naming.NamingServiceInterface;
import pku.as.services.security.SecurityManagerFactory;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * A deployed application, managing its EJB, message-driven and web
 * containers.
 */
public class Application extends ServiceBase {
    private static Log logger = LogFactory.getLog(Application.class);

    private String appName;
    private AppClassLoader classLoader = null;
    /**
     * Bean containers other than message-driven ones, keyed by the EJB name from their deployment
     * info; a second bean with the same name replaces the first.
     */
    private Hashtable<String, Container> containers = new Hashtable<String, Container>();
    /**
     * Message-driven containers, keyed the same way; createContainers fills both tables and
     * stopService empties them.
     */
    private Hashtable<String, MessageDrivenContainer> messageDrivenContainers = new Hashtable<String, MessageDrivenContainer>();
    /**
     * Context paths, such as "/shop", of the web apps that vhost.deploy accepted during deploy;
     * startService, stopService and undeploy act only on these.
     */
    private ArrayList<String> webApps = new ArrayList<String>();

    private ApplicationInfo appInfo = null;

    private SecurityManagerFactory smFactory;
    private pku.as.services.security.SecurityManager sm;
    private WCController webControl;
    private NamingServiceInterface namingservice;
    private TransactionServiceInterface ts;
    
    /**
     * Null after stopService, which makes startService fetch a new daemon from the factory.
     */
    protected InvokerDaemon daemon;

    // state machine to enfore the sequence of deploy, start, stop and release
    private int state = 0;
    /**
     * Values compared against state by startService, stopService and deploy. They are separate
     * from the ServiceBase states passed to changeState.
     */
    private static int APPLICATION_STATE_UNDEPLOYED = 0;
    private static int APPLICATION_STATE_DEPLOYED = 1;
    private static int APPLICATION_STATE_STARTED = 2;

    /**
     * The daemon is fetched here, so the first startService after deploy finds one ready. The
     * state starts at UNDEPLOYED, which makes deploy the first call that does any work.
     */
    public Application(AppClassLoader p_cl, ApplicationInfo p_app) {
        this.classLoader = p_cl;
        this.appInfo = p_app;
        this.appName = p_app.getAppName();
        this.state = APPLICATION_STATE_UNDEPLOYED;
        this.setInvokerDaemon(InvokerDaemonFactory.getDaemon(ServerConfig.getDefaultInvokerDaemon()));
    }

    public String getServiceName() {
        return "Application";
    }

    @Override
    public void start() throws Exception {
        // A failure of startService is rethrown, so deploy and startApp report it; stopService
        // then stops what had started.
        changeState(STARTING);
        try {
            startService();
            changeState(STARTED);
        } catch (Throwable e) {
            changeState(FAILED);
            throw e;
        }
    }

    /**
     * Runs only in the DEPLOYED state, so a call before deploy, or a second call after a
     * successful start, does nothing. Each container that is not message-driven gets a client
     * proxy manager tied to the daemon before it starts. A container failure is thrown as a
     * RuntimeException and leaves the state at DEPLOYED. A web app failure is only logged.
     */
    public void startService() {
        if (this.state != APPLICATION_STATE_DEPLOYED) {
            return;
        }
        
        
        String m_Realm = appInfo.getRealm();

        // After a stop the daemon and the containers are gone: make them again.
        if (this.daemon == null) {
            setInvokerDaemon(InvokerDaemonFactory.getDaemon(ServerConfig.getDefaultInvokerDaemon()));
        }
        // Both tables are empty only after stopService cleared them, or when the application has
        // no beans, in which case createContainers adds nothing.
        if (this.containers.isEmpty() && this.messageDrivenContainers.isEmpty()) {
            createContainers();
        }

        // set up invoker deamon brfore start containers
        try { 
            if (null != m_Realm) {
                daemon.start();
            } else {
                daemon.start(); 
            }
        } catch (Exception ex) {
            logger.fatal("Failed to start underlying invoker!");
            throw new RuntimeException("Error start the underlyig invoker", ex);
        } 

        // start containers here
        // Message-driven containers start before the other EJB containers. The first failure
        // aborts the rest of startup.
        Iterator itr = getMessageDrivenContainers().iterator();
        while(itr.hasNext()){
            try{
                MessageDrivenContainer con = (MessageDrivenContainer)itr.next();
                con.start();
                con.post_init();
            }catch(MessageDrivenContainerException e){
                throw new RuntimeException("Start ejb container failed", e);
            }
        }
        itr = getContainers().iterator();
        while(itr.hasNext()){
            try{
                Container con = (Container)itr.next();
                if (null != m_Realm) {
                    ProxyManagerFactory.getInstance().getClientProxyManager(con, this.daemon);
                } else {                
                    ProxyManagerFactory.getInstance().getClientProxyManager(con, this.daemon);
                }
                con.start();
            }catch(RuntimeException e){
                throw e;
            }catch(Exception e){
                throw new RuntimeException("Start ejb container failed", e);
            }
        }
                
        // start web containers
        Iterator web = this.webApps.iterator();
        // Without a web controller or a default host the web apps are skipped without a message; a
        // recorded context that the host no longer has is logged as an error.
        if (this.webControl != null) {
            VirtualHost vhost = this.webControl.getDefaultVirtualHost();
            if (vhost != null) {
                while (web.hasNext()) {
                    String ctx = (String) web.next();
                    VirtualApp wapp = vhost.findApp(ctx);
                    if (wapp != null) {
                        try {
                            wapp.start();
                        } catch (Exception e) {
                            logger.error("Web application " + ctx
                                    + " startup failed!");
                        }
                    } else {
                        logger.error("Web application " + ctx
                                + " not found on host, "
                                + "possible error during deployment.");
                    }
                }
            }
        }

        // clear system wide jacc policy file
        if (this.sm != null) {
            // Reached only once every container has started, and only when deploy created a
            // security manager for a realm.
            this.sm.policyConfigurationsPostDispose();
        }

        // Marks the application as started; stopService returns it to DEPLOYED.
        this.state = APPLICATION_STATE_STARTED;
    }

    @Override
    public void stop() throws Exception {
        
        // Failures are printed and not rethrown.
        changeState(STOPPING);
        try {
            stopService();
            changeState(STOPPED);
        } catch (Throwable e) {
            changeState(FAILED);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before deploy or after a stop (no daemon). After a start that failed part way
     * (the state is still DEPLOYED) it stops what had started.
     */
    public void stopService() {
        // The daemon check makes a second stop return at once, because the first stop set the
        // daemon to null.
        if (this.state == APPLICATION_STATE_UNDEPLOYED || this.daemon == null) {
            return;
        }

        this.logger.info("Stopping");
        // The daemon reference is cleared even if stopping it fails; startService makes a new one.
        try {
            this.daemon.stop();
        } catch (Exception ex) {
            this.logger.error("Stop invoker daemon failed!");
        }finally{
            this.daemon = null;
        }

        ObjectName objectName = null;
        // Each message-driven container is unregistered under the name createContainers gave it,
        // built from the application name, module name, bean name and EJB type. If unregistering
        // fails, that container is not stopped; the error is logged and the loop goes on.
        for (MessageDrivenContainer container : 
            this.getMessageDrivenContainers()) {
            BeanDeploymentInfo t_bean = container.getBDI();
            try {
                objectName = new ObjectName("EJBContainer:application="
                        + appName + ",module="
                        + t_bean.getModuleName() + ",name="
                        + container.getBeanName() + ",type="
                        + t_bean.getEjbType());

                mbServer.unregisterMBean(objectName);
                container.stop();
                container = null;
                
            } catch (Exception e) {
                logger.error("Stop message container: " 
                        + objectName + " failed!");
            }
        }
        // A stopped container cannot start again: both tables are emptied, and startService
        // makes new containers.
        this.messageDrivenContainers.clear();

        // A container whose stop fails is logged and skipped; the others still stop.
        for (Container con : this.containers.values()) {
            try {
                con.stop();
                con = null;
            } catch (Exception e) {
                logger.error("Error stopping container "
                        + con.getBeanName(), e);
            }
        }

        this.containers.clear();

        Iterator itr = this.webApps.iterator();

        // Web apps are only stopped here and stay installed on the host; undeploy removes them.
        if (this.webControl != null) {
            VirtualHost vhost = this.webControl.getDefaultVirtualHost();
            if (vhost != null) {
                while (itr.hasNext()) {
                    String ctx = (String) itr.next();
                    VirtualApp app = vhost.findApp(ctx);
                    if (app != null) {
                        try {
                            app.stop();
                        } catch (Exception e) {
                            logger.error("Error stopping web application : "
                                    + ctx, e);
                        }
                    }
                }
            }
        }
        
        // Back to DEPLOYED, so startService may run again and rebuild the daemon and containers.
        this.state = APPLICATION_STATE_DEPLOYED;
        
        this.logger.info("Stopped");
    }
    
    /**
     * Set invoker daemon.
     * 
     * @param p_daemon
     */
    public void setInvokerDaemon(InvokerDaemon p_daemon) {
        // Replaces the daemon that startService starts and stopService stops; startService fetches
        // a new one only when this is null.
        this.daemon = p_daemon;
    }
    
    
    /**
     * Deploy the whole EJB application.
     */
    public void deploy() {
        this.logger.info("Starting application: " + appName);
        // Only the UNDEPLOYED state deploys; the log line above is written even when this returns.
        if (this.state != APPLICATION_STATE_UNDEPLOYED) {
            return;
        }
        
        String m_Realm = appInfo.getRealm();

        // security related init
        if (null == m_Realm || "".equals(m_Realm) ) {
            this.sm = null;
        } else {
            this.sm = smFactory.createSecurityManager(m_Realm);
            this.sm.setUser2RolesMapping(appInfo.getRealmMapping());
            this.sm.start();
        }

        // reset EJB containers
        if (this.containers == null) {
            this.containers = new Hashtable<String, Container>();
        }
        if(this.messageDrivenContainers == null){
            messageDrivenContainers = new Hashtable<String, MessageDrivenContainer>();
        }
        
        // Containers are made here at deploy time; startService makes them again only after a stop
        // emptied both tables.
        createContainers();

        // initialize web container
        if (this.webControl != null) {
            VirtualHost vhost = this.webControl.getDefaultVirtualHost();
            if (vhost == null) {
                logger.warn("No default host found in WebContainer!");
            } else {
                Iterator webs = this.appInfo.getWebCompList().iterator();
                while (webs.hasNext()) {
                    WebMetaData webData = (WebMetaData) webs.next();
                    // The war path is resolved against the application directory, and the context
                    // path is the context root with a leading slash: a context root "shop" gives
                    // "/shop".
                    File warFile = new File(this.appInfo.getAppPath(), webData
                            .getWebURI());
                    String ctx_path = "/" + webData.getContextRoot();
                    VirtualApp app = vhost.findApp(ctx_path);
                    // An already installed context, a missing war file and a failing vhost.deploy
                    // are each logged and skipped, so deploy can finish with only some of the web
                    // modules installed.
                    if (app != null) {
                        logger.warn("Web application " + ctx_path
                                + " already installed.");
                        continue;
                    }
                    if (!warFile.exists()) {
                        logger.error("War file " + warFile
                                + "does not exist!");
                        continue;
                    }
                    AppContextInfo info = new AppContextInfo(ctx_path, null,
                            webData.getWebURI(), this.appInfo.getAppPath(),
                            appInfo.getRealm(), 
                            appInfo.getEjbName2Jndi(), 
                            appInfo.getEjbName2LocalJndi(),                                 
                            webData.getResRefMapping());
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Installing web application " + ctx_path + "with parent ClassLoader: " + getClassLoader());
                        }
                        // The application class loader is given as the web app's parent class
                        // loader.
                        app = vhost.deploy(info,warFile.toURI().toURL(), this.getClassLoader());
                    } catch (Exception e) {
                        logger.error("Error installing web application "
                                + webData.getWebURI(), e);
                        continue;
                    }
                    // Only apps that installed are recorded, so later start, stop and removal skip
                    // the ones that failed.
                    this.webApps.add(ctx_path);
                    logger.info("Web application " + ctx_path + " installed.");
                }
            }
        }

        // The state must be DEPLOYED before start, because startService returns early in any other
        // state. If start fails, the state stays DEPLOYED.
        this.state = APPLICATION_STATE_DEPLOYED;
        
        try {
            this.start();
        } catch (Exception e) {
            throw new RuntimeException("Failed to start application: " + appName, e);
        }
        
        this.logger.info("Application " + appName + " is started!");
    }
    
    /**
     * Makes and registers the container of each bean of the application.
     */
    private void createContainers() {
        // Message-driven beans get a MessageDrivenContainer that is registered as an MBean before
        // it is configured and initialized. Any failure there ends the loop with a
        // RuntimeException, and beans handled earlier stay in the tables. Other beans get a
        // container from EJBContainerFactory for this MBean server. Both kinds receive the
        // security manager (null without a realm), the naming service, the transaction manager and
        // the security manager factory.
        ObjectName objectName = null;
        for (BeanDeploymentInfo bean : appInfo.getComponentList()) {
            // construct EJB container and register its MBean
            if(bean.isMessageDriven()){
                MessageDrivenContainer mdContainer;
                try{
                    mdContainer = new MessageDrivenContainer(this,bean);
                
                    objectName = new ObjectName("EJBContainer:application=" + appName + ",module=" + 
                            bean.getModuleName() + ",name=" + mdContainer.getBeanName() + ",type=" + 
                        bean.getEjbType());
                    mbServer.registerMBean(mdContainer, objectName);
                    mdContainer.setSecurityManager(this.sm);
                    mdContainer.setNamingservice(this.namingservice);
                    mdContainer.setTransactionManager(ts.getTransactionManager());
                    mdContainer.setSecurityManagerFactory(smFactory);
                    mdContainer.init();
                }catch (MessageDrivenContainerException e){
                    throw new RuntimeException("Failed to  create MessageContainer!", e);
                }catch (JMException j){
                    throw new RuntimeException("Failed to register MessageContainer", j);
                }
                this.addMessageDrivenContainer(mdContainer);
            }else{
                Container container = EJBContainerFactory.getInstance(mbServer).getContainer(this, bean);
                container.setSecurityManager(this.sm);
                container.setNamingservice(this.namingservice);
                container.setTransactionManager(ts.getTransactionManager());
                container.setSecurityManagerFactory(smFactory);
                this.addContainer(container);
            }
            
        }
    }

    /**
     * Stops the application and drops its class loader. When a security manager exists, it removes
     * the authorization managers of the modules and refreshes the installed java.security.Policy.
     * EJB modules are keyed by module name, and web modules by the application path, a separator
     * and the module entry. It then removes each recorded web app from the default host and
     * returns to UNDEPLOYED. stop reports its own failures only by printing them.
     */
    public void undeploy(){
        this.logger.info("Stopping " + this.getAppName());
        
        try{
            this.stop();
        }catch(Exception e){
            throw new RuntimeException("Stop ejb failed",e);
        }
        this.classLoader = null;
        
        if (this.sm != null) {
            Iterator itr = this.getEjbJarModule().iterator();
            while (itr.hasNext()) {
                String policyContextIdentifier = ((String) itr.next());

                this.sm.removeAuthorizationManager(policyContextIdentifier);
            }
            itr = this.getWebJarModule().iterator();
            while (itr.hasNext()) {
                String policyContextIdentifier = this.appInfo.getAppPath()
                        + File.separator + itr.next();

                this.sm.removeAuthorizationManager(policyContextIdentifier);
            }
            Policy.getPolicy().refresh();
        }
        
        // Removal from the host follows the stop; a removal that fails is logged and the remaining
        // contexts are still removed.
        Iterator itr = this.webApps.iterator();
        if (this.webControl != null) {
            VirtualHost vhost = this.webControl.getDefaultVirtualHost();
            if (vhost != null) {
                while (itr.hasNext()) {
                    String ctx = (String) itr.next();

                    try {
                        vhost.remove(ctx);
                    } catch (Exception e) {
                        logger.error("Error stopping web application : "
                                + ctx, e);
                    }
                }
            }
        }
        
        this.state = APPLICATION_STATE_UNDEPLOYED;
        
        this.logger.info("Stopped " + this.getAppName());
    }
    
	public void postRegister(Boolean registrationDone) {
	}
	
	/**
	 * MBean registration hook. Without a supplied name the application registers as
	 * "Application:name=" followed by its name, e.g. "Application:name=shop". It keeps the server
	 * in mbServer, which createContainers and stopService use for the container MBeans.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
        if (name == null) {
            name = new ObjectName("Application:name=" + this.appName);
        }

        this.mbServer = server;
		
		return name;
	}

    public ApplicationInfo getAppInfo() {
        return this.appInfo;
    }
    
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }
    
    public List getWebJarModule() {
        return this.appInfo.getWebJarModule();
    }

    public List getEjbJarModule() {
        return this.appInfo.getEjbJarModule();
    }
   
    /**
     * Returns the EJB jar modules of this application, each with the
     * object names of its EJBs.
     * 
     * @return
     */
    public List<EJBJarModule> getEjbJarModules() {
        // Makes one object name per bean, groups them by module name, then wraps each group in an
        // EJBJarModule. Hashtable key order is unspecified, so the order of modules in the result
        // is too. On an exception it logs and returns the modules added so far, which is none if
        // the failure came while grouping.
        List<EJBJarModule> result = new ArrayList<EJBJarModule>();
        try {
            Hashtable<String,List<ObjectName>> ejbJarModules = 
                new Hashtable<String,List<ObjectName> >();
    
            List<BeanDeploymentInfo> ejbLists =
                appInfo.getComponentList();
            for (BeanDeploymentInfo info : ejbLists) {
                
                // Same name pattern as the container MBeans, but the name key uses the EJB name
                // from the deployment info.
                ObjectName objectName = new ObjectName("EJBContainer:application=" + 
                        appName + ",module=" + info.getModuleName() + ",name=" + 
                        info.getEjbName() + ",type=" + info.getEjbType());
                
                String name = info.getModuleName();
                
                if(ejbJarModules.containsKey(name)){
                    ejbJarModules.get(name).add(objectName);
                }else{
                    List<ObjectName> list = new ArrayList<ObjectName>();
                    list.add(objectName);
                    ejbJarModules.put(name, list);
                }
            }
            
            Enumeration keys = ejbJarModules.keys();
            
            while(keys.hasMoreElements()){
             
                String ejbJarName = (String)keys.nextElement();
                
                EJBJarModule ejbJar = new EJBJarModule(ejbJarName,
                                        ejbJarModules.get(ejbJarName));
                
                result.add(ejbJar);
            }
            
        } catch(Exception e) {
            logger.error("Error in getting EJB Jar Modules", e);
        }
        
        return result;
    }

    /**
     * Returns the object names of the EJBs of the given module,
     * or null on error.
     * 
     * @param modulename
     * @return
     */
    public List<ObjectName> getEJBListByModule(String modulename) {
        // Module names match ignoring case, so "Orders.jar" selects the beans of "orders.jar". No
        // match gives an empty list, and a null argument matches nothing. Only an exception, such
        // as a malformed object name, gives null.
        List<ObjectName> result = new ArrayList<ObjectName>();
        
        try {
            List<BeanDeploymentInfo> ejbList =
                appInfo.getComponentList();
            
            ObjectName objectName = null;
            
            for(BeanDeploymentInfo info : ejbList) {
                if (info.getModuleName().equalsIgnoreCase(modulename)) {
                    objectName = new ObjectName("EJBContainer:application=" + 
                            appName + ",module=" + info.getModuleName() + ",name=" + 
                            info.getEjbName() + ",type=" + info.getEjbType());

                    result.add(objectName);
                }
            }

            
            return result;
        } catch(Exception e) {
            logger.error("Error in getting EJB list by module name", e);
            return null;
        }
       
    }
    
    public String getAppName() {
        return this.appName;
    }

    /**
     * Returns a live view of the table's values, so it shows later additions and the clear done by
     * stopService.
     */
    public Collection getContainers() {
        return this.containers.values();
    }

    /**
     * Looks up by EJB name; null when absent, including after stopService cleared the table.
     */
    public Container getContainer(String p_name) {
        return this.containers.get(p_name);
    }

    private void addContainer(Container p_con) {
        // Keys by the EJB name from the deployment info, the key getContainer looks up.
        containers.put(p_con.getBDI().getEjbName(), p_con);
    }
    private void addMessageDrivenContainer(MessageDrivenContainer p_con){
        messageDrivenContainers.put(p_con.getBDI().getEjbName(), p_con);
    }
 private Collection<MessageDrivenContainer> getMessageDrivenContainers(){
     return messageDrivenContainers.values();
 }
    public void setNamingservice(NamingServiceInterface namingservice) {
        this.namingservice = namingservice;
    }

    public void setTransactionService(TransactionServiceInterface ts) {
        this.ts = ts;
    }

    public void setSecurityManagerFactory(SecurityManagerFactory smFactory){
        this.smFactory = smFactory;
    }    
    
    public void setWebContainer(WCController webControl) {
        this.webControl = webControl;
    }



}
