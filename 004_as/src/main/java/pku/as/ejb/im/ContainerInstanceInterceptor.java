package pku.as.ejb.im;

import pku.as.container.im.InstanceManager;
import pku.as.container.invocation.InvocationRequest;
import pku.as.invocation.server.ContainerAwareInterceptor;

// ServerInterceptor associated with each container for interception on instance

/**
 * Containment, provide some functionalities like callinglifecycle etc
 * 
 * @see pku.as.invocation.server.ContainerAwareInterceptor
 */
public abstract class ContainerInstanceInterceptor extends ContainerAwareInterceptor
{
	private static final long serialVersionUID = 1285632947090998838L;
  protected InstanceManager im = null;
  
  // ---------- Implements ContainerAwareInterceptor ----------
  
  /**
   * initialize the interceptor
   */
  public void init() 
  {    
    // ---------- InstMgr ----------    
    im = InstanceManagerFactory.getInstanceManager(container.getBDI().getEjbType(), container);
    // The manager is registered with the container before init() schedules its reclaim task. The
    // factory returns null for message-driven and unknown bean types.
    container.setInstanceManager(im);
    im.init();
  }
  
  /**
   * shutdown the interceptor
   */
  public void shutdown() 
  {
    // Stops the reclaim task and frees pooled and ready instances.
    im.shutdown();
  }

  /**
   * Dispatch bean invocations (type 1) to invokeBean and all others to invokeHome.
   * @param request The invocation request
   * @throws Exception Unexpected exception
   */
  public Object intercept(InvocationRequest request) throws Exception 
  {
    // Type 1 is a call on a bean object; every other type goes to the home interface.
    if (request.getType() == InvocationRequest.BEAN_TYPE)
      return invokeBean(request);
    else
      return invokeHome(request);
  }
  
  // ---------- Invocation Methods ---------- 
  
  protected abstract Object invokeHome(InvocationRequest request) throws Exception;
  
  protected abstract Object invokeBean(InvocationRequest request) throws Exception;
}
