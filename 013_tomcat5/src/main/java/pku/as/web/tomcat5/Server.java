/*
 * Runs an embedded Catalina engine as a web-container service. The constructor builds a
 * StandardEngine, addProperties keeps a list of connectors keyed by port, virtual hosts become
 * engine children, and startService and stopService start and stop the engine and every listed
 * connector. Every read or write of instance state goes through a private _getX/_setX pair: it
 * uses the plain field, or asks the instance manager through getterCallback/setterCallback when
 * the manager has registered that field name. Each public method likewise wraps its body in
 * entryCallback and exitCallback when the manager has registered that method, so the flags set in
 * _setComponentManager decide where state lives and who sees the calls. Connectors added before
 * startService are created and initialized but only started once the engine is running; connectors
 * added after that start at once.
 */
package pku.as.web.tomcat5;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import org.apache.catalina.Container;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.EngineConfig;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.container.web.VirtualHost;
import pku.as.container.web.WCController;
import pku.as.container.web.WCManager;
import pku.as.web.tomcat5.cache.CacheConfigManager;

/**
 * Implements the MBean, the web-container controller and the POJO interfaces on top of
 * ServiceBase. Each instance registers itself with WCManager in its constructor and deregisters in
 * stopService.
 */
public class Server extends ServiceBase implements ServerMBean, WCController, Pojo
{
    /**
     * Instance manager passed to the constructor. It receives the field getter/setter callbacks
     * and the method entry/exit callbacks, and getComponentInstance returns it.
     */
    private InstanceManager _cm;
    /**
     * Logger.
     */
    private static Log log=LogFactory.getLog( Server.class );

    /**
     * Each _F flag is true when the manager lists the matching field name among its registered
     * fields. The flags are set once in _setComponentManager and only read after that.
     */
    private boolean _Flog;

    /**
     * Service name.
     */
    private boolean _FSERVICE_NAME;
    private final static String SERVICE_NAME="WebContainer";
    
    private boolean _FDEFAULT_MINPROCESSORS;
    private static final int DEFAULT_MINPROCESSORS=5;
    private boolean _FDEFAULT_MAXPROCESSORS;
    private static final int DEFAULT_MAXPROCESSORS=500;
    
    /** Is the instance started? */
    private boolean _Fstarted;
    /**
     * True only from a successful engine start in startService until stopService begins.
     * addProperties reads it to decide whether a new connector is started immediately.
     */
    private boolean started;

    /** Our Catalina Engine instance. */
    private boolean _Fengine;
    /**
     * Created in the constructor and never replaced. Connectors are attached to it in
     * addProperties, and hosts in addStandardHost.
     */
    protected StandardEngine engine;

    /** The Connector supported. */
    private boolean _Fconnectors;
    /**
     * Holds every connector created by addProperties, with at most one per port because
     * addProperties rejects duplicates. The list object is also the monitor for adding, removing
     * and the start loop.
     */
    private LinkedList<Connector> connectors;

    /** Connector default properties. */
    private boolean _FdefaultConnectorProps;
    /**
     * Static defaults shared by every instance. addConnector uses them as the default layer of a
     * fresh Properties, so per-connector values override them without changing this table.
     */
    private static Properties defaultConnectorProps=new Properties();

    /** Should we use caching? */
    private boolean _FuseCache;
    /**
     * Read only in startService, where true makes it load the cache configuration before the
     * engine starts.
     */
    protected boolean useCache;

    /** Debug level. */
    private boolean _Fdebug;
    protected int debug;

    /** Class loader for this container and deployed applications. */
    private boolean _FownClassLoader;
    /**
     * Set in the constructor to the loader of this class and installed as the engine's parent
     * loader. addStandardHost passes that loader on to each host.
     */
    private ClassLoader ownClassLoader;

    static{
        // set some default values for Connectors.
        defaultConnectorProps.put("maxThreads","100");
        // Values are stored as strings because Properties.getProperty, which addProperties uses to
        // copy them, returns null for non-String values. A caller's own entry, such as
        // maxThreads=200, overrides the value here.
        defaultConnectorProps.put("minSpareThreads","25");
        defaultConnectorProps.put("maxSpareThreads","75");
        defaultConnectorProps.put("acceptCount","50");
        defaultConnectorProps.put("maxHttpHeaderSize","8192");
        defaultConnectorProps.put("connectionTimeout","20000");
        defaultConnectorProps.put("disableUploadTimeout","true");
        defaultConnectorProps.put("enableLookups","true");
    }

    /**
     * Returns the plain field unless the manager registered "started", in which case the manager's
     * boxed value is unboxed. The same pattern holds for every accessor below, so state must be
     * read and written only through these pairs.
     */
    private boolean _getstarted(){
        if (!_Fstarted){
            return started;
        } else {
            return ((Boolean) _cm.getterCallback("started")).booleanValue();
        }
    }

