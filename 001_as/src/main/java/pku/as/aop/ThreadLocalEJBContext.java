package pku.as.aop;

import javax.ejb.EJBContext;

import pku.as.services.naming.LookupAware;
import pku.as.utility.ThreadLocalStack;

/**
 * Bound as "EJBContext" in every bean's naming context: a lookup returns the EJBContext of the
 * bean running on the calling thread.
 */
public class ThreadLocalEJBContext implements LookupAware {
	/**
	 * The stack is static and per thread, so each push must be matched by a pop on the same
	 * thread.
	 */
	private static ThreadLocalStack<EJBContext> ejbContexts = new ThreadLocalStack<EJBContext>();
	
	private static ThreadLocalEJBContext instance;
	
	/**
	 * The instance holds no state of its own, so every instance reads the same per-thread stacks.
	 */
	public static ThreadLocalEJBContext getInstance(){
		if (instance == null)
			instance = new ThreadLocalEJBContext();
		return instance;
	}
	
	public static void push(EJBContext context)
	{
		ejbContexts.push(context);
	}
	
	public static EJBContext pop()
	{
	    return ejbContexts.pop();
	}
	
	public Object lookupObject(String jndi) throws Exception{
		
		// The jndi argument is not consulted, and the innermost context pushed on this thread is
		// returned as is.
		EJBContext ejbContext = ejbContexts.peek();
		if (ejbContext != null)
		{
			return ejbContext;
		}
		return null;
		
	}
}
