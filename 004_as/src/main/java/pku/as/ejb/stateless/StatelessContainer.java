/*
 * Runs home and business calls for stateless session beans. Home calls whose name starts with
 * create run the bean's ejbCreate and return a remote or local object, and timeout calls go to the
 * bean's Timer-taking method. Business calls are mapped to bean methods through the deployment
 * info and run with the instance's EJB context pushed on the thread-local stack.
 */
package pku.as.ejb.stateless;

import java.lang.reflect.Method;

import javax.ejb.EJBException;
import javax.ejb.Timer;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.application.Application;
import pku.as.container.invocation.InvocationRequest;
import pku.as.ejb.Container;
import pku.as.metadata.BeanDeploymentInfo;

public class StatelessContainer extends Container
{

	protected Method createMethod = null;
	
	protected Method removeMethod = null;
	
	/**
	 * StatelessContainer Constructor
	 * 
	 * @param app
	 *            application
	 * @param beanMetaData
	 *            BeanDeploymentInfo
	 */
	public StatelessContainer(Application app, BeanDeploymentInfo beanMetaData)
	{
		super(app, beanMetaData);
		
        try {
            // Both lookups need public no-argument methods. If ejbCreate is missing, the jump to
            // the catch also skips the ejbRemove lookup, so both fields stay null; a denied lookup
            // leaves them null the same way.
            createMethod = m_BDI.getBeanClass().getMethod("ejbCreate");
            removeMethod = m_BDI.getBeanClass().getMethod("ejbRemove");
        } catch (NoSuchMethodException e) {
        	;
        } catch (SecurityException e) {
        	;
        }
	}

	protected Object invokeHome(InvocationRequest request) throws Exception
	{
	
		String t_methodName = request.getMethod().getName();
		
		// Any home method whose name begins with create is routed to create(), and its arguments
		// are passed through unchanged.
		if (t_methodName.startsWith("create")) {
			return create(request);
		} else if (t_methodName.equals("ejbTimeout") 
					|| t_methodName.equals(m_BDI.getTimeoutMethod().getName()))
		{
			// The bean method is found by the requested name with exactly one Timer parameter; a
			// method of that name with other parameters is not found, and getMethod throws
			// NoSuchMethodException.
			Method method = m_BDI.getBeanClass().getMethod(request.getMethod().getName(), Timer.class);
			invokeBeanMethod(request.getInstance(), method, request.getArguments());
			return (request.isRemote()) ? getRemoteObject(null) : getLocalObject(null);
		} else {
			throw new EJBException("Unsupported operation, " +
					request.getMethod().getName());
		}
	}
	
	protected Object invokeBean(InvocationRequest request) throws Exception
	{
		Method beanMethod = m_BDI.getMethodMapping().get(request.getMethod());
		
		request.getInstance().setBusinessInterface(request.getMethod().getDeclaringClass());
		
		try {
			ThreadLocalEJBContext.push(request.getInstance().getEJBContext());
			
			// A business call mapped to a bean method named remove returns null without reaching
			// the bean; the finally block still pops the context pushed above.
			if (beanMethod.getName().equals("remove")) {
				return null;
			}

			return invokeBeanMethod(request.getInstance(), beanMethod, request.getArguments());
		} finally {
			ThreadLocalEJBContext.pop();
		}
		
	}

	protected Object create(InvocationRequest request) throws Exception
	{
		invokeBeanMethod(request.getInstance(), createMethod, request.getArguments());
		return (request.isRemote()) ? getRemoteObject(null) : getLocalObject(null);
	}

	
}