    /**
     * The value is boxed because setterCallback takes an Object. When the field is registered, the
     * plain field is left untouched.
     */
    private void _setstarted(boolean _tmp_started){
        if (!_Fstarted){
            started = _tmp_started;
        } else {
            Boolean _tmp_prim_started = new Boolean(_tmp_started);
            _cm.setterCallback("started",_tmp_prim_started );
        }
    }

    private StandardEngine _getengine(){
        if (!_Fengine){
            return engine;
        } else {
            return (StandardEngine) _cm.getterCallback("engine");
        }
    }

    private void _setengine(StandardEngine _tmp_engine){
        if (!_Fengine){
            engine = _tmp_engine;
        } else {
            _cm.setterCallback("engine",_tmp_engine );
        }
    }

    private LinkedList _getconnectors(){
        if (!_Fconnectors){
            return connectors;
        } else {
            return (LinkedList) _cm.getterCallback("connectors");
        }
    }

    private void _setconnectors(LinkedList _tmp_connectors){
        if (!_Fconnectors){
            connectors = _tmp_connectors;
        } else {
            _cm.setterCallback("connectors",_tmp_connectors );
        }
    }

    private boolean _getuseCache(){
        if (!_FuseCache){
            return useCache;
        } else {
            return ((Boolean) _cm.getterCallback("useCache")).booleanValue();
        }
    }

    private void _setuseCache(boolean _tmp_useCache){
        if (!_FuseCache){
            useCache = _tmp_useCache;
        } else {
            Boolean _tmp_prim_useCache = new Boolean(_tmp_useCache);
            _cm.setterCallback("useCache",_tmp_prim_useCache );
        }
    }

    private int _getdebug(){
        if (!_Fdebug){
            return debug;
        } else {
            return ((Integer) _cm.getterCallback("debug")).intValue();
        }
    }

    private void _setdebug(int _tmp_debug){
        if (!_Fdebug){
            debug = _tmp_debug;
        } else {
            Integer _tmp_prim_debug = new Integer(_tmp_debug);
            _cm.setterCallback("debug",_tmp_prim_debug );
        }
    }

    private ClassLoader _getownClassLoader(){
        if (!_FownClassLoader){
            return ownClassLoader;
        } else {
            return (ClassLoader) _cm.getterCallback("ownClassLoader");
        }
    }

    private void _setownClassLoader(ClassLoader _tmp_ownClassLoader){
        if (!_FownClassLoader){
            ownClassLoader = _tmp_ownClassLoader;
        } else {
            _cm.setterCallback("ownClassLoader",_tmp_ownClassLoader );
        }
    }



    private boolean _M$initorg_apache_felix_ipojo_InstanceManager;
    /**
     * _setComponentManager must run first: every accessor and every _M flag depends on _cm and on
     * the flags that call sets. Reordering it would read unset flags and bypass the manager.
     */
    public Server(org.apache.felix.ipojo.InstanceManager _manager){
        _setComponentManager(_manager);
        if (_M$initorg_apache_felix_ipojo_InstanceManager) {
            _cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        }
        // Initial values go through the setters, so a manager that registered these fields holds
        // them instead of the plain fields.
        _setstarted(false);
        _setconnectors(new LinkedList<Connector>());
        _setuseCache(false);
        _setdebug(0);
        _setownClassLoader(null);
        _setengine(new StandardEngine());
        // EngineConfig is attached as a lifecycle listener, so it observes the engine's start and
        // stop events.
        EngineConfig config=new EngineConfig();
        _getengine().addLifecycleListener(config);
        _getengine().setName("PKUASWebContainer");
        
        // setup C-L hierachy
        _setownClassLoader(this.getClass().getClassLoader());
        // Hosts added later copy this parent loader in addStandardHost, so all web applications
        // sit under the loader of this class.
        _getengine().setParentClassLoader(_getownClassLoader());
        
        // register our instance
        WCManager.register(this);
        // A constructor has no result, so the exit callback receives null.
        Object result = null;
        if (_M$initorg_apache_felix_ipojo_InstanceManager) {
            _cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager",result);
        }
    }

    private boolean _MsetUseCacheboolean;
    /**
     * The flag is read only in startService, so a change takes effect on the next start, not on a
     * running instance.
     */
    public void setUseCache( boolean uc ){
        if (_MsetUseCacheboolean) {
            _cm.entryCallback("setUseCacheboolean");
        }
        _setuseCache(uc);
        Object result = null;
        if (_MsetUseCacheboolean) {
            _cm.exitCallback("setUseCacheboolean",result);
        }
    }

    private boolean _MisUseCache;
    /**
     * The result is boxed so the exit callback can receive an Object. The boxed value is then
     * unboxed and returned.
     */
    public boolean isUseCache(){
        if (_MisUseCache) {
            _cm.entryCallback("isUseCache");
        }
        boolean result=_getuseCache();
        Boolean _tmp_result = new Boolean(result);
        if (_MisUseCache) {
            _cm.exitCallback("isUseCache",_tmp_result);
        }
        return _tmp_result.booleanValue();
    }

