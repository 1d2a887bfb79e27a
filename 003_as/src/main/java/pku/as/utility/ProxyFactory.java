package pku.as.utility;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

/**
 * Generated subclasses (cglib) whose methods either pass straight through (callback 0) or go to
 * a MethodInterceptor (callback 1), as the filter decides per method.
 */
public class ProxyFactory {

	/**
	 * The proxy class of superClass (also implementing interfaces, if any), defined by loader or,
	 * when it is null, by the loader of superClass.
	 */
	public static Class getProxy(ClassLoader loader, Class superClass, Class[] interfaces,
			CallbackFilter filter) {
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(superClass);
		if (interfaces != null)
			enhancer.setInterfaces(interfaces);
		if (loader != null)
			enhancer.setClassLoader(loader);
		enhancer.setCallbackTypes(new Class[] { NoOp.class, MethodInterceptor.class });
		enhancer.setCallbackFilter(filter);
		enhancer.setUseCache(false);
		return enhancer.createClass();
	}

	/**
	 * Callbacks of the instances that the calling thread creates next of the proxy class type.
	 */
	public static void registerCallbacks(Class type, Callback[] callbacks) {
		Enhancer.registerCallbacks(type, callbacks);
	}
}
