/*
 * Provides a pooled JDBC DataSource. Its connections come from a Pool of XA connections built over
 * an XADataSourceImpl, and each new connection is enlisted in the caller's JTA transaction when
 * one is active. The constructor builds the XA source and the pool and registers this object as
 * the pool's listener. startPoolDataSource checks the configuration, copies it into both and
 * starts a background PoolKeeper thread; stopPoolDataSource closes every connection and drops the
 * XA source. Each field is read and written through a private accessor that either uses the field
 * or defers to the iPOJO InstanceManager, and public methods bracket their bodies with optional
 * entry and exit callbacks. Pool events and capacity changes become numbered JMX notifications.
 */
package pku.as.datasvc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.naming.ConfigurationException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.datasvc.jta.XADataSourceImpl;
import pku.as.datasvc.stat.PoolListener;
import pku.as.services.datasvc.DataSourceNotification;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * One instance plays four roles at once: the JDBC DataSource handing out connections, the listener
 * for pooled connection events, the management bean, and the pool's statistics listener. So the
 * object that serves connections is also the one that reports on them.
 */
public  class PoolDataSource
    extends ServiceBase 
  
    implements DataSource, ConnectionEventListener,
               PoolDataSourceMBean, PoolListener, Pojo {
    /**
     * Shared by all instances and used directly rather than through an accessor. It carries debug
     * output for enlistment failures and info and error messages for JNDI binding.
     */
    static private Log m_logger = LogFactory.getLog(PoolDataSource.class);

    /**
     * Constant returned by getServiceName for every instance. It is unrelated to the data source
     * name used for the JNDI binding.
     */
    private final static String serviceName = "SinglePoolManager";

    /**
     * Starts null and is filled only by setTransactionServiceInterface. getConnection asks it for
     * the current transaction, and startPoolDataSource hands it to the pool, so that setter has to
     * run before either of them.
     */
    private TransactionManager tm;

    /**
     * Created in the constructor, set to null by stopPoolDataSource and rebuilt by
     * startPoolDataSource when found null. Log writer and login timeout calls delegate to it, so
     * they need it non-null.
     */
    private XADataSourceImpl xads;

    /**
     * Built over xads with this object passed in. It survives stop, and a later start replaces it
     * together with xads. Listener and close calls always go to whichever pool is current.
     */
    private Pool pool;

    /**
     * Together with className, userName and password, this reaches xads only inside
     * startPoolDataSource. Changing any of them on a running source has no effect until the next
     * start.
     */
    private String url;

    private String className;

    private String userName;

    private String password;

    /**
     * Defaults to 1 and is handed to the pool's setConnCheckLevel at start.
     */
    private int connchecklevel;

    private String connteststmt;

    /**
     * Defaults to -1 and is handed unchanged to xads.setTransactionIsolation at start.
     */
    private int isolationLevel;

    /**
     * Only stored and returned; nothing else here reads it.
     */
    private String dsDescription;

    /**
     * Lower and upper pool sizes, defaulting to 0 and 1. Both are handed to the pool at start, and
     * setMaxCapacity also pushes the upper one into a started pool.
     */
    private int minCapacity;

    private int maxCapacity;

    /**
     * Passed to the pool's setConnMaxAge both at start and immediately by setExpirationTime. The
     * constructor never assigns it, so it begins at Java's default 0.
     */
    private int expirationTime;

    /**
     * Kept in milliseconds although its setter takes seconds. It starts at 0 because the
     * constructor leaves it unset.
     */
    private long keepAliveTime;

    /**
     * Milliseconds the PoolKeeper sleeps between max-age checks. The default of 60*60*1000 is
     * 3,600,000 ms.
     */
    private long pollTime;

    /**
     * Numbers the notifications. Each sender uses the current value and then stores value plus
     * one, so the first notification after construction carries 0.
     */
    private long sequenceNum;

    /**
     * The manager given to the constructor. It holds the values of registered fields and receives
     * entry and exit callbacks.
     */
    private InstanceManager _cm;

    /**
     * Each _F flag is true when the manager registered the field of the same name. The matching
     * accessor then reads and writes through the manager instead of the field. All flags start
     * false and are set only in _setComponentManager.
     */
    private boolean _Ftm;

    private boolean _Fxads;

    private boolean _Fpool;

    private boolean _Furl;

    private boolean _FclassName;

    private boolean _FuserName;

    private boolean _Fpassword;

    private boolean _Fconnchecklevel;

    private boolean _Fconnteststmt;

    private boolean _FisolationLevel;

    private boolean _FdsDescription;

    private boolean _FminCapacity;

    private boolean _FmaxCapacity;

    private boolean _FexpirationTime;

    private boolean _FkeepAliveTime;

    private boolean _FpollTime;

    private boolean _FsequenceNum;

    private boolean _Fm_logger;

    private boolean _FserviceName;

    /**
     * Each _M flag is true when the manager registered the method whose encoded name it carries.
     * That method then reports entry and exit through the manager. The encoded name joins the
     * method name and its parameter types, for example setMaxCapacityint.
     */
    private boolean _M$initorg_apache_felix_ipojo_InstanceManager;

    private boolean _MsetTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface;

    private boolean _MgetConnection;

    private boolean _MgetConnectionjava_lang_Stringjava_lang_String;

    private boolean _MgetLogWriter;

    private boolean _MsetLogWriterjava_io_PrintWriter;

    private boolean _MsetLoginTimeoutint;

    private boolean _MgetLoginTimeout;

    private boolean _MconnectionClosedjavax_sql_ConnectionEvent;

    private boolean _MconnectionErrorOccurredjavax_sql_ConnectionEvent;

    private boolean _McloseAllConnection;

    private boolean _MgetDataSourceType;

    private boolean _MstartPoolDataSource;

    private boolean _MstopPoolDataSource;

    private boolean _MfreeConnectionsjavax_transaction_Transaction;

    private boolean _MgetKeepAliveTime;

    private boolean _MsetKeepAliveTimeint;

    private boolean _MgetDataSourceDescription;

    private boolean _MsetDataSourceDescriptionjava_lang_String;

    private boolean _MgetPollTime;

    private boolean _MsetPollTimeint;

    private boolean _MgetDataSourceName;

    private boolean _MsetDataSourceNamejava_lang_String;

    private boolean _MgetDriverClassName;

    private boolean _MsetDriverClassNamejava_lang_String;

    private boolean _MgetMaxCapacity;

    private boolean _MsetMaxCapacityint;

    private boolean _MgetMinCapacity;

    private boolean _MsetMinCapacityint;

    private boolean _MgetURL;

    private boolean _MsetURLjava_lang_String;

    private boolean _MgetUser;

    private boolean _MsetUserjava_lang_String;

    private boolean _MgetPassword;

    private boolean _MsetPasswordjava_lang_String;

    private boolean _MgetExpirationTime;

    private boolean _MsetExpirationTimeint;

    private boolean _MgetServiceName;

    private boolean _MstartService;

    private boolean _MstopService;

    private boolean _MaddPoolListenerpku_as_datasvc_stat_PoolListener;

    private boolean _MremovePoolListenerpku_as_datasvc_stat_PoolListener;

    private boolean _MthreadWaitjava_lang_Thread;

    private boolean _MthreadAcquirejava_lang_Thread;

    private boolean _MconnectionCreatejavax_sql_XAConnection;

    private boolean _MconnectionClosejavax_sql_XAConnection;

    private boolean _Munwrapjava_lang_Class;

    private boolean _MisWrapperForjava_lang_Class;

    private boolean _MconnectionFreejavax_sql_XAConnection;

    private boolean _MconnectionOpenjavax_sql_XAConnection;

    /**
     * Every accessor pair below follows one pattern. With the flag false the plain field is used;
     * with it true the value is held by the manager under the field's name, and the field is
     * bypassed.
     */
    private TransactionManager _gettm() {
        if (!_Ftm) return tm;
        return (TransactionManager) _cm.getterCallback("tm");
    }

    /**
     * Any value, null included, is stored the same way; no accessor checks what it is given.
     */
    private void _settm(TransactionManager tm) {
        if (!_Ftm) {
            this.tm = tm; return;
        };
        _cm.setterCallback("tm",tm);
    }

    private XADataSourceImpl _getxads() {
        if (!_Fxads) return xads;
        return (XADataSourceImpl) _cm.getterCallback("xads");
    }

    private void _setxads(XADataSourceImpl xads) {
        if (!_Fxads) {
            this.xads = xads; return;
        };
        _cm.setterCallback("xads",xads);
    }

    private Pool _getpool() {
        if (!_Fpool) return pool;
        return (Pool) _cm.getterCallback("pool");
    }

    private void _setpool(Pool pool) {
        if (!_Fpool) {
            this.pool = pool; return;
        };
        _cm.setterCallback("pool",pool);
    }

    private String _geturl() {
        if (!_Furl) return url;
        return (String) _cm.getterCallback("url");
    }

    private void _seturl(String url) {
        if (!_Furl) {
            this.url = url; return;
        };
        _cm.setterCallback("url",url);
    }

    private String _getclassName() {
        if (!_FclassName) return className;
        return (String) _cm.getterCallback("className");
    }

    private void _setclassName(String className) {
        if (!_FclassName) {
            this.className = className; return;
        };
        _cm.setterCallback("className",className);
    }

    private String _getuserName() {
        if (!_FuserName) return userName;
        return (String) _cm.getterCallback("userName");
    }

    private void _setuserName(String userName) {
        if (!_FuserName) {
            this.userName = userName; return;
        };
        _cm.setterCallback("userName",userName);
    }

    private String _getpassword() {
        if (!_Fpassword) return password;
        return (String) _cm.getterCallback("password");
    }

    private void _setpassword(String password) {
        if (!_Fpassword) {
            this.password = password; return;
        };
        _cm.setterCallback("password",password);
    }

    /**
     * Primitive fields cross the manager boxed. The manager has to hold an Integer under this
     * name, or the cast throws ClassCastException.
     */
    private int _getconnchecklevel() {
        if (!_Fconnchecklevel) return connchecklevel;
        return ((Integer) _cm.getterCallback("connchecklevel")).intValue();
    }

    /**
     * The value is boxed as an Integer, matching the cast in the getter, so a value stored through
     * the manager reads back as the same int.
     */
    private void _setconnchecklevel(int connchecklevel) {
        if (!_Fconnchecklevel) {
            this.connchecklevel = connchecklevel; return;
        };
        Integer integer = new Integer(connchecklevel);
        _cm.setterCallback("connchecklevel",integer);
    }

    private String _getconnteststmt() {
        if (!_Fconnteststmt) return connteststmt;
        return (String) _cm.getterCallback("connteststmt");
    }

    private void _setconnteststmt(String connteststmt) {
        if (!_Fconnteststmt) {
            this.connteststmt = connteststmt; return;
        };
        _cm.setterCallback("connteststmt",connteststmt);
    }

    private int _getisolationLevel() {
        if (!_FisolationLevel) return isolationLevel;
        return ((Integer) _cm.getterCallback("isolationLevel")).intValue();
    }

    private void _setisolationLevel(int isolationLevel) {
        if (!_FisolationLevel) {
            this.isolationLevel = isolationLevel; return;
        };
        Integer integer = new Integer(isolationLevel);
        _cm.setterCallback("isolationLevel",integer);
    }

    private String _getdsDescription() {
        if (!_FdsDescription) return dsDescription;
        return (String) _cm.getterCallback("dsDescription");
    }

    private void _setdsDescription(String dsDescription) {
        if (!_FdsDescription) {
            this.dsDescription = dsDescription; return;
        };
        _cm.setterCallback("dsDescription",dsDescription);
    }

    private int _getminCapacity() {
        if (!_FminCapacity) return minCapacity;
        return ((Integer) _cm.getterCallback("minCapacity")).intValue();
    }

    private void _setminCapacity(int minCapacity) {
        if (!_FminCapacity) {
            this.minCapacity = minCapacity; return;
        };
        Integer integer = new Integer(minCapacity);
        _cm.setterCallback("minCapacity",integer);
    }

    private int _getmaxCapacity() {
        if (!_FmaxCapacity) return maxCapacity;
        return ((Integer) _cm.getterCallback("maxCapacity")).intValue();
    }

    private void _setmaxCapacity(int maxCapacity) {
        if (!_FmaxCapacity) {
            this.maxCapacity = maxCapacity; return;
        };
        Integer integer = new Integer(maxCapacity);
        _cm.setterCallback("maxCapacity",integer);
    }

    private int _getexpirationTime() {
        if (!_FexpirationTime) return expirationTime;
        return ((Integer) _cm.getterCallback("expirationTime")).intValue();
    }

    private void _setexpirationTime(int expirationTime) {
        if (!_FexpirationTime) {
            this.expirationTime = expirationTime; return;
        };
        Integer integer = new Integer(expirationTime);
        _cm.setterCallback("expirationTime",integer);
    }

    /**
     * The long fields use Long boxes in both directions. An Integer held under this name would
     * fail the cast.
     */
    private long _getkeepAliveTime() {
        if (!_FkeepAliveTime) return keepAliveTime;
        return ((Long) _cm.getterCallback("keepAliveTime")).longValue();
    }

    private void _setkeepAliveTime(long keepAliveTime) {
        if (!_FkeepAliveTime) {
            this.keepAliveTime = keepAliveTime; return;
        };
        Long boxed = new Long(keepAliveTime);
        _cm.setterCallback("keepAliveTime",boxed);
    }

    private long _getpollTime() {
        if (!_FpollTime) return pollTime;
        return ((Long) _cm.getterCallback("pollTime")).longValue();
    }

    private void _setpollTime(long pollTime) {
        if (!_FpollTime) {
            this.pollTime = pollTime; return;
        };
        Long boxed = new Long(pollTime);
        _cm.setterCallback("pollTime",boxed);
    }

    /**
     * Read by every notification sender just before it stores the incremented value.
     */
    private long _getsequenceNum() {
        if (!_FsequenceNum) return sequenceNum;
        return ((Long) _cm.getterCallback("sequenceNum")).longValue();
    }

    private void _setsequenceNum(long sequenceNum) {
        if (!_FsequenceNum) {
            this.sequenceNum = sequenceNum; return;
        };
        Long boxed = new Long(sequenceNum);
        _cm.setterCallback("sequenceNum",boxed);
    }

    /**
     * The manager is bound first, so every _F flag is known before the setters below choose
     * between field and callback. Any field written before this call would bypass the manager even
     * when it is registered.
     */
    public  PoolDataSource(InstanceManager _manager) {
        _setComponentManager(_manager);
        if (_M$initorg_apache_felix_ipojo_InstanceManager) {
            _cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
        };
        // Defaults are null references, check level 1, isolation -1, capacities 0 and 1, a poll
        // interval of 3,600,000 ms and sequence 0. expirationTime and keepAliveTime are not
        // assigned here.
        _settm(null);
        _setxads(null);
        _setpool(null);
        _seturl(null);
        _setclassName(null);
        _setuserName(null);
        _setpassword(null);
        _setconnchecklevel(1);
        _setconnteststmt(null);
        _setisolationLevel(-1);
        _setdsDescription(null);
        _setminCapacity(0);
        _setmaxCapacity(1);
        _setpollTime(60*60*1000);
        _setsequenceNum(0);
        // The XA source and pool exist from construction on. Listener registration,
        // setExpirationTime and closeAllConnection therefore work before any start.
        _setxads(new XADataSourceImpl());
        _setpool(new Pool(this, _getxads()));
        // With this object registered, the pool's thread and connection events reach the
        // PoolListener methods at the end of the class, which turn them into notifications.
        _getpool().addPoolListener(this);
        Object o = null;
        if (_M$initorg_apache_felix_ipojo_InstanceManager) {
            _cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager",o);
        };
    }

    /**
     * Only the transaction manager is kept; ts itself is not stored and has to be non-null.
     */
    public void setTransactionServiceInterface(TransactionServiceInterface ts) {
        if (_MsetTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface) {
            _cm.entryCallback("setTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface");
        };
        _settm(ts.getTransactionManager());
        Object o = null;
        if (_MsetTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface) {
            _cm.exitCallback("setTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface",o);
        };
    }

    /**
     * Passes the configured user and password to the two-argument form, which handles pooling and
     * enlistment.
     */
    public Connection getConnection()
    throws SQLException {
        if (_MgetConnection) {
            _cm.entryCallback("getConnection");
        };
        Connection connection = getConnection(_getuserName(), _getpassword());
        if (_MgetConnection) {
            _cm.exitCallback("getConnection",connection);
        };
        return connection;
    }

    // the given credentials are not used; connections come from the configured pool
    public Connection getConnection(String user, String passwd)
    throws SQLException {
        if (_MgetConnectionjava_lang_Stringjava_lang_String) {
            _cm.entryCallback("getConnectionjava_lang_Stringjava_lang_String");
        };
        XAConnection xac = null;
        Transaction tx = null;
        try
        {
            // A SystemException only leaves tx null. The call then carries on as if no transaction
            // were active, and the connection comes back in autocommit mode.
            tx = _gettm().getTransaction();
        } catch (SystemException e) {
            m_logger.debug("Single Pool Manager: getTransaction failed:"+e);
        }
        // The pool first tries openConnection for this transaction. A null result means nothing
        // was available, and newConnection supplies one instead. Both calls receive tx, which may
        // be null.
        PoolItem pi = _getpool().openConnection(tx);
        if (pi==null)
            pi = _getpool().newConnection(tx);
        xac = pi.xaConn;
        Connection ret = xac.getConnection();
        // With a transaction, enlistment and turning autocommit off happen only when pi.open
        // equals 1. For any other value the connection is returned without enlisting and with its
        // autocommit state unchanged. Without a transaction, autocommit is forced on.
        if (tx!=null) { // transactional connection
            if (pi.open==1)
            {
                try {
                    tx.enlistResource(xac.getXAResource());
                } catch (RollbackException e) {
                    m_logger.debug("XAResource enlisted, but tx is marked rollback");
                } catch (Exception e) {
                    m_logger.debug("Cannot enlist XAResource:"+e);
                    m_logger.debug("Connection will not be enlisted in a transaction");
                    SQLException enlistError = new SQLException("Cannot enlist XAResource");
                    if (_MgetConnectionjava_lang_Stringjava_lang_String)
                    {
                        _cm.exitCallback("getConnectionjava_lang_Stringjava_lang_String",enlistError);
                    };
                    throw enlistError;
                }

                ret.setAutoCommit(false);
            }
        } else { // non-transactional connection
            ret.setAutoCommit(true);
        }
        if (_MgetConnectionjava_lang_Stringjava_lang_String) {
            _cm.exitCallback("getConnectionjava_lang_Stringjava_lang_String",ret);
        };
        return ret;
    }

    /**
     * Delegates to xads, so it works from construction until stopPoolDataSource and again after
     * the next start.
     */
    public PrintWriter getLogWriter()
    throws SQLException {
        if (_MgetLogWriter) {
            _cm.entryCallback("getLogWriter");
        };
        PrintWriter logWriter = _getxads().getLogWriter();
        if (_MgetLogWriter) {
            _cm.exitCallback("getLogWriter",logWriter);
        };
        return logWriter;
    }

    public void setLogWriter(PrintWriter out)
    throws SQLException {
        if (_MsetLogWriterjava_io_PrintWriter) {
            _cm.entryCallback("setLogWriterjava_io_PrintWriter");
        };
        _getxads().setLogWriter(out);
        Object o = null;
        if (_MsetLogWriterjava_io_PrintWriter) {
            _cm.exitCallback("setLogWriterjava_io_PrintWriter",o);
        };
    }

    /**
     * Throws SQLFeatureNotSupportedException on every call.
     */
    public Logger getParentLogger()
    throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * The timeout in seconds is kept by xads, not by this object. A restart builds a new xads,
     * which does not inherit a value set earlier.
     */
    public void setLoginTimeout(int seconds)
    throws SQLException {
        if (_MsetLoginTimeoutint) {
            _cm.entryCallback("setLoginTimeoutint");
        };
        _getxads().setLoginTimeout(seconds);
        Object o = null;
        if (_MsetLoginTimeoutint) {
            _cm.exitCallback("setLoginTimeoutint",o);
        };
    }

    /**
     * The int is boxed only so that the exit callback receives an object; the caller gets the same
     * value back.
     */
    public int getLoginTimeout()
    throws SQLException {
        if (_MgetLoginTimeout) {
            _cm.entryCallback("getLoginTimeout");
        };
        int loginTimeout = _getxads().getLoginTimeout();
        Integer integer = new Integer(loginTimeout);
        if (_MgetLoginTimeout) {
            _cm.exitCallback("getLoginTimeout",integer);
        };
        return integer.intValue();
    }

    /**
     * Receives the close of a handed-out connection. The pooled XAConnection that fired the event
     * is given back to the pool together with TMSUCCESS.
     */
    public void connectionClosed(ConnectionEvent event) {
        if (_MconnectionClosedjavax_sql_ConnectionEvent) {
            _cm.entryCallback("connectionClosedjavax_sql_ConnectionEvent");
        };
        // The cast assumes the event source is an XAConnection; any other source throws
        // ClassCastException.
        XAConnection xac = (XAConnection)event.getSource();
        // close reason: connection closed
        _getpool().closeConnection(xac,XAResource.TMSUCCESS);
        Object o = null;
        if (_MconnectionClosedjavax_sql_ConnectionEvent) {
            _cm.exitCallback("connectionClosedjavax_sql_ConnectionEvent",o);
        };
    }

    /**
     * Same path as connectionClosed, but the pool receives TMFAIL, so it can tell a failed
     * connection from a normally closed one.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        if (_MconnectionErrorOccurredjavax_sql_ConnectionEvent) {
            _cm.entryCallback("connectionErrorOccurredjavax_sql_ConnectionEvent");
        };
        XAConnection xac = (XAConnection)event.getSource();
        // close reason: connection error
        _getpool().closeConnection(xac,XAResource.TMFAIL);
        Object o = null;
        if (_MconnectionErrorOccurredjavax_sql_ConnectionEvent) {
            _cm.exitCallback("connectionErrorOccurredjavax_sql_ConnectionEvent",o);
        };
    }

    /**
     * Closes every pooled connection but keeps xads and the pool, so connections can still be
     * requested afterwards without a restart.
     */
    public void closeAllConnection() {
        if (_McloseAllConnection) {
            _cm.entryCallback("closeAllConnection");
        };
        _getpool().closeAllConnections();
        Object o = null;
        if (_McloseAllConnection) {
            _cm.exitCallback("closeAllConnection",o);
        };
    }

    /**
     * Compares the driver class name against five known names and returns a label. An unknown name
     * yields null, and two of the names map to the same label.
     */
    public String getDataSourceType() {
        if (_MgetDataSourceType) {
            _cm.entryCallback("getDataSourceType");
        };
        String result = null;
        if (getDriverClassName().equals("oracle.jdbc.driver.OracleDriver"))
            result = "Oracle";
        if (getDriverClassName().equals("interbase.interclient.Driver"))
            result = "InterBase";
        if (getDriverClassName().equals("org.enhydra.instantdb.jdbc.idbDriver"))
            result= "Instant DB";
        if (getDriverClassName().equals("postgresql.Driver"))
            result= "Postgres";
        if (getDriverClassName().equals("org.postgresql.Driver"))
            result= "Postgres";
        if (_MgetDataSourceType) {
            _cm.exitCallback("getDataSourceType",result);
        };
        return result;
    }

    public synchronized void startPoolDataSource()
    throws Exception {
        if (_MstartPoolDataSource) {
            _cm.entryCallback("startPoolDataSource");
        };
        // Validation runs in a fixed order: driver class name set, driver class loadable, url set.
        // Each failure reports a ConfigurationException to the exit callback and throws it before
        // xads, the pool or any keeper thread is touched.
        if (_getclassName() == null)
        {
            ConfigurationException configError = new ConfigurationException("Data source configuration error: DriveClassName was not set");
            if (_MstartPoolDataSource)
            {
                _cm.exitCallback("startPoolDataSource",configError);
            };
            throw configError;
        }
        try
        {
            // Loading the class runs its static initializer, which for a JDBC driver normally
            // registers it with DriverManager. The Class object itself is discarded.
            Class.forName(_getclassName());
        }
        catch(ClassNotFoundException ex)
        {
            ConfigurationException configError = new ConfigurationException("Data source configuration error: JDBC driver class " + 
				_getclassName() + " could not be loaded");
            if (_MstartPoolDataSource)
            {
                _cm.exitCallback("startPoolDataSource",configError);
            };
            throw configError;
        }
        if (_geturl() == null)
        {
            ConfigurationException configError = new ConfigurationException("Missing url attribute");
            if (_MstartPoolDataSource)
            {
                _cm.exitCallback("startPoolDataSource",configError);
            };
            throw configError;
        }
        if (_getxads() == null) {
            // stopPoolDataSource dropped the XA data source and closed the pool's connections: a
            // restart builds both again, as the constructor does.
            _setxads(new XADataSourceImpl());
            _setpool(new Pool(this, _getxads()));
            _getpool().addPoolListener(this);
        }
        // Configuration is copied into xads and pool only here. Setter changes made afterwards
        // reach the pool only where a setter pushes them itself, as setMaxCapacity when started and
        // setExpirationTime do.
        _getxads().setDataSourceName(instanceName);
        _getxads().setUrl(_geturl());
        _getxads().setClassName(_getclassName());
        _getxads().setUserName(_getuserName());
        _getxads().setPassword(_getpassword());
        _getxads().setTransactionIsolation(_getisolationLevel());
        _getpool().setConnCheckLevel(_getconnchecklevel());
        _getpool().setConnMaxAge(_getexpirationTime());
        _getpool().setMinConnPool(_getminCapacity());
        _getpool().setMaxConnPool(_getmaxCapacity());
        // The pool receives the current tm, which is still null if setTransactionServiceInterface
        // has not run. A new daemon PoolKeeper follows. Each successful call starts one more
        // keeper, and stopPoolDataSource stops none of them.
        _getpool().setTransactionManager(_gettm());
        (new PoolKeeper()).start();
        Object o = null;
        if (_MstartPoolDataSource) {
            _cm.exitCallback("startPoolDataSource",o);
        };
    }

    /**
     * Closes all connections and drops xads but keeps the pool. The next start therefore finds
     * xads null and rebuilds both, adding only this object as listener to the new pool.
     */
    public synchronized void stopPoolDataSource() {
        if (_MstopPoolDataSource) {
            _cm.entryCallback("stopPoolDataSource");
        };
        _getpool().closeAllConnections();
        _setxads(null);
        Object o = null;
        if (_MstopPoolDataSource) {
            _cm.exitCallback("stopPoolDataSource",o);
        };
    }

    /**
     * Passes the transaction to the pool. Being synchronized, it cannot interleave with start or
     * stop on the same object.
     */
    public synchronized void freeConnections(Transaction transaction) {
        if (_MfreeConnectionsjavax_transaction_Transaction) {
            _cm.entryCallback("freeConnectionsjavax_transaction_Transaction");
        };
        _getpool().freeConnections(transaction);
        Object o = null;
        if (_MfreeConnectionsjavax_transaction_Transaction) {
            _cm.exitCallback("freeConnectionsjavax_transaction_Transaction",o);
        };
    }

    /**
     * Returns milliseconds, the unit the setter converts to.
     */
    public long getKeepAliveTime() {
        if (_MgetKeepAliveTime) {
            _cm.entryCallback("getKeepAliveTime");
        };
        long time = _getkeepAliveTime();
        Long boxed = new Long(time);
        if (_MgetKeepAliveTime) {
            _cm.exitCallback("getKeepAliveTime",boxed);
        };
        return boxed.longValue();
    }

    /**
     * Takes seconds and stores milliseconds: 30 becomes 30,000. The 1000L factor makes the product
     * a long, so 3,000,000 seconds gives 3,000,000,000 instead of overflowing int.
     */
    public void setKeepAliveTime(int seconds) {
        if (_MsetKeepAliveTimeint) {
            _cm.entryCallback("setKeepAliveTimeint");
        };
        _setkeepAliveTime(seconds * 1000L);
        Object o = null;
        if (_MsetKeepAliveTimeint) {
            _cm.exitCallback("setKeepAliveTimeint",o);
        };
    }

    public String getDataSourceDescription() {
        if (_MgetDataSourceDescription) {
            _cm.entryCallback("getDataSourceDescription");
        };
        String description = _getdsDescription();
        if (_MgetDataSourceDescription) {
            _cm.exitCallback("getDataSourceDescription",description);
        };
        return description;
    }

    public void setDataSourceDescription(String dsDesc) {
        if (_MsetDataSourceDescriptionjava_lang_String) {
            _cm.entryCallback("setDataSourceDescriptionjava_lang_String");
        };
        _setdsDescription(dsDesc);
        Object o = null;
        if (_MsetDataSourceDescriptionjava_lang_String) {
            _cm.exitCallback("setDataSourceDescriptionjava_lang_String",o);
        };
    }

    /**
     * Returns milliseconds; the default is 3,600,000.
     */
    public long getPollTime() {
        if (_MgetPollTime) {
            _cm.entryCallback("getPollTime");
        };
        long time = _getpollTime();
        Long boxed = new Long(time);
        if (_MgetPollTime) {
            _cm.exitCallback("getPollTime",boxed);
        };
        return boxed.longValue();
    }

    /**
     * Seconds are converted as in setKeepAliveTime: 60 becomes 60,000 ms. No notification is sent.
     */
    public void setPollTime(int seconds) {
        if (_MsetPollTimeint) {
            _cm.entryCallback("setPollTimeint");
        };
        _setpollTime(seconds * 1000L);
        Object o = null;
        if (_MsetPollTimeint) {
            _cm.exitCallback("setPollTimeint",o);
        };
    }

    /**
     * The inherited instanceName serves as the JNDI name in startService and stopService and as
     * the data source name given to xads at start.
     */
    public String getDataSourceName() {
        if (_MgetDataSourceName) {
            _cm.entryCallback("getDataSourceName");
        };
        String instanceName = this.instanceName;
        if (_MgetDataSourceName) {
            _cm.exitCallback("getDataSourceName",instanceName);
        };
        return instanceName;
    }

    /**
     * Set the name before startService. xads and the JNDI binding take it at start, and
     * stopService unbinds whatever name is current at that moment.
     */
    public void setDataSourceName(String name) {
        if (_MsetDataSourceNamejava_lang_String) {
            _cm.entryCallback("setDataSourceNamejava_lang_String");
        };
        instanceName = name;
        Object o = null;
        if (_MsetDataSourceNamejava_lang_String) {
            _cm.exitCallback("setDataSourceNamejava_lang_String",o);
        };
    }

    public String getDriverClassName() {
        if (_MgetDriverClassName) {
            _cm.entryCallback("getDriverClassName");
        };
        String driver = _getclassName();
        if (_MgetDriverClassName) {
            _cm.exitCallback("getDriverClassName",driver);
        };
        return driver;
    }

    /**
     * Stored only; startPoolDataSource checks that it is set and loadable.
     */
    public synchronized void setDriverClassName(String driver) {
        if (_MsetDriverClassNamejava_lang_String) {
            _cm.entryCallback("setDriverClassNamejava_lang_String");
        };
        _setclassName(driver);
        Object o = null;
        if (_MsetDriverClassNamejava_lang_String) {
            _cm.exitCallback("setDriverClassNamejava_lang_String",o);
        };
    }

    /**
     * Boxed only for the exit callback; returns the stored value.
     */
    public int getMaxCapacity() {
        if (_MgetMaxCapacity) {
            _cm.entryCallback("getMaxCapacity");
        };
        int capacity = _getmaxCapacity();
        Integer integer = new Integer(capacity);
        if (_MgetMaxCapacity) {
            _cm.exitCallback("getMaxCapacity",integer);
        };
        return integer.intValue();
    }

    /**
     * In any state other than STOPPED or STARTED, the value is neither stored nor applied, yet the
     * notification below is still sent. In STARTED the running pool is resized before the field is
     * updated.
     */
    public synchronized void setMaxCapacity(int capacity) {
        if (_MsetMaxCapacityint) {
            _cm.entryCallback("setMaxCapacityint");
        };
        // stopped: only stored; started: also applied to the running pool
        if (state == STOPPED) {
            _setmaxCapacity(capacity);
        } else if (state == STARTED) {
            _getpool().setMaxConnPool(capacity);
            _setmaxCapacity(capacity);
        }
        // The notification carries the number read before incrementing. With sequenceNum 4 it is
        // numbered 4 and the field becomes 5. The requested capacity travels as user data.
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.poolsize.max.changed", this, seq);
        notification.setUserData(new Integer(capacity));
        sendNotification(notification);
        Object o = null;
        if (_MsetMaxCapacityint) {
            _cm.exitCallback("setMaxCapacityint",o);
        };
    }

    public int getMinCapacity() {
        if (_MgetMinCapacity) {
            _cm.entryCallback("getMinCapacity");
        };
        int capacity = _getminCapacity();
        Integer integer = new Integer(capacity);
        if (_MgetMinCapacity) {
            _cm.exitCallback("getMinCapacity",integer);
        };
        return integer.intValue();
    }

    /**
     * Unlike setMaxCapacity, only stores the value, whatever the state. A running pool sees it at
     * the next start. The notification is numbered the same way as for the maximum.
     */
    public synchronized void setMinCapacity(int capacity) {
        if (_MsetMinCapacityint) {
            _cm.entryCallback("setMinCapacityint");
        };
        _setminCapacity(capacity);
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.poolsize.min.changed", this, seq);
        notification.setUserData(new Integer(capacity));
        sendNotification(notification);
        Object o = null;
        if (_MsetMinCapacityint) {
            _cm.exitCallback("setMinCapacityint",o);
        };
    }

    public String getURL() {
        if (_MgetURL) {
            _cm.entryCallback("getURL");
        };
        String value = _geturl();
        if (_MgetURL) {
            _cm.exitCallback("getURL",value);
        };
        return value;
    }

    /**
     * Stored only; a running pool keeps its old url until the next start copies this one into
     * xads.
     */
    public synchronized void setURL(String value) {
        if (_MsetURLjava_lang_String) {
            _cm.entryCallback("setURLjava_lang_String");
        };
        _seturl(value);
        Object o = null;
        if (_MsetURLjava_lang_String) {
            _cm.exitCallback("setURLjava_lang_String",o);
        };
    }

    public String getUser() {
        if (_MgetUser) {
            _cm.entryCallback("getUser");
        };
        String user = _getuserName();
        if (_MgetUser) {
            _cm.exitCallback("getUser",user);
        };
        return user;
    }

    /**
     * Stored only; it reaches xads, and is used by getConnection(), from the next start on.
     */
    public synchronized void setUser(String user) {
        if (_MsetUserjava_lang_String) {
            _cm.entryCallback("setUserjava_lang_String");
        };
        _setuserName(user);
        Object o = null;
        if (_MsetUserjava_lang_String) {
            _cm.exitCallback("setUserjava_lang_String",o);
        };
    }

    public String getPassword() {
        if (_MgetPassword) {
            _cm.entryCallback("getPassword");
        };
        String passwd = _getpassword();
        if (_MgetPassword) {
            _cm.exitCallback("getPassword",passwd);
        };
        return passwd;
    }

    /**
     * Stored only; it reaches xads at the next start.
     */
    public void setPassword(String passwd) {
        if (_MsetPasswordjava_lang_String) {
            _cm.entryCallback("setPasswordjava_lang_String");
        };
        _setpassword(passwd);
        Object o = null;
        if (_MsetPasswordjava_lang_String) {
            _cm.exitCallback("setPasswordjava_lang_String",o);
        };
    }

    public int getExpirationTime() {
        if (_MgetExpirationTime) {
            _cm.entryCallback("getExpirationTime");
        };
        int time = _getexpirationTime();
        Integer integer = new Integer(time);
        if (_MgetExpirationTime) {
            _cm.exitCallback("getExpirationTime",integer);
        };
        return integer.intValue();
    }

    /**
     * Applied to the pool at once whenever one exists, and stored so that the next start passes
     * the same value again.
     */
    public void setExpirationTime(int time) {
        if (_MsetExpirationTimeint) {
            _cm.entryCallback("setExpirationTimeint");
        };
        if(_getpool() != null)
            _getpool().setConnMaxAge(time);
        _setexpirationTime(time);
        Object o = null;
        if (_MsetExpirationTimeint) {
            _cm.exitCallback("setExpirationTimeint",o);
        };
    }

    /**
     * Returns the class constant, whatever the data source name is.
     */
    public String getServiceName() {
        if (_MgetServiceName) {
            _cm.entryCallback("getServiceName");
        };
        String name = serviceName;
        if (_MgetServiceName) {
            _cm.exitCallback("getServiceName",name);
        };
        return name;
    }

    /**
     * The pool starts first, so configuration errors propagate and nothing gets bound. A
     * NamingException from binding is only logged, and the pool then runs without a JNDI entry.
     * rebind replaces any object already bound under the name.
     */
    public synchronized void startService()
    throws Exception {
        if (_MstartService) {
            _cm.entryCallback("startService");
        };
        startPoolDataSource();
        try {
            InitialContext ctx = new InitialContext();
            ctx.rebind(getDataSourceName(), this);
            m_logger.info("DataSource " + getDataSourceName() + " Started!");
        } catch(NamingException ex) {
            m_logger.error("rebind error:" + getDataSourceName()
                           + "\n" + ex);
        }
        Object o = null;
        if (_MstartService) {
            _cm.exitCallback("startService",o);
        };
    }

    public synchronized void stopService() {
        if (_MstopService) {
            _cm.entryCallback("stopService");
        };
        // The context class loader is switched to this class's loader for the stop and JNDI work,
        // and the previous loader is restored in finally even when stop or unbind fails.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            try {
                // A failure in stopPoolDataSource skips the unbind. Either failure is logged
                // rather than thrown.
                stopPoolDataSource();
                InitialContext ctx = new InitialContext();
                ctx.unbind(getDataSourceName());
            } catch(Exception ex) {
                m_logger.error("unbind error:" + getDataSourceName()
                               + "\n" + ex);
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        } catch (RuntimeException e) {
            if (_MstopService) {
                _cm.exitCallback("stopService",e);
            };
            throw e;
        } catch (Error e) {
            if (_MstopService) {
                _cm.exitCallback("stopService",e);
            };
            throw e;
        }
        Object o = null;
        if (_MstopService) {
            _cm.exitCallback("stopService",o);
        };
    }

    /**
     * Adds to the current pool only. A listener added before a restart stays on the old pool
     * object, since start builds a new Pool and re-adds only this object.
     */
    public void addPoolListener(PoolListener pl) {
        if (_MaddPoolListenerpku_as_datasvc_stat_PoolListener) {
            _cm.entryCallback("addPoolListenerpku_as_datasvc_stat_PoolListener");
        };
        _getpool().addPoolListener(pl);
        Object o = null;
        if (_MaddPoolListenerpku_as_datasvc_stat_PoolListener) {
            _cm.exitCallback("addPoolListenerpku_as_datasvc_stat_PoolListener",o);
        };
    }

    /**
     * Removes from the current pool only, so after a restart it cannot reach a listener added to
     * the previous pool.
     */
    public void removePoolListener(PoolListener pl) {
        if (_MremovePoolListenerpku_as_datasvc_stat_PoolListener) {
            _cm.entryCallback("removePoolListenerpku_as_datasvc_stat_PoolListener");
        };
        _getpool().removePoolListener(pl);
        Object o = null;
        if (_MremovePoolListenerpku_as_datasvc_stat_PoolListener) {
            _cm.exitCallback("removePoolListenerpku_as_datasvc_stat_PoolListener",o);
        };
    }

    /**
     * PoolListener callback for a thread that begins waiting. It sends a numbered notification
     * with the thread as user data and the current time as its timestamp.
     */
    public void threadWait(Thread thread) {
        if (_MthreadWaitjava_lang_Thread) {
            _cm.entryCallback("threadWaitjava_lang_Thread");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.thread.wait", this, seq);
        notification.setUserData(thread);
        notification.setTimeStamp(System.currentTimeMillis());
        sendNotification(notification);
        Object o = null;
        if (_MthreadWaitjava_lang_Thread) {
            _cm.exitCallback("threadWaitjava_lang_Thread",o);
        };
    }

    /**
     * Same as threadWait but for a thread that obtained a connection, under its own notification
     * type.
     */
    public void threadAcquire(Thread thread) {
        if (_MthreadAcquirejava_lang_Thread) {
            _cm.entryCallback("threadAcquirejava_lang_Thread");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.thread.acquired", this, seq);
        notification.setUserData(thread);
        notification.setTimeStamp(System.currentTimeMillis());
        sendNotification(notification);
        Object o = null;
        if (_MthreadAcquirejava_lang_Thread) {
            _cm.exitCallback("threadAcquirejava_lang_Thread",o);
        };
    }

    /**
     * Announces a newly created pooled connection, with the connection as user data. No timestamp
     * is set explicitly.
     */
    public void connectionCreate(XAConnection con) {
        if (_MconnectionCreatejavax_sql_XAConnection) {
            _cm.entryCallback("connectionCreatejavax_sql_XAConnection");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.connection.created", this, seq);
        notification.setUserData(con);
        sendNotification(notification);
        Object o = null;
        if (_MconnectionCreatejavax_sql_XAConnection) {
            _cm.exitCallback("connectionCreatejavax_sql_XAConnection",o);
        };
    }

    /**
     * Announces a pooled connection being removed, numbered from the same shared counter as every
     * other notification.
     */
    public void connectionClose(XAConnection con) {
        if (_MconnectionClosejavax_sql_XAConnection) {
            _cm.entryCallback("connectionClosejavax_sql_XAConnection");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.connection.removed", this, seq);
        notification.setUserData(con);
        sendNotification(notification);
        Object o = null;
        if (_MconnectionClosejavax_sql_XAConnection) {
            _cm.exitCallback("connectionClosejavax_sql_XAConnection",o);
        };
    }

    public <T> T unwrap(Class<T> c)
    throws SQLException {
        if (_Munwrapjava_lang_Class) {
            _cm.entryCallback("unwrapjava_lang_Class");
        };
        Object o = null;
        if (_Munwrapjava_lang_Class) {
            _cm.exitCallback("unwrapjava_lang_Class",o);
        };
        return (T)o;
    }

    /**
     * Answers false for every class.
     */
    public boolean isWrapperFor(Class<?> c)
    throws SQLException {
        if (_MisWrapperForjava_lang_Class) {
            _cm.entryCallback("isWrapperForjava_lang_Class");
        };
        Boolean b = new Boolean(false);
        if (_MisWrapperForjava_lang_Class) {
            _cm.exitCallback("isWrapperForjava_lang_Class",b);
        };
        return b;
    }

    /**
     * Announces a connection the pool marks as freed, with the connection as user data.
     */
    public void connectionFree(XAConnection con) {
        if (_MconnectionFreejavax_sql_XAConnection) {
            _cm.entryCallback("connectionFreejavax_sql_XAConnection");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.connection.freed", this, seq);
        notification.setUserData(con);
        sendNotification(notification);
        Object o = null;
        if (_MconnectionFreejavax_sql_XAConnection) {
            _cm.exitCallback("connectionFreejavax_sql_XAConnection",o);
        };
    }

    /**
     * Announces a connection the pool hands out, with the connection as user data.
     */
    public void connectionOpen(XAConnection con) {
        if (_MconnectionOpenjavax_sql_XAConnection) {
            _cm.entryCallback("connectionOpenjavax_sql_XAConnection");
        };
        long seq = _getsequenceNum();
        _setsequenceNum(seq + 1);
        Notification notification = new DataSourceNotification("jdbc.connection.opened", this, seq);
        notification.setUserData(con);
        sendNotification(notification);
        Object o = null;
        if (_MconnectionOpenjavax_sql_XAConnection) {
            _cm.exitCallback("connectionOpenjavax_sql_XAConnection",o);
        };
    }

    /**
     * Daemon thread, so it never keeps the JVM running. It loops forever, sleeping pollTime
     * milliseconds between calls to the pool's max-age check.
     */
    class PoolKeeper
        extends Thread {

        public PoolKeeper() {
            super("PoolKeeper");
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    // An interrupt only cuts this sleep short; the check still runs and the loop
                    // goes on.
                    sleep(pollTime);
                } catch (InterruptedException e) {}
                pool.check4MaxAge();
            }
        }
    }

    /**
     * Asks the manager which fields and methods it manages and raises the matching flags. A null
     * set leaves that whole group false, so accessors use the plain fields and no callbacks fire.
     * Names absent from a set leave their flags false.
     */
    private void _setComponentManager(InstanceManager manager) {
        _cm = manager;
        Set registredFields = _cm.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("password")) {
                _Fpassword = true;
            };
            if (registredFields.contains("userName")) {
                _FuserName = true;
            };
            if (registredFields.contains("tm")) {
                _Ftm = true;
            };
            if (registredFields.contains("xads")) {
                _Fxads = true;
            };
            if (registredFields.contains("pool")) {
                _Fpool = true;
            };
            if (registredFields.contains("className")) {
                _FclassName = true;
            };
            if (registredFields.contains("sequenceNum")) {
                _FsequenceNum = true;
            };
            if (registredFields.contains("connchecklevel")) {
                _Fconnchecklevel = true;
            };
            if (registredFields.contains("minCapacity")) {
                _FminCapacity = true;
            };
            if (registredFields.contains("m_logger")) {
                _Fm_logger = true;
            };
            if (registredFields.contains("dsDescription")) {
                _FdsDescription = true;
            };
            if (registredFields.contains("isolationLevel")) {
                _FisolationLevel = true;
            };
            if (registredFields.contains("keepAliveTime")) {
                _FkeepAliveTime = true;
            };
            if (registredFields.contains("serviceName")) {
                _FserviceName = true;
            };
            if (registredFields.contains("pollTime")) {
                _FpollTime = true;
            };
            if (registredFields.contains("url")) {
                _Furl = true;
            };
            if (registredFields.contains("expirationTime")) {
                _FexpirationTime = true;
            };
            if (registredFields.contains("maxCapacity")) {
                _FmaxCapacity = true;
            };
            if (registredFields.contains("connteststmt")) {
                _Fconnteststmt = true;
            };
        };
        // Method names are matched exactly in their encoded form, so a name registered with
        // different parameter types leaves the flag false.
        Set registredMethods = _cm.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                _M$initorg_apache_felix_ipojo_InstanceManager = true;
            };
            if (registredMethods.contains("setTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface")) {
                _MsetTransactionServiceInterfacepku_as_services_transaction_TransactionServiceInterface = true;
            };
            if (registredMethods.contains("getConnection")) {
                _MgetConnection = true;
            };
            if (registredMethods.contains("getConnectionjava_lang_Stringjava_lang_String")) {
                _MgetConnectionjava_lang_Stringjava_lang_String = true;
            };
            if (registredMethods.contains("getLogWriter")) {
                _MgetLogWriter = true;
            };
            if (registredMethods.contains("setLogWriterjava_io_PrintWriter")) {
                _MsetLogWriterjava_io_PrintWriter = true;
            };
            if (registredMethods.contains("setLoginTimeoutint")) {
                _MsetLoginTimeoutint = true;
            };
            if (registredMethods.contains("getLoginTimeout")) {
                _MgetLoginTimeout = true;
            };
            if (registredMethods.contains("connectionClosedjavax_sql_ConnectionEvent")) {
                _MconnectionClosedjavax_sql_ConnectionEvent = true;
            };
            if (registredMethods.contains("connectionErrorOccurredjavax_sql_ConnectionEvent")) {
                _MconnectionErrorOccurredjavax_sql_ConnectionEvent = true;
            };
            if (registredMethods.contains("closeAllConnection")) {
                _McloseAllConnection = true;
            };
            if (registredMethods.contains("getDataSourceType")) {
                _MgetDataSourceType = true;
            };
            if (registredMethods.contains("startPoolDataSource")) {
                _MstartPoolDataSource = true;
            };
            if (registredMethods.contains("stopPoolDataSource")) {
                _MstopPoolDataSource = true;
            };
            if (registredMethods.contains("freeConnectionsjavax_transaction_Transaction")) {
                _MfreeConnectionsjavax_transaction_Transaction = true;
            };
            if (registredMethods.contains("getKeepAliveTime")) {
                _MgetKeepAliveTime = true;
            };
            if (registredMethods.contains("setKeepAliveTimeint")) {
                _MsetKeepAliveTimeint = true;
            };
            if (registredMethods.contains("getDataSourceDescription")) {
                _MgetDataSourceDescription = true;
            };
            if (registredMethods.contains("setDataSourceDescriptionjava_lang_String")) {
                _MsetDataSourceDescriptionjava_lang_String = true;
            };
            if (registredMethods.contains("getPollTime")) {
                _MgetPollTime = true;
            };
            if (registredMethods.contains("setPollTimeint")) {
                _MsetPollTimeint = true;
            };
            if (registredMethods.contains("getDataSourceName")) {
                _MgetDataSourceName = true;
            };
            if (registredMethods.contains("setDataSourceNamejava_lang_String")) {
                _MsetDataSourceNamejava_lang_String = true;
            };
            if (registredMethods.contains("getDriverClassName")) {
                _MgetDriverClassName = true;
            };
            if (registredMethods.contains("setDriverClassNamejava_lang_String")) {
                _MsetDriverClassNamejava_lang_String = true;
            };
            if (registredMethods.contains("getMaxCapacity")) {
                _MgetMaxCapacity = true;
            };
            if (registredMethods.contains("setMaxCapacityint")) {
                _MsetMaxCapacityint = true;
            };
            if (registredMethods.contains("getMinCapacity")) {
                _MgetMinCapacity = true;
            };
            if (registredMethods.contains("setMinCapacityint")) {
                _MsetMinCapacityint = true;
            };
            if (registredMethods.contains("getURL")) {
                _MgetURL = true;
            };
            if (registredMethods.contains("setURLjava_lang_String")) {
                _MsetURLjava_lang_String = true;
            };
            if (registredMethods.contains("getUser")) {
                _MgetUser = true;
            };
            if (registredMethods.contains("setUserjava_lang_String")) {
                _MsetUserjava_lang_String = true;
            };
            if (registredMethods.contains("getPassword")) {
                _MgetPassword = true;
            };
            if (registredMethods.contains("setPasswordjava_lang_String")) {
                _MsetPasswordjava_lang_String = true;
            };
            if (registredMethods.contains("getExpirationTime")) {
                _MgetExpirationTime = true;
            };
            if (registredMethods.contains("setExpirationTimeint")) {
                _MsetExpirationTimeint = true;
            };
            if (registredMethods.contains("getServiceName")) {
                _MgetServiceName = true;
            };
            if (registredMethods.contains("startService")) {
                _MstartService = true;
            };
            if (registredMethods.contains("stopService")) {
                _MstopService = true;
            };
            if (registredMethods.contains("addPoolListenerpku_as_datasvc_stat_PoolListener")) {
                _MaddPoolListenerpku_as_datasvc_stat_PoolListener = true;
            };
            if (registredMethods.contains("removePoolListenerpku_as_datasvc_stat_PoolListener")) {
                _MremovePoolListenerpku_as_datasvc_stat_PoolListener = true;
            };
            if (registredMethods.contains("threadWaitjava_lang_Thread")) {
                _MthreadWaitjava_lang_Thread = true;
            };
            if (registredMethods.contains("threadAcquirejava_lang_Thread")) {
                _MthreadAcquirejava_lang_Thread = true;
            };
            if (registredMethods.contains("connectionCreatejavax_sql_XAConnection")) {
                _MconnectionCreatejavax_sql_XAConnection = true;
            };
            if (registredMethods.contains("connectionClosejavax_sql_XAConnection")) {
                _MconnectionClosejavax_sql_XAConnection = true;
            };
            if (registredMethods.contains("unwrapjava_lang_Class")) {
                _Munwrapjava_lang_Class = true;
            };
            if (registredMethods.contains("isWrapperForjava_lang_Class")) {
                _MisWrapperForjava_lang_Class = true;
            };
            if (registredMethods.contains("connectionFreejavax_sql_XAConnection")) {
                _MconnectionFreejavax_sql_XAConnection = true;
            };
            if (registredMethods.contains("connectionOpenjavax_sql_XAConnection")) {
                _MconnectionOpenjavax_sql_XAConnection = true;
            };
        };
    }

    /**
     * Returns the manager given to the constructor as this object's component instance.
     */
    public ComponentInstance getComponentInstance() {
        return _cm;
    }
}