    private boolean _MgetContainerClassLoader;
    /**
     * Returns the loader set in the constructor, the one that loaded this class, unless a
     * registered field manager supplies another.
     */
    public ClassLoader getContainerClassLoader(){
        if (_MgetContainerClassLoader) {
            _cm.entryCallback("getContainerClassLoader");
        }
        ClassLoader result=_getownClassLoader();
        if (_MgetContainerClassLoader) {
            _cm.exitCallback("getContainerClassLoader",result);
        }
        return result;
    }


    private boolean _MgetDebug;
    /**
     * The debug level is only stored and returned here; no other method in this class reads it.
     */
    public int getDebug(){
        if (_MgetDebug) {
            _cm.entryCallback("getDebug");
        }
        int result=_getdebug();
        Integer _tmp_result = new Integer(result);
        if (_MgetDebug) {
            _cm.exitCallback("getDebug",_tmp_result);
        }
        return _tmp_result.intValue();
    }

    private boolean _MsetDebugint;
    public void setDebug(int lDebug) {
        if (_MsetDebugint) {
            _cm.entryCallback("setDebugint");
        }
        _setdebug(lDebug);
        Object result = null;
        if (_MsetDebugint) {
            _cm.exitCallback("setDebugint",result);
        }
    }

    // ----------------------------------------------------------------
    //  Connector Methods.
    // ----------------------------------------------------------------
    private boolean _MfindConnectorint;
    /**
     * Linear scan that compares each Connector.getPort with the argument and returns the first
     * match. For example, with connectors on 8080 and 8443, port 8443 returns the second one and
     * port 9000 returns null.
     */
    private Connector findConnector(int port){
        if (_MfindConnectorint) {
            _cm.entryCallback("findConnectorint");
        }
        Iterator<Connector> iter=_getconnectors().iterator();
        while( iter.hasNext() ){
            Connector conn=iter.next();
            if( conn.getPort()==port ){
                Connector result = conn;
                if (_MfindConnectorint) {
                    _cm.exitCallback("findConnectorint",result);
                }
                return result;
            }
        }
        Connector result = null;
        if (_MfindConnectorint) {
            _cm.exitCallback("findConnectorint",result);
        }
        return result;
    }

    private boolean _MaddConnectorintjava_lang_String;
    /**
     * Layers port and protocol over the shared defaults and passes them on as type "Connector".
     * Port checks happen in addProperties, so addConnector(0, ...) only logs an error. For
     * addConnector(8080,"HTTP/1.1"), protocol is removed from the top layer, leaving port plus the
     * eight defaults: nine setProperty calls.
     */
    public void addConnector(int port,String protocol){
        if (_MaddConnectorintjava_lang_String) {
            _cm.entryCallback("addConnectorintjava_lang_String");
        }
        Properties props=new Properties(defaultConnectorProps);
        props.setProperty("port",Integer.toString(port));
        props.setProperty("protocol",protocol);
        addProperties(props,"Connector");
        Object result = null;
        if (_MaddConnectorintjava_lang_String) {
            _cm.exitCallback("addConnectorintjava_lang_String",result);
        }
    }

    private boolean _MsetConnectorPropertyintjava_lang_Stringjava_lang_String;
    /**
     * A port with no connector is logged only at debug level and the call returns normally.
     * Otherwise the pair goes to Connector.setProperty, including on a connector that is already
     * running.
     */
    public void setConnectorProperty(int port,String key,String value){
        if (_MsetConnectorPropertyintjava_lang_Stringjava_lang_String) {
            _cm.entryCallback("setConnectorPropertyintjava_lang_Stringjava_lang_String");
        }
        Connector conn=findConnector(port);
        if( conn==null ){
            if( log.isDebugEnabled() ){
                log.debug("Connector at port "+port+" not found.");
            }
            Object result = null;
            if (_MsetConnectorPropertyintjava_lang_Stringjava_lang_String) {
                _cm.exitCallback("setConnectorPropertyintjava_lang_Stringjava_lang_String",result);
            }
            return;
        }
        conn.setProperty(key,value);
        Object result = null;
        if (_MsetConnectorPropertyintjava_lang_Stringjava_lang_String) {
            _cm.exitCallback("setConnectorPropertyintjava_lang_Stringjava_lang_String",result);
        }
    }

    private boolean _MgetConnectorPropertyintjava_lang_String;    
    /**
     * Returns null both when no connector uses the port and when the connector gives null for the
     * key, so a caller cannot tell these two cases apart.
     */
    public Object getConnectorProperty(int port,String key){
        Object result = null;
        if (_MgetConnectorPropertyintjava_lang_String) {
            _cm.entryCallback("getConnectorPropertyintjava_lang_String");
        }
        Connector conn=findConnector(port);
        if( conn==null ){
            if( log.isDebugEnabled() ){
                log.debug("Connector at port "+port+" not found.");
            }
            if (_MgetConnectorPropertyintjava_lang_String) {
                _cm.exitCallback("getConnectorPropertyintjava_lang_String",result);
            }
            return result;
        }
        result= conn.getProperty(key);
        if (_MgetConnectorPropertyintjava_lang_String) {
            _cm.exitCallback("getConnectorPropertyintjava_lang_String",result);
        }
        return result;
    }

