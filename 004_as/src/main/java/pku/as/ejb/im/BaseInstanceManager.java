package pku.as.ejb.im;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.InterceptorType;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.im.InstanceManager;
import pku.as.ejb.Container;
import pku.as.interceptor.tx.TxFactory;

/** Provide some strategies to manage instances among different objects.
 * = Poolable objects are stored in pool, which will never be freed.
 * 
 *   Though these instances are poolable, they may be dirty. To make sure 
 *   that an instance is totally clean, call clean() on it. 
 *   
 * = Readyable objects are managed in a Map, which allocated such an object
 *   identified by its key.
 * 
 *   For thread safety, this manager object does not verify if the key
 *   is allocated.  We expect that user can get this info by checking 
 *   the return value of fetch().
 *                 
 * = Reclaiming is done via user signal and/or manager's call for 
 *   Readyable objects. The JVM will do final reclaiming for pooled
 *   objects.
 * 
 *   
 *         
 * @see InstanceMgrService
 * @see InstanceManager
 */

public abstract class BaseInstanceManager implements InstanceManager {

  /**
   * Constructor 
   **/
  protected Container m_container;
  /**
   * Every manager starts with an empty pool, an empty map of per-transaction stores and one
   * anonymous store with no transaction. The anonymous store is used whenever getTx() returns
   * null.
   */
  public BaseInstanceManager(Container p_container) 
  {    
    m_container = p_container;
    m_pool = new InstancePool(m_container);
    m_readyTx = new ConcurrentHashMap<Object, ReadyInstMgr>();
    m_readyAnony = new ReadyInstMgr(null);
  }
  /**
   * the init method is used for start a periodical run which helps reclaim
   * memory occupied by idle ejb instances.
   */
  public final void init()
  {
      InstanceMgrService instmsv = InstanceMgrService.getInstanceMgrService();
      // getBeanInterval() reports seconds, so convert back: the default 300000 ms comes back as
      // 300 and becomes 300000L. This is the idle limit handed to reclaim(), not the timer period.
      M_INTERVAL = instmsv.getBeanInterval() * 1000L;
      reclaimTask = new ReclaimReady();
      // The task runs on the service's shared timer with its delay and task period, which are ten
      // minutes each by default.
      instmsv.schedule(reclaimTask);
  } 

  public long getPoolSize()
  {
   return m_pool.size();
  }
  /**
   * Counts only the ready store of the current transaction, or the anonymous store when there is
   * no transaction.
   */
  public long getReadySize()
  {
    ReadyInstMgr instmgr = null;
    try {
      instmgr = getReadyInstMgr(true);
    }
    catch(Exception e) {
      e.printStackTrace();     
    }
   return instmgr.getTReadySize();
  }
  
  public void shutdown() 
  {
 
      InstanceMgrService instmsv = InstanceMgrService.getInstanceMgrService();
      // Cancel the task before purging so the shared timer can drop it from its queue. It also
      // stops the task before the pool and stores are torn down.
      reclaimTask.cancel();
      instmsv.cancelSchedule();
      reclaimTask = null;
    
    
    //Clean pool
    while (!m_pool.isEmpty()) {
      CommonEJBContext ctx = m_pool.remove(0);
      ctx.clean();
    }
    m_pool.clear();
    m_pool = null;
    
    //Close anonymous ready bean store
    m_readyAnony.destroy();
    m_readyAnony = null;
    
    //Free the useless beans
    Iterator iterator = m_readyTx.values().iterator();
    while (iterator.hasNext()) {
      ReadyInstMgr mgr = (ReadyInstMgr) iterator.next();
      mgr.destroy();
      mgr = null;
    }
    m_readyTx.clear();
    
  }

  
  /**
   * A null id means no identity, so a pooled or new instance is handed out. Otherwise the instance
   * is looked up or activated in the current ready store, blocking on its key.
   */
  public CommonEJBContext fetch(Object p_oid)
  {
    if (p_oid == null)
      return fetchFromPool();
    return fetchFromReady(p_oid);
  }
  
