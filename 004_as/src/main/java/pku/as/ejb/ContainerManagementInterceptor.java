package pku.as.ejb;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.ejb.EJBNotification;

/**
 * cglib interceptor for containers. The MBean is unregistered before stop runs, and a notification
 * is sent before create or remove runs.
 */
class ContainerManagementInterceptor implements MethodInterceptor {
	private static final Log logger = LogFactory
			.getLog(ContainerManagementInterceptor.class);
	private MBeanServer mBeanServer;
	private ObjectName objectName = null;
	/**
	 * One counter shared by created and removed notifications, starting at 0.
	 */
	private final AtomicLong sequenceNumber = new AtomicLong();
	private boolean started = false;

	public ContainerManagementInterceptor(MBeanServer server, ObjectName name) {
		objectName = name;
		mBeanServer = server;
	}

	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		if (!method.getName().equals("start")) {
			if (method.getName().equals("stop")) {
				mBeanServer.unregisterMBean(this.objectName);
				// A container whose start failed or never ran (its application failed to start)
				// is only unregistered: the names it would unbind may be another application's.
				if (!started)
					return null;
			} else if (method.getName().equals("create")) {
				((NotificationBroadcasterSupport) obj)
						.sendNotification(new EJBNotification("ejb.created",
								obj, sequenceNumber.getAndIncrement()));
			} else if (method.getName().equals("remove")) {
				((NotificationBroadcasterSupport) obj)
						.sendNotification(new EJBNotification("ejb.removed",
								obj, sequenceNumber.getAndIncrement()));
			}
		}

		// Runs the original method afterwards. If unregistering fails, stop itself never runs.
		Object result = proxy.invokeSuper(obj, args);
		if (method.getName().equals("start"))
			started = true;
		return result;
	}
}
