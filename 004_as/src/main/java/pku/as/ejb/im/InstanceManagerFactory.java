/*
 * Picks an instance manager class from the bean type byte and builds it through its public
 * constructor that takes a Container. Stateless beans get the plain class. Stateful and entity
 * beans get a ProxyFactory subclass whose filter sends methods named activate or passivate to
 * callback index 1, an InstanceManagerInterceptor for this container, and every other method to
 * index 0, NoOp. Message-driven and unknown types return null.
 */
package pku.as.ejb.im;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.ejb.CommonContainer;
import pku.as.container.im.InstanceManager;
import pku.as.ejb.Container;
import pku.as.ejb.entity.EntityInstanceManager;
import pku.as.ejb.stateful.StatefulInstanceManager;
import pku.as.ejb.stateless.StatelessInstanceManager;
import pku.as.metadata.EjbTypes;
import pku.as.utility.ProxyFactory;

public class InstanceManagerFactory 
{
	private static final Log logger = LogFactory.getLog(InstanceManagerFactory.class);

	public static InstanceManager getInstanceManager(byte beanType,
			CommonContainer container) {
		Class type = null;
		InstanceManager manager = null;

		switch (beanType) {
		case EjbTypes.STATELESS:
			type = StatelessInstanceManager.class;
			break;

		case EjbTypes.STATEFUL:
			type = getType(StatefulInstanceManager.class);
			// The order of the callbacks must match the indices the getType filter returns: slot 0
			// is NoOp for ordinary methods, slot 1 is the notifying interceptor.
			ProxyFactory.registerCallbacks(type, new Callback[] { NoOp.INSTANCE,
					new InstanceManagerInterceptor((Container) container) });
			break;

		case EjbTypes.BMP_ENTITY:
		case EjbTypes.CMP_ENTITY:
			type = getType(EntityInstanceManager.class);
			ProxyFactory.registerCallbacks(type, new Callback[] { NoOp.INSTANCE,
					new InstanceManagerInterceptor((Container) container) });
			break;

		case EjbTypes.MESSAGE_DRIVEN:
			logger.fatal("=========Getting InstanceManager for Message-driven Bean is not allowd here!===========");
		// Message-driven has no break, so after the fatal log it falls into default and the method
		// returns null.
		default:
			type = null;
		}

		if (type == null) {
			return null;
		}

		try {
			// Any reflective failure, such as no Container constructor or an exception thrown in
			// the constructor, is logged and rethrown unchecked.
			Constructor constructor = type.getConstructor(Container.class);
			manager = (InstanceManager) constructor.newInstance(container);
		} catch (Exception e) {
			logger.error("Failed to create Container instance!", e);
			throw new RuntimeException("Error in created Container!", e);
		}

		return manager;
	}

	private static Class getType(Class superClass) {
		return ProxyFactory.getProxy(null, superClass, null, new CallbackFilter() {
			public int accept(Method method) {
				if (method.getName().equals("activate")
						|| method.getName().equals("passivate")) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}
}