  /**
   * insert an EJB instance to ready store
   */
  public boolean toReady(CommonEJBContext p_entry)
  {
    // Returns false only for a null entry. A failure to reach the ready store is logged and still
    // reports true.
    if (p_entry == null)
      return false;
    
    try {
      ReadyInstMgr instmgr = getReadyInstMgr(true);
      instmgr.put(p_entry);
    }
    catch (Exception e) {
      log.error("getReadyInstMgr in toReady : " + p_entry.getObjectId(), e);
    }
    return true;
  }
  
  /**
   * insert an EJB instance to pool
   */
  public void toPool(CommonEJBContext p_entry) 
  {
    if (p_entry == null)
      return;
    
      // PreDestroy runs first. A failing callback is printed and does not stop the removal.
      try {
          p_entry.lifeCycleCall(InterceptorType.PREDESTROY);
      }
      catch (Exception e1) {
         e1.printStackTrace();
      }
    
    Object oid = p_entry.getObjectId();
    if(oid != null){
      try {
          // With false, a store created here for a new transaction gets no synchronization
          // registered. remove() releases the key taken by fetch().
          ReadyInstMgr instmgr = getReadyInstMgr(false);
          instmgr.remove(oid);
        }
        catch (Exception e) {
          log.error("getReadyInstMgr in toPool : " + p_entry.getObjectId(), e);
        }
    }
    // Dirty contexts are not reused and are left for the garbage collector.
    if (! p_entry.isDirty())
    _toPool(p_entry); 
  }
  