    private boolean _MpauseConnectorint;
    /**
     * Both a missing connector and a failed pause are only logged at debug level, so the caller
     * gets no signal either way.
     */
    public void pauseConnector(int port){
        if (_MpauseConnectorint) {
            _cm.entryCallback("pauseConnectorint");
        }
        Connector conn=findConnector(port);
        if( conn==null ){
            if( log.isDebugEnabled() ){
                log.debug("Connector at port "+port+" not found.");
            }
            Object result = null;
            if (_MpauseConnectorint) {
                _cm.exitCallback("pauseConnectorint",result);
            }
            return;
        } else {
            try{
                conn.pause();
            } catch( Exception e ){
                if( log.isDebugEnabled() ){
                    log.debug("Pausing Connector at port "+port+" failed.",e);
                }
            }
        }
        Object result = null;
        if (_MpauseConnectorint) {
            _cm.exitCallback("pauseConnectorint",result);
        }
    }

    private boolean _MresumeConnectorint;
    /**
     * Mirrors pauseConnector: a missing connector or a failed resume is logged at debug level and
     * otherwise ignored.
     */
    public void resumeConnector(int port){
        if (_MresumeConnectorint) {
            _cm.entryCallback("resumeConnectorint");
        }
        Connector conn=findConnector(port);
        if( conn==null ){
            if( log.isDebugEnabled() ){
                log.debug("Connector at port "+port+" not found.");
            }
            Object result = null;
            if (_MresumeConnectorint) {
                _cm.exitCallback("resumeConnectorint",result);
            }
            return;
        } else {
            try{
                conn.resume();
            } catch( Exception e ){
                if( log.isDebugEnabled() ){
                    log.debug("Resuming Connector at port "+port+" failed.",e);
                }
            }
        }
        Object result = null;
        if (_MresumeConnectorint) {
            _cm.exitCallback("resumeConnectorint",result);
        }
    }
    
    
    // ----------------------------------------------------------
    // MBean lifecycle
    // ----------------------------------------------------------
    private boolean _MaddPropertiesjava_util_Propertiesjava_lang_String;
    /**
     * Only type "Connector" is handled; any other type is logged and ignored. The connector is
     * created and initialized here; before the service has started it is not started, and
     * startService starts the connectors in the list. Once the service runs it is started here.
     */
    public void addProperties(Properties props,String type){
        if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
            _cm.entryCallback("addPropertiesjava_util_Propertiesjava_lang_String");
        }
        // type must be non-null, since equals is called on it.
        if( type.equals("Connector") ){
            String portStr=props.getProperty("port");
            int port=-1;
            try{
                // Integer.parseInt throws NumberFormatException for null as well as for
                // non-numeric text. So a missing "port", or a value such as "8080x", ends at -1
                // and is rejected just below.
                port=Integer.parseInt(portStr);
            }catch(NumberFormatException nfe){
                port=-1;
            }
            // Accepts the TCP port range 1 to 65535. For example, 0 or 70000 is logged as an error
            // and no connector is created.
            if( port>=1 && port<=65535 ){
                // good port number.
            } else {
                log.error("Invalid port number detected in Connector declaration.");
                Object result = null;
                if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
                    _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",result);
                }
                return;
            }
            
