package pku.as.ejb.stateful;

import java.lang.reflect.Method;

import javax.ejb.EJBException;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.application.Application;
import pku.as.container.invocation.InvocationRequest;
import pku.as.ejb.Container;
import pku.as.metadata.BeanDeploymentInfo;

/**
 * Container for stateful session beans. StatefulInstanceInterceptor gives a create call a new
 * instance and id, and every later call the instance of the request's id; this container runs the
 * bean method that the client method maps to (ejbCreate, an @Init or @Remove method, ejbRemove,
 * a business method).
 */
public class StatefulContainer extends Container {

	public StatefulContainer(Application app, BeanDeploymentInfo beanMetaData) {
		super(app, beanMetaData);
	}

	/**
	 * Only the create methods of a home reach a stateful bean: the instance runs its ejbCreate (or
	 * @Init method), and the client gets the object of the new id.
	 */
	protected Object invokeHome(InvocationRequest request) throws Exception {
		if (!request.getMethod().getName().startsWith("create"))
			throw new EJBException("Unsupported operation, " + request.getMethod().getName());
		Method beanMethod = m_BDI.getMethodMapping().get(request.getMethod());
		if (beanMethod != null)
			invoke(request, beanMethod);
		return request.isRemote() ? getRemoteObject(request.getId()) : getLocalObject(request
				.getId());
	}

	protected Object invokeBean(InvocationRequest request) throws Exception {
		Method beanMethod = m_BDI.getMethodMapping().get(request.getMethod());
		request.getInstance().setBusinessInterface(request.getMethod().getDeclaringClass());
		// remove() of an EJB 3.0 bean without a @Remove method only ends the instance.
		if (beanMethod == null && request.getMethod().getName().equals("remove"))
			return null;
		return invoke(request, beanMethod);
	}

	private Object invoke(InvocationRequest request, Method beanMethod) throws Exception {
		try {
			ThreadLocalEJBContext.push(request.getInstance().getEJBContext());
			return invokeBeanMethod(request.getInstance(), beanMethod, request.getArguments());
		} finally {
			ThreadLocalEJBContext.pop();
		}
	}
}