 /*
  * Reset the instance and keep it in the pool while the pool holds fewer than 10 instances.
  */
  final void _toPool(CommonEJBContext p_entry)
  {
    // Contexts are inserted at the head, and fetchFromPool() takes from the head, so the pool is
    // last-in first-out. Contexts beyond the tenth are reset but not kept.
    p_entry.reuse(); 
    if (getPoolSize() < DEFAULT_POOL_MAX) 
      m_pool.add(0, p_entry);
  }
  
  
  /**
   * provide whether an ejb context is exist in the anonymous ready bean store
   */
  public final boolean isEjbContextExist(Object p_oid)
  {
        // Only the anonymous store is checked; instances bound to a transaction are not seen.
        return m_readyAnony.isEjbContextExist(p_oid);
  }
  /**
   * remove an instance from ready manager. This remove will not cause
   * the associated bean to happen passivation. We assume that the bean
   * is to be removed from the system.
   */
  public final boolean removeReadyInstance(Object p_oid) 
  {
      try {
        ReadyInstMgr instMgr = getReadyInstMgr(true);
        // Drops the key and entry and releases the key, so that a call waiting on it goes on (and
        // finds no instance); no PrePassivate runs. Returns true also when an exception was printed.
        if(!instMgr.isEjbContextExist(p_oid))
          return false;
        instMgr.remove(p_oid);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return true;
  }

  
  /**
   * This method is used to reclaim memory associated with transactions
   * which are committed or aborted. Upon committing or aborting, the
   * container should call this method to free memory used by those 
   * objects which are associated with this tx.
   * 
   * IMPORTANT : When the committed or aborted tx is re-used, the objects
   *             associated with the old one will not be usable.
   * 
   * This method should be called in beforeCompletion()
   */
  public final void commitTx(Object p_txId)
  {
    if (p_txId == null)
      return;

    // Removing first means a second call for the same transaction finds nothing.
    ReadyInstMgr txInstMgr = m_readyTx.remove(p_txId);
    if (txInstMgr != null)
      txInstMgr.commitTx();
  }

  protected void freeBean(BaseEJBContext p_entry)
  {   
  }

  protected void passivateBean(BaseEJBContext p_ctx) throws Exception
  {
  }

  protected CommonEJBContext activateBean(Object p_oid) throws Exception
  {
    // A fresh instance gets PostConstruct before its id is set. Subclasses override this to bring
    // back state.
    BaseEJBContext ctx = newInstance();     
    ctx.initializeBeanInstanceInterceptor();
    ctx.lifeCycleCall(InterceptorType.POSTCONSTRUCT);  
    ctx.setObjectId(p_oid);
    return ctx;
  }
  
  protected Transaction getTx() throws Exception
  {
    return null;//To be overwritten
  } 
  
  // ---------- Inner Class ReclaimReady ---------- 
  
  public class ReclaimReady extends TimerTask
  {
    @Override
    public void run()
    {
      log.debug("InstanceManager starts to reclaim! *****************");
      
      CommonEJBContext ctx = null;
       // Exceptions are swallowed because an exception escaping run() would end the Timer thread
       // and every task on it.
       try {
        while (!m_pool.isEmpty()) {
          try {
            // Another thread may empty the pool between isEmpty() and remove(); the
            // IndexOutOfBoundsException just ends that attempt.
            ctx = m_pool.remove(0);
            ctx.clean();
          }
          catch (IndexOutOfBoundsException e) {
          }
        }
        // Only the anonymous store is reclaimed here; per-transaction stores are freed by
        // commitTx().
        m_readyAnony.reclaim(M_INTERVAL);
      }
      catch (Exception ex) {}
    }
  }

  
  
  // ---------- Private methods ---------- 
  
  private ReadyInstMgr getReadyInstMgr(boolean p_reg) throws Exception
  {
   
    // Stores are keyed by the transaction's Xid. The synchronization is registered only when a
    // store is first created and p_reg is true.
    Transaction tx = getTx();
    if (tx == null)
      return m_readyAnony;    
    Object txId = TxFactory.getXidByTransactionImpl(tx);
    ReadyInstMgr txInstMgr = m_readyTx.get(txId);
    if (txInstMgr == null) {
      txInstMgr  = new ReadyInstMgr(tx);
      m_readyTx.put(txId, txInstMgr);
      if (p_reg)
        txInstMgr.registerTxSync();
    }
    return txInstMgr;
  }
  
  private CommonEJBContext fetchFromPool() 
  {
    try {
      // An empty pool throws IndexOutOfBoundsException, and that path builds and initialises a new
      // instance instead.
      return m_pool.remove(0);
    }catch (IndexOutOfBoundsException e) {
      try {
      BaseEJBContext ctx = newInstance();     
      ctx.initializeBeanInstanceInterceptor();
      ctx.lifeCycleCall(InterceptorType.POSTCONSTRUCT);
      return ctx;
      }
      catch (Exception e1) {
        throw new RuntimeException("Cannot newInstance of EJB "+m_container.getBeanName(), e1);
      }
    }    
  }

  /**
   * Get the ready instance identified by the given object id.
   *
   * @param p_oid Object
   * @return CommonEJBContext
   */
  private CommonEJBContext fetchFromReady(Object p_oid)
  {
    try {
      ReadyInstMgr instmgr = getReadyInstMgr(true);
      // Checked exceptions are wrapped. Callers treat a RuntimeException as a missing object.
      return instmgr.get(p_oid);
    }catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  

  private void passivate(BaseEJBContext p_ctx) throws Exception
 {
  log.debug(" passivate "+p_ctx.getObjectId());
  // PrePassivate runs before the subclass hook.
  p_ctx.lifeCycleCall(InterceptorType.PREPASSIVATE);      
  passivateBean(p_ctx);  
 }
 
 private CommonEJBContext activate(Object p_oid) throws Exception
 {
  CommonEJBContext ctx = activateBean(p_oid);
  ctx.lifeCycleCall(InterceptorType.POSTACTIVATE);  
  return ctx;
 }


  // ---------- Inner Class ReadyInstMgr ----------
  
  /**
   * This data struct manages
   * = objects to be stored and associated id
   * = the semaphore to assure the mutual exclusiveness 
   *   between threads which want to access one object.
   *
   */
  private class ReadyInstMgr
  {
    //Constructor part
    public Transaction t_tx;
    /**
     * Only a transaction-bound store gets a synchronization; for the anonymous store,
     * registerTxSync() does nothing.
     */
    public ReadyInstMgr(Transaction p_tx)
    {
      t_tx = p_tx;
      t_ready = new InstanceMap(m_container);
      t_readyKeys = new ConcurrentHashMap<Object, ReadyKey>();
      if (p_tx != null)
        t_txSync = new TxSynchronization(TxFactory.getXidByTransactionImpl(p_tx));
      t_hasRegistered = false;
    }
    
    public void destroy()
    {
      // Contexts are cleaned, and their keys are dropped without being released.
      for (Object o : t_ready.values())
      {
        ((BaseEJBContext)o).clean();
        o = null;
      }
      t_ready.clear();    
      t_readyKeys.clear();
      t_tx = null;
      t_txSync = null;
    }
    
    //Get Transaction readable info
    public int getTReadySize()
    {
      return t_ready.size();
    }
    
    
    private InstanceMap t_ready = null;
    private Map<Object, ReadyKey> t_readyKeys = null;
    private TxSynchronization t_txSync = null;
    private boolean t_hasRegistered = false;
    






    /**
     * Store the entry under its object id, or release the key if one is already held.
     * @param p_entry CommonEJBContext
     * @return boolean
     */
    public final boolean put(CommonEJBContext p_entry) {
      if (p_entry == null)
        return false;
      Object oid = p_entry.getObjectId();
      if (oid == null)
        return false;

      // With no key, the entry is stored under a new key. With a key, get() has already stored the
      // entry, so only the key is released and the entry is not replaced.
      ReadyKey rkey = t_readyKeys.get(oid);
      if (rkey == null) {
        rkey = createReadyKey(m_isReentrant);
        t_ready.put(oid, p_entry);
        t_readyKeys.put(oid, rkey);
      }
      else
        rkey.release();
      return true;
    }

    /**
     * Remove the entry and release its key.
     * @param p_oid Object
     */
    public final void remove(Object p_oid) {
      if (p_oid == null)
        return;

      t_ready.remove(p_oid);
      ReadyKey rkey = t_readyKeys.remove(p_oid);
      if (rkey != null)
        rkey.release();
    }
    
    /**
     * provide whether an ejb context is exist 
     */
    public boolean isEjbContextExist(Object p_oid)
    {      
        if(t_ready.containsKey(p_oid))
            return true;
        else
            return false;
    }

    public CommonEJBContext get(Object p_oid) {
    	//方法改动特性描述：通过一个同步块来保证只在第一次调用时才新建ReadyKey放到Map里面
	
      CommonEJBContext ctx = null;
      ReadyKey rkey = t_readyKeys.get(p_oid);
      if (rkey == null){
    	// Checked again under the lock so that concurrent first callers for one id share a single
    	// key.
    	synchronized(t_readyKeys){
    		rkey = t_readyKeys.get(p_oid);
    		if(rkey == null){
    	        rkey = createReadyKey(m_isReentrant);
    	        t_readyKeys.put(p_oid, rkey);
    		}
    	}
    }try {
        // Blocks until the holder releases the key through put() or remove(). An interrupt becomes
        // a RuntimeException.
        rkey.acquire();
      }
      catch (InterruptedException e) {
        throw new RuntimeException("Bean not available :" + p_oid, e);
      }
      
      ctx = t_ready.get(p_oid);
      if (ctx == null) {
        try {  
          ctx = activate(p_oid);    
          t_ready.put(p_oid, ctx);
        }
        catch (Exception e) {
          //if activate exception , need to remove key from t_readyKeys
          //if not , t_readyKeys will added continuously when p_oid is wrong
          //release it too, so that threads waiting on it do not block forever
          t_readyKeys.remove(p_oid);
          rkey.release();
          throw new RuntimeException("NoSuchObject for " + p_oid);
        }
      } 
      return ctx;
    }
   
    
    public void reclaim(long p_interval)
    {
      BaseEJBContext ctx = null;  
      Iterator itr =  t_readyKeys.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry  mentr = (Map.Entry)itr.next();
        ReadyKey rkey = (ReadyKey) mentr.getValue();
        Object oid = mentr.getKey();
        
        // Only keys that pass the idle limit are touched. The key is released afterwards even if
        // passivation fails.
        if (! rkey.attemptToPassivate(p_interval)) {
          continue;
        }
        ctx = (BaseEJBContext)t_ready.get(oid);
        if (ctx != null) 
          try {
            passivate(ctx);         
            // The entry and key are dropped only after a successful passivation.
            t_ready.remove(oid);
            t_readyKeys.remove(oid);
            ctx.clean();
          }
          catch (Exception e) {
            log.error("Error in passivating :", e);        
          }
        rkey.release();
      }
    } 
    
    public void commitTx()
    {
      try {
        // Nothing is done for a store without a transaction or one marked for rollback.
        if (!isTxValid())
          return;
      }
      catch (Exception e) {
        e.printStackTrace();
        return;
      }
      BaseEJBContext ctx = null;  
      Iterator itr =  t_readyKeys.entrySet().iterator();     
      while (itr.hasNext()) {
        Map.Entry  mentr = (Map.Entry)itr.next();     
        Object oid = mentr.getKey();
        // Removing during iteration is allowed on a ConcurrentHashMap. Keys are dropped without
        // being released.
        t_readyKeys.remove(oid);
        ctx = (BaseEJBContext)t_ready.remove(oid);
        if (ctx != null) 
          try {          
            TxFactory.getXidByTransactionImpl(t_tx);       
            ctx.prepareForTxCommit();            
          }
          catch (Exception e) {
            e.printStackTrace();
          }
      }
    } 
    
    private boolean isTxValid() throws SystemException
    {
      if (t_tx == null)
        return false;
      if (Status.STATUS_MARKED_ROLLBACK == t_tx.getStatus()) 
        return false;
      return true;    
    }
    
    public synchronized void registerTxSync() throws Exception
    {
      // The flag makes registration happen at most once per store.
      if (t_hasRegistered || t_txSync == null)
        return;
      t_hasRegistered = true;
      t_tx.registerSynchronization(t_txSync);
    }
    
    public String getTxStr()
    {
      try {
        if (t_tx == null)
          return "null";
        String s = TxFactory.getXidByTransactionImpl(t_tx).toString();
        if (t_hasRegistered)
          return s +" : registered";
        else
          return s +" : not registered";
      }
      catch (Exception e) {
        return "null";  
      }
    }
  } 


  // ----------  
  
  private long M_INTERVAL = 1800000L;
  private ReclaimReady   reclaimTask = null;
  boolean   needtoReclaim = true;

  /**
   * Pool of unused instances
   */
  protected InstancePool m_pool = null;
  
  /**
   * anonymous ready bean manager ( for those objects not assigned with Transaction)
   */
  protected ReadyInstMgr m_readyAnony = null;
  
  /**
   * map in which transaction-associated objects are managed. Map(xid-->ReadyInstMgr)
   */
  protected Map<Object, ReadyInstMgr> m_readyTx = null; 
  
  protected boolean m_isReentrant = false;
  

  /**
   * Class-level logger.
   */
  private static Log log = LogFactory.getLog(BaseInstanceManager.class); 

  protected  abstract BaseEJBContext newInstance() throws Exception;

  /**
   * To provide real sycn method according to EJB type
   * @return ReadyKey
   */
  protected abstract ReadyKey createReadyKey(boolean isReentrant);
  
  /**
   * Commits the ready instances of a transaction before it completes.
   */  

  private class TxSynchronization implements Synchronization
  {       
    
    private Object t_txId;
    
    public TxSynchronization(Object p_txId)
    {
      t_txId = p_txId;
    }

    /**
     * Frees the transaction's ready instances before it completes; afterCompletion() has nothing
     * to do.
     */
    public void beforeCompletion() { 
      commitTx(t_txId);
    } 
  
    public void afterCompletion(int status) 
    {  
    }
    
  }
}
