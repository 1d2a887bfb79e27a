package pku.as.aop.api;

import java.lang.reflect.Method;
import java.util.List;

import pku.as.aop.InterceptorType;

/**
 * The interceptor chains of one bean class: one per lifecycle event and one per business method.
 */
public interface BeanTypeInterceptor {

	public void addSystemInterceptors2Front(List<InterceptorMeta> imList);

	public void addSystemInterceptor2Front(InterceptorMeta im);

	public List<MethodClassBind> getMethodClassBindList4BeanAround(Method m);

	public List<MethodClassBind> getMethodClassBindList4LifeCycle(InterceptorType type);

	public List<Class> getInterceptorClassList();
}
