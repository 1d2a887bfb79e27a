/*
 * Runs an intercepted activate or passivate on the real instance manager, then sends an
 * "ejb.activated" or "ejb.passivated" notification through the container. Every other method
 * passes straight through with its own result.
 */
package pku.as.ejb.im;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.ejb.EJBNotification;
import pku.as.ejb.Container;

class InstanceManagerInterceptor implements MethodInterceptor {

	private static final Log logger = LogFactory
			.getLog(InstanceManagerInterceptor.class);

	private Container broadcaster = null;

	/**
	 * Starts at 0 and increases by one with each notification this interceptor sends.
	 */
	private long sequenceNumber;

	public InstanceManagerInterceptor(Container broadcaster) {
		this.broadcaster = broadcaster;
		sequenceNumber = 0;
	}

	/**
	 * Method intercept to parse the method invoked on instance
	 *
	 * @param obj Object
	 * @param method Method
	 * @param args Object[]
	 * @param proxy MethodProxy
	 * @throws Throwable
	 * @return Object
	 */
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		// The invokeSuper result is discarded here, so activate and passivate return null; if the
		// super call throws, no notification is sent.
		if (method.getName().equals("activate")) {
			proxy.invokeSuper(obj, args);
			broadcaster.sendNotification(new EJBNotification("ejb.activated",
					obj, sequenceNumber++));
		} else if (method.getName().equals("passivate")) {
			proxy.invokeSuper(obj, args);
			broadcaster.sendNotification(new EJBNotification("ejb.passivated",
					obj, sequenceNumber++));
		} else {
			return proxy.invokeSuper(obj, args);
		}
		return null;
	}

}
