package pku.as.ejb;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.PostActivate;
import javax.ejb.PrePassivate;

import pku.as.aop.InterceptorType;
import pku.as.aop.api.BeanTypeInterceptor;
import pku.as.aop.api.MethodClassBind;
import pku.as.container.ejb.CommonEJBContext;

/**
 * The interceptors of one bean instance: one instance of each interceptor class of the bean
 * (BeanTypeInterceptor), made by initialize, and the InvocationContexts that run a business
 * method or a lifecycle event through them. The context data holds the keys "EJBContext" (the
 * instance's EJBContext) and "BDI" (the bean's deployment info).
 */
public class BeanInstanceInterceptor {

	private Container container;

	private CommonEJBContext ctx;

	private Map<Class, Object> instances = new HashMap<Class, Object>();

	public BeanInstanceInterceptor(Container container) {
		this.container = container;
	}

	public void initialize(CommonEJBContext ctx) throws InstantiationException,
			IllegalAccessException {
		this.ctx = ctx;
		BeanTypeInterceptor bti = container.getBDI().getBti();
		if (bti == null)
			return;
		for (Class clz : bti.getInterceptorClassList())
			if (!instances.containsKey(clz))
				instances.put(clz, clz.newInstance());
	}

	/**
	 * The around-invoke interceptors of the bean method m, then m itself.
	 */
	public InvocationContextImpl getInvocationContext4Method(Method m, Object[] args) {
		BeanTypeInterceptor bti = container.getBDI().getBti();
		List<MethodClassBind> binds = bti == null ? null : bti.getMethodClassBindList4BeanAround(m);
		return newContext(binds, m, args);
	}

	/**
	 * The interceptors of a lifecycle event, then the bean's own callback for it, if any.
	 */
	public InvocationContextImpl getInvocationContext4LifeCycle(InterceptorType type) {
		BeanTypeInterceptor bti = container.getBDI().getBti();
		List<MethodClassBind> binds = bti == null ? null : bti.getMethodClassBindList4LifeCycle(type);
		return newContext(binds, findCallback(ctx.getBean().getClass(), type), new Object[0]);
	}

	private InvocationContextImpl newContext(List<MethodClassBind> binds, Method target,
			Object[] args) {
		List<Object> objs = new ArrayList<Object>();
		List<Method> methods = new ArrayList<Method>();
		if (binds != null)
			for (MethodClassBind bind : binds) {
				methods.add(bind.getMethodPart());
				objs.add(instances.get(bind.getClassPart()));
			}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("EJBContext", ctx.getEJBContext());
		data.put("BDI", container.getBDI());
		return new InvocationContextImpl(ctx, ctx.getBean(), data, args, target, objs, methods);
	}

	/**
	 * The bean class's method annotated for the event, searched from the class up.
	 */
	private static Method findCallback(Class clz, InterceptorType type) {
		Class<? extends Annotation> annotation;
		switch (type) {
		case POSTCONSTRUCT:
			annotation = PostConstruct.class;
			break;
		case PREDESTROY:
			annotation = PreDestroy.class;
			break;
		case POSTACTIVATE:
			annotation = PostActivate.class;
			break;
		case PREPASSIVATE:
			annotation = PrePassivate.class;
			break;
		default:
			return null;
		}
		for (; clz != null && clz != Object.class; clz = clz.getSuperclass())
			for (Method m : clz.getDeclaredMethods())
				if (m.isAnnotationPresent(annotation))
					return m;
		return null;
	}
}
