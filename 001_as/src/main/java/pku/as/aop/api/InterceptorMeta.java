package pku.as.aop.api;

import java.lang.reflect.Method;

import pku.as.aop.InterceptorType;

/**
 * An interceptor class and its lifecycle and around-invoke methods.
 */
public interface InterceptorMeta {

	public Method getMethod(InterceptorType type);

	public Class getIntercepterClass();
}
