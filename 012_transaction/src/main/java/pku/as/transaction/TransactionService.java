/*
 * Runs the transaction service as a RemoteService. It obtains a TransactionManager by reflection
 * from system properties, wraps it in TransactionManagerProxy, and binds it and a UserTransaction
 * into JNDI. It also exposes a RemoteTx provider and re-broadcasts the manager's notifications.
 * Its fields and methods can be routed through an iPOJO InstanceManager: each _F flag sends reads
 * and writes of a field to the manager, and each _M flag wraps a method body in entry and exit
 * callbacks. addProperties must run before getTransactionManager or TransactionManagerHelper,
 * because those read the system properties it sets.
 */
package pku.as.transaction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.remoting.RemoteService;
import pku.as.remoting.ServiceProvider;
import pku.as.services.transaction.TransactionServiceInterface;
import pku.as.transaction.remote.RemoteTx;
import pku.as.transaction.remote.RemoteTxImpl;

/**
 * This is the implemention of the transaction management service. Main
 * responsibilities of a transaction manager are:
 * <ul>
 * <li>Interact with Javax.transaction interfaces</li>
 * <li>Enable the distributed transactions among remote components</li>
 * </ul>
 * <p>
 * This service is built using iPOJO.
 * 
 * 
 */
public class TransactionService extends RemoteService implements
		TransactionServiceMBean, NotificationListener, TransactionServiceInterface, Pojo {

    /**
     * Set first in the constructor. Every flag below is derived from it, and it is returned as the
     * component instance.
     */
    private InstanceManager _cm; 

    /**
	 * The jndi name to lookup TransactionManager
	 */
	public static String JNDI_NAME = "java:transaction/TransactionManager";
	/**
	 * The _F flags become true in _setComponentManager when the InstanceManager lists the field of
	 * the same name. When a flag is true, the matching _get/_set helper goes through
	 * getterCallback or setterCallback instead of the plain field.
	 */
	private boolean _FJNDI_NAME;

	/**
	 * Intended to be set via POJO for the jndi name of transaction
	 */
	private boolean _FTA_JNDI_NAME;
	/**
	 * The name under which createProviders exposes the RemoteTx provider. The constructor sets it
	 * to java:transaction/JTAUserTransaction.
	 */
	private String TA_JNDI_NAME;

	/**
	 * The jndi name to lookup UserTransaction
	 */
	public static String USER_TRANSACTION = "java:transaction/UserTransaction";
	private boolean _FUSER_TRANSACTION;

	/**
	 * The Service Name
	 */
	public static String ServiceName = "Transaction";
	private boolean _FServiceName;
    

	/**
	 * The default transaction timeout in seconds.
	 */
	private boolean _FdefaultTimeout;
	/**
	 * Seconds. preStartService applies it to the manager, and setDefaultTimeout accepts only
	 * values of 0 or more.
	 */
	private int defaultTimeout;

	/**
	 * The Transaction Manager Instance
	 */
	private boolean _Ftm;
	private TransactionManager tm;

	/**
	 * The remoting transaction provider.
	 */
	private boolean _Fm_remTx;
	/**
	 * Assigned in preStartService and null before that. createProviders passes its current value
	 * to the provider.
	 */
	private static RemoteTx m_remTx = null;

	/**
	 * Logger.
	 */
	private boolean _Flogger_;
	private static Log logger_ = LogFactory.getLog(TransactionService.class);
    /**
     * Each _M flag is set when the InstanceManager lists the method signature in its name. The
     * method then reports entry and exit, with its result, through entryCallback and exitCallback.
     */
    private boolean _M$initorg_apache_felix_ipojo_InstanceManager;
    private boolean _MgetDefaultTimeout;
    private boolean _MgetServiceName;
    private boolean _MaddPropertiesjava_util_Propertiesjava_lang_String;
    private boolean _MsetDefaultTimeoutint;
    private boolean _MpreStartService;
    private boolean _MpostStopService;
    private boolean _McreateProviders;
    private boolean _MhandleNotificationjavax_management_Notificationjava_lang_Object;
    private boolean _MgetTransactionManager;
    private boolean _MgetTransactionByGlobalIdjavax_transaction_xa_Xid;
    private boolean _MgetXidByTransactionImpljavax_transaction_Transaction;

	/**
	 * Getter callback notify method
	 * 
	 */
	private String _getTA_JNDI_NAME() {
		if (!_FTA_JNDI_NAME) return TA_JNDI_NAME;
		return (String) _cm.getterCallback("TA_JNDI_NAME");
	}

	/**
	 * Setter callback notify method
	 * 
	 */
	private void _setTA_JNDI_NAME(String TA_JNDI_NAME) {
		if (!_FTA_JNDI_NAME) {this.TA_JNDI_NAME = TA_JNDI_NAME; return;}
		_cm.setterCallback("TA_JNDI_NAME", TA_JNDI_NAME);
	}
	
	/**
	 * Getter callback notify method
	 * 
	 */
	private int _getdefaultTimeout() {
		if (!_FdefaultTimeout) return defaultTimeout;
		// The callback returns a boxed Integer, which is unboxed here.
		return ((Integer) _cm.getterCallback("defaultTimeout")).intValue();
	}

	/**
	 * Setter callback notify method
	 * 
	 */
	private void _setdefaultTimeout(int defaultTimeout) {
		if (!_FdefaultTimeout) {this.defaultTimeout = defaultTimeout; return;}
		Integer integer = new Integer(defaultTimeout);
		_cm.setterCallback("defaultTimeout", integer);
	}
	
	/**
	 * Getter callback notify method
	 * 
	 */
	private TransactionManager _gettm() {
		if (!_Ftm) return tm;
		return (TransactionManager) _cm.getterCallback("tm");
	}

	/**
	 * Setter callback notify method
	 * 
	 */
	private void _settm(TransactionManager tm) {
		if (!_Ftm) {this.tm = tm; return;}
		_cm.setterCallback("tm", tm);
	}

	/**
	 * Transaction Service intializer
	 */
	public TransactionService(InstanceManager _manager) {
        // Must come first, because it sets the flags that the following setter and callbacks
        // check.
        _setComponentManager(_manager);
        if (_M$initorg_apache_felix_ipojo_InstanceManager) { 
                _cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager"); 
        } 
        // If TA_JNDI_NAME is a registered field, this value goes to the InstanceManager rather
        // than to the plain field.
        _setTA_JNDI_NAME("java:transaction/JTAUserTransaction");
        
        Object result = null;
        if (_M$initorg_apache_felix_ipojo_InstanceManager) { 
                _cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", result); 
        } 
    }
    
	/**
	 * Getter for MBean.
	 */
	public int getDefaultTimeout() {
        if (_MgetDefaultTimeout) { 
                _cm.entryCallback("getDefaultTimeout"); 
        } 
        int timeout = _getdefaultTimeout();
        // Boxed so the same object can be handed to exitCallback as the method's result.
        Integer integer = new Integer(timeout);
        if (_MgetDefaultTimeout) { 
                _cm.exitCallback("getDefaultTimeout", integer); 
        } 
        return integer.intValue();
    }

	/**
	 * Getter for MBean.
	 */
	public String getServiceName() {
        if (_MgetServiceName) { 
                _cm.entryCallback("getServiceName"); 
        } 
        String name = ServiceName;
        if (_MgetServiceName) { 
                _cm.exitCallback("getServiceName", name); 
        } 
        return name;
    }

	public void addProperties(Properties prop, String name) {
        if (_MaddPropertiesjava_util_Propertiesjava_lang_String) { 
                _cm.entryCallback("addPropertiesjava_util_Propertiesjava_lang_String"); 
        } 
        // Every lookup has a default, so every key is copied into the system properties. Later
        // reflective lookups read those copies, not this Properties object.
        String tms = prop.getProperty("pkuas.txmanager.class",
				"org.objectweb.jotm.Current");
		String txs = prop.getProperty("pkuas.tx.class",
				"org.objectweb.jotm.TransactionImpl");
		String xidClass = prop.getProperty("pkuas.xid2tx.method.param",
				"org.objectweb.jotm.Xid");
		String xid2txMethod = prop.getProperty("pkuas.xid2tx.method", "getTxByXid");
		String tx2xidMethod = prop.getProperty("pkuas.tx2xid.method", "getXid");
		// The empty default means no factory method, and getTransactionManager then falls back to
		// a no-argument constructor.
		String factoryMethod = prop.getProperty("pkuas.txmanager.factorymethod", "");
		if (tms != null)
			System.setProperty("pkuas.txmanager.class", tms);
		if (txs != null)
			System.setProperty("pkuas.tx.class", txs);
		if (xidClass != null)
			System.setProperty("pkuas.xid2tx.method.param", xidClass);
		if (xid2txMethod != null)
			System.setProperty("pkuas.xid2tx.method", xid2txMethod);
		if (tx2xidMethod != null)
			System.setProperty("pkuas.tx2xid.method", tx2xidMethod);
		if (factoryMethod != null)
			System.setProperty("pkuas.txmanager.factorymethod", factoryMethod);
        
        Object result = null;
        if (_MaddPropertiesjava_util_Propertiesjava_lang_String) { 
                _cm.exitCallback("addPropertiesjava_util_Propertiesjava_lang_String", result); 
        } 
    }

	/**
	 * Setter for MBean.
	 */
	public void setDefaultTimeout(int seconds) throws SystemException {
        if (_MsetDefaultTimeoutint) { 
                _cm.entryCallback("setDefaultTimeoutint"); 
        } 
        // A negative value is ignored: neither the manager nor the stored value changes.
        if (seconds >= 0) {
			// The live manager is updated only when started. Otherwise the value is only
			// stored, and preStartService applies it.
			if (state == STARTED) _gettm()
					.setTransactionTimeout(seconds);
			_setdefaultTimeout(seconds);
		}
        Object result = null;
        if (_MsetDefaultTimeoutint) { 
                _cm.exitCallback("setDefaultTimeoutint", result); 
        } 
    }

	/**
	 * @see ServiceBase
	 */
	protected void preStartService() throws Exception {
        if (_MpreStartService) { 
                _cm.entryCallback("preStartService"); 
        } 
        // register the transaction manger instance before any services consume
		// this instance
		_settm(getTransactionManager());
		// Shared with TransactionManagerHelper, whose getTransactionByGlobalId needs it.
		TransactionManagerHelper.tm = _gettm();
		// Now we can get Remote TX Instance
		m_remTx = RemoteTxImpl.getInstance(_gettm());
		// A null manager here, from a failed getTransactionManager, makes this throw, and startup
		// stops before anything is bound into JNDI.
		_gettm().setTransactionTimeout(_getdefaultTimeout());
		// We will receive the notification from the transaction manager
		((TransactionManagerProxy) _gettm()).addNotificationListener(this, null, null);
		// after we set the timeout value, put it in the JNDI tree
		InitialContext ctx = new InitialContext();
		// rebind replaces any existing binding, so a restart does not fail on a name already
		// taken.
		ctx.rebind(JNDI_NAME, _gettm());
		ctx.rebind(USER_TRANSACTION, UserTransactionNsImpl.getInstance(_gettm()));
        Object result = null;
        if (_MpreStartService) { 
                _cm.exitCallback("preStartService", result); 
        } 
    }

	/**
	 * @see ServiceBase
	 */
	protected void postStopService() throws Exception {
        if (_MpostStopService) { 
                _cm.entryCallback("postStopService"); 
        } 
        Context ctx = new InitialContext();
		// Removes both names bound in preStartService. The manager and its listener registration
		// stay in place.
		ctx.unbind(JNDI_NAME);
		ctx.unbind(USER_TRANSACTION);
        Object result = null;
        if (_MpostStopService) { 
                _cm.exitCallback("postStopService", result); 
        } 
    }

	protected ServiceProvider[] createProviders() {
        if (_McreateProviders) { 
                _cm.entryCallback("createProviders"); 
        } 
        // One provider that exposes m_remTx under TA_JNDI_NAME through the RemoteTx interface
        // only.
        ServiceProvider[] list = new ServiceProvider[1];
		Class[] clazz = new Class[1];
		clazz[0] = RemoteTx.class;
		list[0] = new ServiceProvider(_getTA_JNDI_NAME(),
				m_remTx, clazz);
        if (_McreateProviders) { 
                _cm.exitCallback("createProviders", list); 
        } 
        return list;
    }

	public void handleNotification(Notification notification, Object handback) {
        if (_MhandleNotificationjavax_management_Notificationjava_lang_Object) { 
                _cm.entryCallback("handleNotificationjavax_management_Notificationjava_lang_Object"); 
        } 
		// Re-sends notifications that came from TransactionManagerProxy, so listeners on this
		// service see begin, commit and rollback for every transaction.
		sendNotification(notification);
        Object result = null;
        if (_MhandleNotificationjavax_management_Notificationjava_lang_Object) { 
                _cm.exitCallback("handleNotificationjavax_management_Notificationjava_lang_Object", result); 
        } 
    }

	/**
	 * @see ServiceMBean
	 */
	public synchronized TransactionManager getTransactionManager() {
        if (_MgetTransactionManager) { 
                _cm.entryCallback("getTransactionManager"); 
        } 
        // The manager is built once and reused after that. A build that fails leaves tm null, so
        // the next call tries again.
        if (_gettm() == null) {
			try {
				String tms = System.getProperty("pkuas.txmanager.class");
				String factoryMethod = System.getProperty("pkuas.txmanager.factorymethod", "");
				Class tmc = this.getClass().getClassLoader().loadClass(tms);
				try {
					if (factoryMethod != null && factoryMethod.length() > 0) {
						// Looked up as a public no-argument method and invoked with a null target,
						// so it has to be static.
						Method factoryM = tmc.getMethod(factoryMethod);
						_settm((TransactionManager) factoryM.invoke(null));
					}
				} catch (Exception e) {
					// A missing or failing factory method is not fatal. Clearing tm sends control
					// to the constructor path below.
					_settm(null);
				}
				if (_gettm() == null) {
					// Needs a public no-argument constructor.
					_settm((TransactionManager) tmc.newInstance());
				}
				// Wrapping happens only here, so every caller gets the proxy and never the raw
				// manager.
				_settm(TransactionManagerProxy
						.getInstance(_gettm()));
			} catch (Exception e) {
				// Any failure in loading, creating or wrapping the class leaves the service with
				// no manager.
				_settm(null);
			}
		}
        TransactionManager manager = _gettm();
        if (_MgetTransactionManager) { 
                _cm.exitCallback("getTransactionManager", manager); 
        } 
        return manager;
    }

	/**
	 * @see TransactionServiceInterface
	 */
	public Transaction getTransactionByGlobalId(Xid xid) {
        if (_MgetTransactionByGlobalIdjavax_transaction_xa_Xid) { 
                _cm.entryCallback("getTransactionByGlobalIdjavax_transaction_xa_Xid"); 
        } 
        Transaction transactionByGlobalId = TransactionManagerHelper.getTransactionByGlobalId(xid);
        if (_MgetTransactionByGlobalIdjavax_transaction_xa_Xid) { 
                _cm.exitCallback("getTransactionByGlobalIdjavax_transaction_xa_Xid", transactionByGlobalId); 
        } 
        return transactionByGlobalId;
    }

	/**
	 * @see TransactionServiceInterface
	 */
	public Xid getXidByTransactionImpl(Transaction tx) {
        if (_MgetXidByTransactionImpljavax_transaction_Transaction) { 
                _cm.entryCallback("getXidByTransactionImpljavax_transaction_Transaction"); 
        } 
        Xid xidByTransactionImpl = TransactionManagerHelper.getXidByTransactionImpl(tx);
        if (_MgetXidByTransactionImpljavax_transaction_Transaction) { 
                _cm.exitCallback("getXidByTransactionImpljavax_transaction_Transaction", xidByTransactionImpl); 
        } 
        return xidByTransactionImpl;
    }

    /**
     * Reads the field and method names the InstanceManager manages, once. A null set leaves every
     * flag false, so all access goes straight to the plain fields.
     */
    private void _setComponentManager(InstanceManager manager) {
        this._cm = manager;
        Set registredFields = _cm.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("m_remTx")) {
                _Fm_remTx = true;
            }
            if (registredFields.contains("logger_")) {
                _Flogger_ = true;
            }
            if (registredFields.contains("tm")) {
                _Ftm = true;
            }
            if (registredFields.contains("USER_TRANSACTION")) {
                _FUSER_TRANSACTION = true;
            }
            if (registredFields.contains("JNDI_NAME")) {
                _FJNDI_NAME = true;
            }
            if (registredFields.contains("TA_JNDI_NAME")) {
                _FTA_JNDI_NAME = true;
            }
            if (registredFields.contains("ServiceName")) {
                _FServiceName = true;
            }
            if (registredFields.contains("defaultTimeout")) {
                _FdefaultTimeout = true;
            }
        }

        Set registredMethods = _cm.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
                _M$initorg_apache_felix_ipojo_InstanceManager = true;
            }
            if (registredMethods.contains("getDefaultTimeout")) {
                _MgetDefaultTimeout = true;
            }
            if (registredMethods.contains("getServiceName")) {
                _MgetServiceName = true;
            }
            if (registredMethods.contains("addPropertiesjava_util_Propertiesjava_lang_String")) {
                _MaddPropertiesjava_util_Propertiesjava_lang_String = true;
            }
            if (registredMethods.contains("setDefaultTimeoutint")) {
                _MsetDefaultTimeoutint = true;
            }
            if (registredMethods.contains("preStartService")) {
                _MpreStartService = true;
            }
            if (registredMethods.contains("postStopService")) {
                _MpostStopService = true;
            }
            if (registredMethods.contains("createProviders")) {
                _McreateProviders = true;
            }
            if (registredMethods.contains("handleNotificationjavax_management_Notificationjava_lang_Object")) {
                _MhandleNotificationjavax_management_Notificationjava_lang_Object = true;
            }
            if (registredMethods.contains("getTransactionManager")) {
                _MgetTransactionManager = true;
            }
            if (registredMethods.contains("getTransactionByGlobalIdjavax_transaction_xa_Xid")) {
                _MgetTransactionByGlobalIdjavax_transaction_xa_Xid = true;
            }
            if (registredMethods.contains("getXidByTransactionImpljavax_transaction_Transaction")) {
                _MgetXidByTransactionImpljavax_transaction_Transaction = true;
            }
        }
    }

    public ComponentInstance getComponentInstance() {
        return _cm;
    }

    private class TimeOutHashMap {
		private Map map;
		private Map time;
		/**
		 * Ten minutes: 1000 × 60 × 10 = 600000 ms.
		 */
		private long life = 1000*60*10;// default 10 minutes 

		public TimeOutHashMap() {
			map=new HashMap();
			time=new HashMap();
		}
		
		public TimeOutHashMap(long life) {
			map=new HashMap();
			time=new HashMap();
			this.life=life;
		}
		
		public void put(Object key, Object value) {
			map.put(key, value);
			// Stores the absolute expiry time. For example, a put at 1000 ms with the default life
			// expires at 601000 ms.
			time.put(key, new Long(System.currentTimeMillis()+life));
		}
		public Object get(Object key) {
			Long expiry = (Long) time.get(key);
			if(expiry==null)
				return null;
			// An expired entry is dropped from both maps on lookup, so the map.get that follows
			// returns null.
			if(expiry<System.currentTimeMillis()) {
				time.remove(key);
				map.remove(key);
			}
			return map.get(key);
		}
		public void remove(Object key) {
			map.remove(key);
			time.remove(key);
		}
	}
	
	public static class TransactionManagerHelper {
		/**
		 * Set by preStartService. getTransactionByGlobalId casts it to TransactionManagerProxy, so
		 * it only works after startup.
		 */
		static TransactionManager tm;

		public static Xid getXidByTransactionImpl(Transaction tx) {
			if (tx == null)
				return null;
			Xid back = null;
			try {
				String txs = System.getProperty("pkuas.tx.class");
				String tx2xidm = System.getProperty("pkuas.tx2xid.method");
				Class txc = Class.forName(txs);
				// Unwraps the proxy, because the reflective method is looked up on the underlying
				// transaction class. An unwrapped argument fails the cast and gives null.
				tx = ((TransactionProxy) tx).getOrigin();
				Method tx2xid = txc.getMethod(tx2xidm);
				back = (Xid) tx2xid.invoke(tx);
			} catch (Exception e) {
			}
			return back;
		}

		public static Transaction getTransactionByGlobalId(Xid xid) {
			Transaction tx = null;
			try {
				String tms = System.getProperty("pkuas.txmanager.class");
				String xidClass = System.getProperty("pkuas.xid2tx.method.param");
				String xid2txm = System.getProperty("pkuas.xid2tx.method");
				Class tmc = Class.forName(tms);
				Class xidc = Class.forName(xidClass);
				// The lookup method takes one parameter of the configured Xid class. It is invoked
				// on the raw manager inside the proxy.
				Method xid2tx = tmc.getMethod(xid2txm, new Class[] { xidc });
				tx = (Transaction) xid2tx.invoke(((TransactionManagerProxy) tm).getOrigin(),
						new Object[] { xid });
				// Rewraps the result so callers get the same cached TransactionProxy, with its
				// listeners, that other paths return. A failure at any step returns null.
				tx = TransactionProxy.getInstantce(tx);
			} catch (Exception e) {
			}
			return tx;
		}
	}
    


    
}