            // check if this port is already taken.
            Connector conn=findConnector(port);
            // The existing connector on that port is kept unchanged; removeConnector must run
            // before the port can be reused.
            if( conn!=null ){
                if( log.isErrorEnabled() ){
                    log.error("A Connector has already been defined at port: "+port+". Remove that first.");
                }
                Object result = null;
                if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
                    _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",result);
                }
                return;
            }
            
            // instantiate the connector whose protocol is demanded.
            String protocol=props.getProperty("protocol");
            // remove takes "protocol" out of the top layer only, which keeps it out of the copy
            // loop below. addConnector always sets it there, so that removal succeeds for calls
            // coming through addConnector.
            if( protocol==null ) protocol="HTTP/1.1";
            else props.remove("protocol");

            try{
                conn=new Connector(protocol);
                // setProperty("port") only reaches the protocol handler: the connector's own port
                // names its MBean and is what findConnector compares.
                conn.setPort(port);
                // dump all properties to the connector
                {
                    // propertyNames also lists the keys of the defaults layer, so every default
                    // that is not overridden reaches the connector. "port" itself is copied here
                    // too.
                    Enumeration names=props.propertyNames();
                    while( names.hasMoreElements() ){
                        String key=(String)names.nextElement();
                        conn.setProperty(key, props.getProperty(key));
                    }
                }
                // The connector is bound to the engine before initialize, so its requests are
                // handed to this engine. Start is left to later code.
                conn.setContainer(_getengine());
                conn.initialize();
            }catch(Exception e){
                if( log.isErrorEnabled() ){
                    log.error("Unable to create Connector at port: "+port,e);
                }
                Object result = null;
                if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
                    _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",result);
                }
                return;
            }
            
            // organize connectors for stopping/removal.
            Throwable error=null;
            // The add runs under the list's monitor, the same lock that removeConnector and the
            // start loop in startService use. Any Throwable is caught so the exit callback can
            // report it before it is rethrown.
            synchronized(_getconnectors()){
                try{
                    _getconnectors().add(conn);
                }catch(Throwable t){
                    error=t;
                }
            }
            if( error!=null ){
                // report the failure to the instance manager and propagate it
                if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
                    _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",error);
                }
                // rethrow lets even a checked Throwable escape without a throws clause. Writing it
                // as a throw statement tells the compiler this path ends here.
                throw rethrow(error);
            }
            // Only when the service is already running is the connector started here. A start
            // failure is logged, and the connector stays in the list.
            if( _getstarted() ){
                try{
                    conn.start();
                } catch(LifecycleException le){
                    log.error("Unable to start connector at port: "+port+".",le);
                }
            }
            if( log.isInfoEnabled() ){
                log.info("Added Connector at port: "+port);
            }
        } else {
            // other handlings.
            log.warn("Unknown property type: "+type);
        }
        Object result = null;
        if (_MaddPropertiesjava_util_Propertiesjava_lang_String) {
            _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String",result);
        }
    }

    private boolean _MremoveConnectorint;
    /**
     * Under the list's monitor, stops each connector on the port that reports isAvailable and
     * drops it with iter.remove, which avoids ConcurrentModificationException during the loop. A
     * stop failure is logged but the connector is still removed. An unknown port does nothing.
     */
    public void removeConnector(int port){
        if (_MremoveConnectorint) {
            _cm.entryCallback("removeConnectorint");
        }
        Throwable error=null;
        synchronized(_getconnectors()){
            try{
                Iterator<Connector> iter=_getconnectors().iterator();
                while( iter.hasNext() ){
                    Connector conn=iter.next();
                    if( conn.getPort()==port ){
                        if( conn.isAvailable() ){
                            try{
                                conn.stop();
                            }catch(Exception e){
                                log.error("Error stopping connector.", e);
                            }
                        }
                        iter.remove();
                    }
                }
            }catch(Throwable t){
                error=t;
            }
        }
        if( error!=null ){
            // report the failure to the instance manager and propagate it
            if (_MremoveConnectorint) {
                // The caught Throwable, not null, is passed as the result, so the manager sees the
                // failure before it propagates.
                _cm.exitCallback("removeConnectorint",error);
            }
            throw rethrow(error);
        }
        Object result = null;
        if (_MremoveConnectorint) {
            _cm.exitCallback("removeConnectorint",result);
        }
    }

    private boolean _MaddStandardHostpku_as_container_web_VirtualHost;
    /**
     * Only HostWrapper instances are accepted; anything else is logged and ignored without an
     * exception, despite the throws clause. The cast to StandardHost depends on HostWrapper being
     * one.
     */
    public void addStandardHost(VirtualHost deployer) throws IllegalArgumentException{
        if (_MaddStandardHostpku_as_container_web_VirtualHost) {
            _cm.entryCallback("addStandardHostpku_as_container_web_VirtualHost");
        }
        // we only takes HostWrapper out of here
        if( !(deployer instanceof HostWrapper) ){
            log.error("Trying to bind wrong Deployer type. Check your Service configuration file.");
            Object result = null;
            if (_MaddStandardHostpku_as_container_web_VirtualHost) {
                _cm.exitCallback("addStandardHostpku_as_container_web_VirtualHost",result);
            }
            return;
        }
        
        StandardHost host=(StandardHost) deployer;

        // set C-L hier
        host.setParentClassLoader(_getengine().getParentClassLoader());

        // The parent loader is set before addChild, so the host already has this container's
        // loader when the engine takes it in.
        _getengine().addChild(host);
        
        log.info( "Added VirtualHost: "+((HostWrapper)deployer).getBeanName() );
        Object result = null;
        if (_MaddStandardHostpku_as_container_web_VirtualHost) {
            _cm.exitCallback("addStandardHostpku_as_container_web_VirtualHost",result);
        }
    }

    private boolean _MsetDefaultDeployerjava_lang_String;
    /**
     * The name becomes the engine's default host, which getDefaultVirtualHost resolves later. It
     * is not checked against the existing children.
     */
    public void setDefaultDeployer(String name){
        if (_MsetDefaultDeployerjava_lang_String) {
            _cm.entryCallback("setDefaultDeployerjava_lang_String");
        }
        _getengine().setDefaultHost(name);
        log.debug("Set default deployer: "+name);
        Object result = null;
        if (_MsetDefaultDeployerjava_lang_String) {
            _cm.exitCallback("setDefaultDeployerjava_lang_String",result);
        }
    }

    private boolean _MgetHostNames;
    /**
     * Children that are not Host instances are logged and skipped but stay in the engine, unlike
     * in getVirtualHosts.
     */
    public String[] getHostNames(){
        if (_MgetHostNames) {
            _cm.entryCallback("getHostNames");
        }
        Container[] hosts=_getengine().findChildren();
        ArrayList<String> names=new ArrayList<String>();
        for(int i=0;i<hosts.length;i++){
            if( !(hosts[i] instanceof Host) ){
                log.warn("Non Host container as Engine child.");
            } else {
                names.add(hosts[i].getName());
            }
        }
        String[] result=names.toArray(new String[0]);
        if (_MgetHostNames) {
            _cm.exitCallback("getHostNames",result);
        }
        return result;
    }

    private boolean _MgetVirtualHosts;
    /**
     * Has a side effect: any child that is not a VirtualHost is removed from the engine. For
     * example, with children hostA (a VirtualHost) and X (not one), the result is [hostA] and X is
     * gone from the engine.
     */
    public VirtualHost[] getVirtualHosts(){
        if (_MgetVirtualHosts) {
            _cm.entryCallback("getVirtualHosts");
        }
        Container[] hosts=_getengine().findChildren();
        ArrayList<VirtualHost> vhosts=new ArrayList<VirtualHost>();
        for(int i=0;i<hosts.length;i++){
            try{
                // must be VirtualHost instances
                vhosts.add((VirtualHost)hosts[i]);
            } catch( ClassCastException e ){
                log.warn("Wrong Host instance found, removing.");
                _getengine().removeChild(hosts[i]);
            }
        }
        VirtualHost[] result=vhosts.toArray(new VirtualHost[0]);
        if (_MgetVirtualHosts) {
            _cm.exitCallback("getVirtualHosts",result);
        }
        return result;
    }

    private boolean _MgetDefaultVirtualHost;
    /**
     * Returns null when no default host name is set. Otherwise it defers to findHost, which also
     * returns null when the named child is missing or is not a HostWrapper.
     */
    public VirtualHost getDefaultVirtualHost(){
        VirtualHost result = null;
        if (_MgetDefaultVirtualHost) {
            _cm.entryCallback("getDefaultVirtualHost");
        }
        String name=_getengine().getDefaultHost();
        if( name==null ) {
            result = null;
            if (_MgetDefaultVirtualHost) {
                _cm.exitCallback("getDefaultVirtualHost",result);
            }
            return result;
        }
        
        result=findHost(name);
        if (_MgetDefaultVirtualHost) {
            _cm.exitCallback("getDefaultVirtualHost",result);
        }
        return result;
    }

    private boolean _MfindHostjava_lang_String;
    /**
     * Only HostWrapper children count, so a child with that name that is not a HostWrapper also
     * yields null.
     */
    public VirtualHost findHost(String name){
        VirtualHost result = null;
        if (_MfindHostjava_lang_String) {
            _cm.entryCallback("findHostjava_lang_String");
        }
        Container con=_getengine().findChild(name);
        if( con!=null && (con instanceof HostWrapper) ) {
            result = (VirtualHost) con;
        } else result = null;
        if (_MfindHostjava_lang_String) {
            _cm.exitCallback("findHostjava_lang_String",result);
        }
        return result;
    }

    private boolean _MremoveHostjava_lang_String;
    /**
     * Looks the host up by name, logs an error when it is absent, then asks the engine to remove
     * whatever was found.
     */
    public void removeHost(String hostName){
        if (_MremoveHostjava_lang_String) {
            _cm.entryCallback("removeHostjava_lang_String");
        }
        // find first
        Container con=_getengine().findChild(hostName);
        if( con==null ) {
            log.error("Can not find host: "+hostName);
        }
        // then remove
        _getengine().removeChild(con);
        Object result = null;
        if (_MremoveHostjava_lang_String) {
            _cm.exitCallback("removeHostjava_lang_String",result);
        }
    }

    private boolean _MgetFullName;
    /**
     * Appends the inherited instanceName in parentheses when it is set. For example, "web1" gives
     * "WebContainer(web1)", and null gives "WebContainer".
     */
    private String getFullName(){
        if (_MgetFullName) {
            _cm.entryCallback("getFullName");
        }
        StringBuffer buff=new StringBuffer();
        buff.append(SERVICE_NAME);
        if( instanceName!=null ) buff.append("("+instanceName+")");
        String result = buff.toString();
        if (_MgetFullName) {
            _cm.exitCallback("getFullName",result);
        }
        return result;
    }

    private boolean _MstartService;
    /**
     * Order matters: web.home, Catalina system properties, the already-started guard, naming,
     * cache, engine start, and only then the connectors. Early failures return normally without
     * throwing and leave started false.
     */
    public void startService() throws Exception {
        if (_MstartService) {
            _cm.entryCallback("startService");
        }
        log.info("Starting "+getFullName()+"...");
        // read "web.home"
        String home=System.getProperty("web.home");
        // Without web.home nothing starts and no exception is raised; started stays false and
        // connectors stay unstarted.
        if( home==null ){
            log.error("\"web.home\" property not set!");
            Object result = null;
            if (_MstartService) {
                _cm.exitCallback("startService",result);
            }
            return;
        }
        
        // use the same value for tomcat
        System.setProperty("catalina.home",home);
        // These are set before the already-started check, so a repeated call rewrites them with
        // the same home value.
        System.setProperty("catalina.base",home);

        if( _getstarted() ){
            log.error(getFullName()+" already started!");
            Object result = null;
            if (_MstartService) {
                _cm.exitCallback("startService",result);
            }
            return;
        }
        
        System.setProperty("catalina.useNaming", "true");
        String containerFactory="pku.as.naming";
        String oldFactory=System.getProperty("java.naming.factory.url.pkgs");
        // Prepends this package prefix to any existing list. For example, "org.x" becomes
        // "pku.as.naming:org.x". JNDI searches the colon-separated prefixes in order, so this
        // prefix is tried first.
        if( oldFactory!=null ) containerFactory=containerFactory+":"+oldFactory;
        System.setProperty("java.naming.factory.url.pkgs", containerFactory);

        // The cache configuration is read from webcache.xml in the ConfigHome directory before the
        // engine starts. This runs only when useCache is true.
        if( _getuseCache() ){
            String confDir=System.getProperty("ConfigHome");
            CacheConfigManager.initInstance( new File(confDir,"webcache.xml") );
        }
        
        try {
            // If the engine fails to start, the error is logged, the method returns without
            // throwing, started stays false and no connector is started.
            _getengine().start();
        } catch (org.apache.catalina.LifecycleException e) {
            log.error("Error trying to start WebContainer! "+e.getMessage());
            Object result = null;
            if (_MstartService) {
                _cm.exitCallback("startService",result);
            }
            return;
        }
        
        // everything ok
        _setstarted(true);
        
        // start connectors.
        Throwable error=null;
        // started is already true here, so an addProperties call from now on starts its own
        // connector. The list's monitor keeps adds and removes out during this loop. An empty list
        // only warns, and a failed connector is logged while the loop goes on.
        synchronized(_getconnectors()){
            try{
                if( _getconnectors().isEmpty() )
                    log.warn("No connector defined for this instance of webcontainer.");
                else {
                    Iterator<Connector> iter=_getconnectors().iterator();
                    while( iter.hasNext() ){
                        Connector conn=iter.next();
                        try{
                            conn.start();
                        } catch(LifecycleException le){
                            log.error("Unable to start connector at port: "+conn.getPort()+".");
                        }
                    }
                }
            }catch(Throwable t){
                error=t;
            }
        }
        // A Throwable from the loop is reported to the exit callback, then rethrown unchanged
        // through rethrow.
        if( error!=null ){
            // report the failure to the instance manager and propagate it
            if (_MstartService) {
                _cm.exitCallback("startService",error);
            }
            throw rethrow(error);
        }
        Object result = null;
        if (_MstartService) {
            _cm.exitCallback("startService",result);
        }
    }

    private boolean _MstopService;
    /**
     * Reverses startService: it clears started, deregisters from WCManager, stops each connector,
     * then stops the engine. Connector stop failures are logged and the loop continues. An
     * exception from engine.stop propagates, in which case the exit callback is not reached.
     */
    public void stopService() throws Exception{
        if (_MstopService) {
            _cm.entryCallback("stopService");
        }
        log.info("Stopping "+getFullName()+"...");
        if( !_getstarted() ) {
            log.warn("WebContainer not started!");
            Object result = null;
            if (_MstopService) {
                _cm.exitCallback("stopService",result);
            }
            return;
        }

        // everything ok just go
        _setstarted(false);
        
        // first deregister from WCManager
        WCManager.deregister(this);
        
        // stop connectors.
        Iterator<Connector> iter=_getconnectors().iterator();
        while( iter.hasNext() ){
            Connector conn=iter.next();
            try{
                conn.stop();
            }catch(Exception e){
                log.error(e);
            }
        }

        _getengine().stop();
        
        if (_MstopService) {
            _cm.exitCallback("stopService",null);
        }
    }
    
    private boolean _MgetServiceName;
    /**
     * Returns the constant "WebContainer", without the instance name that getFullName adds.
     */
    public String getServiceName() {
        if (_MgetServiceName) {
            _cm.entryCallback("getServiceName");
        }
        String result=SERVICE_NAME;
        if (_MgetServiceName) {
            _cm.exitCallback("getServiceName",result);
        }
        return result;
    }

    /**
     * Stores the manager, then sets an _F flag for each registered field name and an _M flag for
     * each registered method id. A method id is its name followed by parameter type names with
     * dots as underscores, such as "addConnectorintjava_lang_String". With a null set, the
     * matching flags stay false.
     */
    private void _setComponentManager(org.apache.felix.ipojo.InstanceManager manager){
        _cm = manager;
        Set registredFields = _cm.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("debug")) {
                _Fdebug = true;
            }
            if (registredFields.contains("engine")) {
                _Fengine = true;
            }
            if (registredFields.contains("DEFAULT_MINPROCESSORS")) {
                _FDEFAULT_MINPROCESSORS = true;
            }
            if (registredFields.contains("log")) {
                _Flog = true;
            }
            if (registredFields.contains("ownClassLoader")) {
                _FownClassLoader = true;
            }
            if (registredFields.contains("started")) {
                _Fstarted = true;
            }
            if (registredFields.contains("DEFAULT_MAXPROCESSORS")) {
                _FDEFAULT_MAXPROCESSORS = true;
            }
            if (registredFields.contains("defaultConnectorProps")) {
                _FdefaultConnectorProps = true;
            }
            if (registredFields.contains("connectors")) {
                _Fconnectors = true;
            }
            if (registredFields.contains("SERVICE_NAME")) {
                _FSERVICE_NAME = true;
            }
            if (registredFields.contains("useCache")) {
                _FuseCache = true;
            }
        }
        // Method flags decide whether entryCallback and exitCallback fire. They are never cleared,
        // so registration is fixed for the life of the instance.
        Set registredMethods = _cm.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                _M$initorg_apache_felix_ipojo_InstanceManager = true;
            }
            if (registredMethods.contains("setUseCacheboolean")) {
                _MsetUseCacheboolean = true;
            }
            if (registredMethods.contains("isUseCache")) {
                _MisUseCache = true;
            }
            if (registredMethods.contains("getContainerClassLoader")) {
                _MgetContainerClassLoader = true;
            }
            if (registredMethods.contains("getDebug")) {
                _MgetDebug = true;
            }
            if (registredMethods.contains("setDebugint")) {
                _MsetDebugint = true;
            }
            if (registredMethods.contains("findConnectorint")) {
                _MfindConnectorint = true;
            }
            if (registredMethods.contains("addConnectorintjava_lang_String")) {
                _MaddConnectorintjava_lang_String = true;
            }
            if (registredMethods.contains("setConnectorPropertyintjava_lang_Stringjava_lang_String")) {
                _MsetConnectorPropertyintjava_lang_Stringjava_lang_String = true;
            }
            if (registredMethods.contains("getConnectorPropertyintjava_lang_String")) {
                _MgetConnectorPropertyintjava_lang_String = true;
            }
            if (registredMethods.contains("pauseConnectorint")) {
                _MpauseConnectorint = true;
            }
            if (registredMethods.contains("resumeConnectorint")) {
                _MresumeConnectorint = true;
            }
            if (registredMethods.contains("addPropertiesjava_util_Propertiesjava_lang_String")) {
                _MaddPropertiesjava_util_Propertiesjava_lang_String = true;
            }
            if (registredMethods.contains("removeConnectorint")) {
                _MremoveConnectorint = true;
            }
            if (registredMethods.contains("addStandardHostpku_as_container_web_VirtualHost")) {
                _MaddStandardHostpku_as_container_web_VirtualHost = true;
            }
            if (registredMethods.contains("setDefaultDeployerjava_lang_String")) {
                _MsetDefaultDeployerjava_lang_String = true;
            }
            if (registredMethods.contains("getHostNames")) {
                _MgetHostNames = true;
            }
            if (registredMethods.contains("getVirtualHosts")) {
                _MgetVirtualHosts = true;
            }
            if (registredMethods.contains("getDefaultVirtualHost")) {
                _MgetDefaultVirtualHost = true;
            }
            if (registredMethods.contains("findHostjava_lang_String")) {
                _MfindHostjava_lang_String = true;
            }
            if (registredMethods.contains("removeHostjava_lang_String")) {
                _MremoveHostjava_lang_String = true;
            }
            if (registredMethods.contains("getFullName")) {
                _MgetFullName = true;
            }
            if (registredMethods.contains("startService")) {
                _MstartService = true;
            }
            if (registredMethods.contains("stopService")) {
                _MstopService = true;
            }
            if (registredMethods.contains("getServiceName")) {
                _MgetServiceName = true;
            }
        }
    }

    /**
     * Returns the manager passed to the constructor, typed as ComponentInstance.
     */
    public ComponentInstance getComponentInstance(){
        return _cm;
    }

    /**
     * Casting to the type parameter T is erased at runtime, so x is thrown as it is, checked or
     * not, without a throws clause. The RuntimeException return type lets callers write "throw
     * rethrow(e)"; the method never actually returns.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable x) throws T { throw (T) x;}
}
