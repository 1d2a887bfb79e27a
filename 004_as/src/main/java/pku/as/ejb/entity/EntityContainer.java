package pku.as.ejb.entity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.application.Application;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InvocationRequest;
import pku.as.ejb.Container;
import pku.as.metadata.BeanDeploymentInfo;

/**
 * Container for entity beans with bean-managed persistence. Home calls run on a pooled instance:
 * create (ejbCreate, then ejbPostCreate; the instance then stays ready under the returned primary
 * key), the finders (their primary keys become EJB objects) and remove by primary key. Calls on an
 * EJB object run on the ready instance of its primary key (see EntityInstanceManager); the
 * EJBObject and EJBLocalObject methods are answered by the container.
 */
public class EntityContainer extends Container {

	public EntityContainer(Application app, BeanDeploymentInfo beanMetaData) {
		super(app, beanMetaData);
	}

	protected Object invokeHome(InvocationRequest request) throws Exception {
		String t_methodName = request.getMethod().getName();
		if (t_methodName.startsWith("create")) {
			return create(request);
		} else if (t_methodName.startsWith("find")) {
			return find(request);
		} else if (t_methodName.equals("remove")
				&& request.getMethod().getParameterTypes()[0] == Object.class) {
			return remove(request);
		}
		throw new EJBException("Unsupported operation, " + t_methodName);
	}

	/**
	 * The EJB object's own methods are answered here; remove runs ejbRemove (the instance
	 * interceptor then lets the instance go); business methods run on the bean, and without a
	 * transaction the instance is stored right after the call.
	 */
	protected Object invokeBean(InvocationRequest request) throws Exception {
		CommonEJBContext ctx = request.getInstance();
		Method method = request.getMethod();
		if (method.getDeclaringClass() == EJBObject.class
				|| method.getDeclaringClass() == EJBLocalObject.class) {
			String t_methodName = method.getName();
			if (t_methodName.equals("getPrimaryKey")) {
				return ctx.getObjectId();
			} else if (t_methodName.equals("isIdentical")) {
				return Boolean.valueOf(isIdentical(ctx, request.getArguments()[0]));
			} else if (t_methodName.equals("getEJBHome")) {
				return getEJBHome();
			} else if (t_methodName.equals("getEJBLocalHome")) {
				return getEJBLocalHome();
			} else if (t_methodName.equals("remove")) {
				callBean(ctx, EntityBean.class.getMethod("ejbRemove"), null);
				return null;
			}
			throw new EJBException("Unsupported operation, " + t_methodName);
		}
		Method beanMethod = m_BDI.getMethodMapping().get(method);
		Object result = callBean(ctx, beanMethod, request.getArguments());
		if (ctx.getTransaction() == null) {
			callBean(ctx, EntityBean.class.getMethod("ejbStore"), null);
		}
		return result;
	}

	/**
	 * ejbCreate gives the primary key; ejbPostCreate runs once the instance has it.
	 */
	protected Object create(InvocationRequest request) throws Exception {
		CommonEJBContext ctx = request.getInstance();
		Method createMethod = m_BDI.getMethodMapping().get(request.getMethod());
		Method postCreateMethod = m_BDI.getBeanClass().getMethod(
				"ejbPostCreate" + createMethod.getName().substring("ejbCreate".length()),
				createMethod.getParameterTypes());
		Object pk = callBean(ctx, createMethod, request.getArguments());
		ctx.setObjectId(pk);
		callBean(ctx, postCreateMethod, request.getArguments());
		return getBusinessObject(request.isRemote(), pk);
	}

	/**
	 * A finder gives one primary key or a collection of them.
	 */
	protected Object find(InvocationRequest request) throws Exception {
		Method finder = m_BDI.getMethodMapping().get(request.getMethod());
		Object result = callBean(request.getInstance(), finder, request.getArguments());
		if (result instanceof Collection) {
			List objects = new ArrayList();
			for (Object pk : (Collection) result) {
				objects.add(getBusinessObject(request.isRemote(), pk));
			}
			return objects;
		}
		return getBusinessObject(request.isRemote(), result);
	}

	/**
	 * Home remove(primary key): ejbRemove on the ready instance of that key.
	 */
	protected Object remove(InvocationRequest request) throws Exception {
		CommonEJBContext ctx = m_instanceManager.fetch(request.getArguments()[0]);
		try {
			callBean(ctx, EntityBean.class.getMethod("ejbRemove"), null);
		} catch (Exception e) {
			m_instanceManager.toReady(ctx);
			throw e;
		}
		m_instanceManager.toPool(ctx);
		return null;
	}

	/**
	 * Client proxies of this container print as "bean name:primary key" (ClientContainerImpl), so
	 * two EJB objects of the bean are identical when they print alike. Asking the other object
	 * for its key would wait for this very instance when both are the same.
	 */
	private boolean isIdentical(CommonEJBContext ctx, Object other) {
		return other != null && Proxy.isProxyClass(other.getClass())
				&& Proxy.getInvocationHandler(other).toString().equals(
						getServantName() + ":" + ctx.getObjectId());
	}

	private Object callBean(CommonEJBContext ctx, Method method, Object[] args) throws Exception {
		ThreadLocalEJBContext.push(ctx.getEJBContext());
		try {
			return invokeBeanMethod(ctx, method, args);
		} finally {
			ThreadLocalEJBContext.pop();
		}
	}
}
