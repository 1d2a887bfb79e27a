/*
 * Keeps one static list of pooled data sources that all instances share: startService starts each
 * one, stopService stops each and empties the list, and cleanupTransaction asks each to free the
 * connections held for a finished transaction. An iPOJO InstanceManager wraps field access and
 * method calls: flags set from the manager's registered fields and methods decide whether
 * serviceName goes through its getter/setter callbacks and whether entry and exit callbacks fire.
 * The constructor must set the manager before anything else, since every later step reads those
 * flags.
 */
package pku.as.datasvc;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

import pku.as.common.ServiceBase;
import pku.as.common.mbean.ManageableBean;

/***
 * Keeps the registered PoolDataSource instances, starts and stops them with
 * the service and frees their connections when a transaction ends.
 */
public class PoolManager
  extends ServiceBase
  implements PoolManagerMBean, Pojo {
	/**
	 * Set once by _setComponentManager; supplies the getter/setter callbacks and receives entry
	 * and exit callbacks.
	 */
	private InstanceManager _cm;
	private static final Log logger = LogFactory.getLog(PoolManager.class);

	/**
	 * Shared by all instances. cleanupTransaction reads it statically, and stopService clears it.
	 * Each iteration walks a snapshot, so threads may add, iterate and clear it at once.
	 */
	public static List poolList = new CopyOnWriteArrayList();

  /**
   * Set from the manager's registered field names; when _FserviceName is true, serviceName is read
   * and written through the manager instead of the field.
   */
  private boolean _FserviceName;
  private boolean _FpoolList;
  private boolean _Flogger;
  private String serviceName;
  /**
   * Set from the manager's registered method names; each one gates the entry and exit callbacks of
   * the method it names.
   */
  private boolean _M$initorg_apache_felix_ipojo_InstanceManager;
  private boolean _MaddChildpku_as_common_mbean_ManageableBean;
  private boolean _MgetServiceName;
  private boolean _MstartService;
  private boolean _MstopService;

  /**
   * Returns the plain field unless serviceName is registered, in which case the manager's getter
   * callback supplies the value.
   */
  private String _getserviceName() {
    if (!_FserviceName) {
      return this.serviceName;
    }
    return (String)_cm.getterCallback("serviceName");
  }

  private void _setserviceName(String serviceName) {
    if (!_FserviceName) {
      this.serviceName = serviceName;
      return;
    }
    _cm.setterCallback("serviceName", serviceName);
  }

	/**
	 * The flags must be set first, because the entry callback check and _setserviceName both read
	 * them; the exit callback gets null because the constructor has no result.
	 */
	public PoolManager(InstanceManager manager) {
    _setComponentManager(manager);

		if (this._M$initorg_apache_felix_ipojo_InstanceManager) {
      this._cm.entryCallback("$initorg_apache_felix_ipojo_InstanceManager");
    }
		_setserviceName("Pool Manager Service");     
		Object result = null;
    
		if (this._M$initorg_apache_felix_ipojo_InstanceManager) {
      this._cm.exitCallback("$initorg_apache_felix_ipojo_InstanceManager", result); }
	}

	/**
	 * Adds to the static list, so the entry is seen by every PoolManager and by
	 * cleanupTransaction. Each entry must be a PoolDataSource, since startService, stopService and
	 * cleanupTransaction cast to that type.
	 */
	public void addChild(ManageableBean pds)
	{
		if (this._MaddChildpku_as_common_mbean_ManageableBean) {
      this._cm.entryCallback("addChildpku_as_common_mbean_ManageableBean");
    }
		poolList.add(pds);
		Object result = null;
    
		if (this._MaddChildpku_as_common_mbean_ManageableBean) {
      this._cm.exitCallback("addChildpku_as_common_mbean_ManageableBean", result); }
	}
  
  /**
   * Static, so it needs no instance and fires no callbacks; with an empty list it does nothing.
   */
  public static void cleanupTransaction(Transaction transaction) {
      Iterator it =PoolManager.poolList.iterator();
			while(it.hasNext()){
				PoolDataSource pds = (PoolDataSource)it.next();
				pds.freeConnections(transaction);
			}
  } 
  
  public String getServiceName() {
    if (this._MgetServiceName) {
      this._cm.entryCallback("getServiceName");
    }
    String str = _getserviceName();
    if (this._MgetServiceName) {
      this._cm.exitCallback("getServiceName", str); }
    return str;
  }

  /**
   * Starts data sources in the order they were added; if one start throws, the rest stay unstarted
   * and the exit callback is skipped.
   */
  public synchronized void startService()
    throws Exception
  {
    if (this._MstartService) {
      this._cm.entryCallback("startService");
    }
    logger.debug("Pool Manager is starting...");
    Iterator it = poolList.iterator();
    while( it.hasNext() ) {
      PoolDataSource pds = (PoolDataSource)it.next();
      pds.start();
    }
    logger.debug("Pool Manager is started...");
    Object result = null;
    if (this._MstartService) {
      this._cm.exitCallback("startService", result);
    }
  }

  /**
   * The list is cleared only after every stop returns, so a throwing stop leaves it intact; after
   * a clean stop, a later startService starts nothing until data sources are added again.
   */
  public synchronized void stopService() throws Exception {
    if (this._MstopService) {
      this._cm.entryCallback("stopService");
    }
    logger.debug("Pool Manager is closing...");
    Iterator it = poolList.iterator();
    while( it.hasNext() ) {
      PoolDataSource pds = (PoolDataSource)it.next();
      pds.stop();
    }
    poolList.clear();
    logger.debug("Pool Manager is closed...");
    Object result = null;
    if (this._MstopService) {
      this._cm.exitCallback("stopService", result);
    }
  }

  /**
   * A null registered set leaves every flag of that kind false, so the field is used directly and
   * no callbacks fire.
   */
  private void _setComponentManager(InstanceManager manager) {
    this._cm = manager;
    

    Set registered = this._cm.getRegistredFields();
    if (registered != null) {
      if (registered.contains("serviceName")) {
        this._FserviceName = true;
      }
      if (registered.contains("poolList")) {
        this._FpoolList = true;
      }
      if (registered.contains("logger")) {
        this._Flogger = true;
      }
    }
    registered = this._cm.getRegistredMethods();
    if (registered != null) {
      if (registered.contains("$initorg_apache_felix_ipojo_InstanceManager")) {
        this._M$initorg_apache_felix_ipojo_InstanceManager = true;
      }
      if (registered.contains("addChildpku_as_common_mbean_ManageableBean")) {
        this._MaddChildpku_as_common_mbean_ManageableBean = true;
      }
      if (registered.contains("getServiceName")) {
        this._MgetServiceName = true;
      }
      if (registered.contains("startService")) {
        this._MstartService = true;
      }
      if (registered.contains("stopService")) {
        this._MstopService = true;
      }
    }
  }

  public ComponentInstance getComponentInstance() {
    return this._cm;
  }
}
