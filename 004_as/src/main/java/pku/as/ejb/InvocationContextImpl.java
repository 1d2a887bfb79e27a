package pku.as.ejb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.interceptor.InvocationContext;

import pku.as.container.ejb.CommonEJBContext;

/**
 * The InvocationContext of one call through a bean's interceptor methods: proceed() calls the next
 * interceptor method on its interceptor instance and, after the last one, the target method on the
 * bean (none for a lifecycle event without a bean callback). The exception of a called method is
 * thrown as it is.
 */
public class InvocationContextImpl implements InvocationContext {

	private Object bean;

	private Map<String, Object> data;

	private Object[] params;

	private Method method;

	private List<Object> instances;

	private List<Method> methods;

	private int next = 0;

	public InvocationContextImpl(CommonEJBContext ctx, Object bean, Map<String, Object> data,
			Object[] params, Method method, List<Object> instances, List<Method> methods) {
		this.bean = bean;
		this.data = data;
		this.params = params;
		this.method = method;
		this.instances = instances;
		this.methods = methods;
	}

	public Object getTarget() {
		return bean;
	}

	public Method getMethod() {
		return method;
	}

	public Object[] getParameters() {
		return params;
	}

	public void setParameters(Object[] params) {
		this.params = params;
	}

	public Map<String, Object> getContextData() {
		return data;
	}

	public Object proceed() throws Exception {
		try {
			if (next < methods.size()) {
				int i = next++;
				Method m = methods.get(i);
				m.setAccessible(true);
				return m.invoke(instances.get(i), this);
			}
			if (method == null)
				return null;
			method.setAccessible(true);
			return method.invoke(bean, params);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof Exception)
				throw (Exception) t;
			throw (Error) t;
		}
	}
}
