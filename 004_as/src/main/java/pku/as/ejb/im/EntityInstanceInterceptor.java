package pku.as.ejb.im;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.invocation.InvocationRequest;
import pku.as.interceptor.tx.TxFactory;

// InstanceManager slice for Entity Bean
/**
 * Class EntityInstanceInterceptor. Entity container aware interceptor
 * implementation.Thie slice will provide serveral different InstMgr methods 
 * for Entity Bean.  
 * 
 * == Home interface ==
 * newInstance, get empty (no PK) bean instances for the use of operations of 
 * finders. 
 * The returned bean instances which were not returned previously,
 * bean instances which are returned with different PKs.
 * NOTE : the returned bean instance should be returned back ASAP.
 * 
 * == Object Interface ==
 * get a bean instance which are associated with a physical obeject represented
 * by the provide PK. This instance should have a state identical to the 
 * one in persistence storage. Other than ejbActivate(), Container can perform
 * following operations on this instance
 * = ejbLoad()   ---- update state from storage and typically should be done
 *                    within a transaction
 * = ejbStore()  ---- save state to persistence. typically performed upon
 *                    ending of the (active) transaction or flush() is called
 * = ejbPassivate() ---- free resources.
 * 
 * to get an instance for Object interface, PK should be provided. This is
 * the real object which hold the state of EJB. The state information in 
 * instance will be effected by ejbStore(), ejbLoad() and EJB ojbect interface
 * provided by user's implementation.
 * 
 * Interface          Instance Creation Function              Instance Usage
 * -------------------------------------------------------------------------
 * Home         --- newInstance()                       finders and creation
 * Local Home   --- newInstance()                       finders and creation
 * 
 * Object       --- toEJBLocalObject()/toEJBObject()
 *                  a mapping from object to instance
 * 
 * 
 */

public class EntityInstanceInterceptor extends ContainerInstanceInterceptor {
    private static final Log logger = LogFactory.getLog(EntityInstanceInterceptor.class);
	
	private static final long serialVersionUID = 9165473147302208208L;

  public String getName() {
    return "Entity Instance Manager Slice";
  }
  
  
  ////////////////////////////////////////////////////////////
  //                    Home/LocalHome interface
  ////////////////////////////////////////////////////////////
  
  protected Object invokeHome(InvocationRequest request) throws Exception {
    String t_methodName  = request.getMethod().getName();
    // Home calls get an instance without identity from the pool.
    request.setInstance(im.fetch(null));    
    try {
      return getNext().intercept(request); 
    }
    catch (Exception e) {
      // Clearing the instance makes the finally block store nothing.
      request.setInstance(null);
      throw e;
    }
    finally {
      // After create, the instance has an id and is kept ready under it; after finders, it goes
      // back to the pool. An instance without an id is not kept by toReady().
      if (t_methodName.startsWith("create"))
  	    im.toReady(request.getInstance());
      else
        im.toPool(request.getInstance());
    }
  }
  
  
  ////////////////////////////////////////////////////////////
  //  a mapping from object to instance: used by remote methods
  ////////////////////////////////////////////////////////////
  
  protected Object invokeBean(InvocationRequest request) throws Exception 
  {    
    String t_methodName = request.getMethod().getName();
    try {
      // Blocks until no other call holds this id. A failed activation arrives as a
      // RuntimeException and becomes NoSuchObjectException for remote callers and
      // NoSuchObjectLocalException for local ones.
      request.setInstance(im.fetch(request.getId()));    
    }
    catch (RuntimeException e) {
      if (request.isRemote()) {
        throw new NoSuchObjectException(e.getMessage());
      }else {
        throw new NoSuchObjectLocalException(e.getMessage());
      }
    }
    catch (Exception ex) {
      logger.error(ex);  
    }
    // The current transaction, if any, is attached to the instance before the call.
    Transaction tx = TxFactory.getTransactionManager().getTransaction();
    if(tx !=null)
    	request.getInstance().setTransaction(tx);
    
    try {
        return getNext().intercept(request); 
      }
      catch (RuntimeException e) {
        // Runtime exceptions and errors discard the instance. RemoteException and checked
        // application exceptions keep it.
        request.setInstance(null);
        throw e;  
   }
      catch (RemoteException ex)
      {
    	  throw ex;  
      }
      catch (Error e)
      {
    	 request.setInstance(null);
    	 throw e;
      }    
      finally {
        // remove sends the instance to the pool and drops it from the ready store. Any other
        // method puts it back as ready, releasing the key taken by fetch().
        if (t_methodName.compareTo("remove") == 0) 
          im.toPool(request.getInstance());
        else
          im.toReady(request.getInstance());    
      }   
  }
}
