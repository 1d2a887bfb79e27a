package pku.as.ejb;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.application.Application;
import pku.as.ejb.stateful.StatefulContainer;
import pku.as.ejb.entity.EntityContainer;
import pku.as.ejb.stateless.StatelessContainer;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.EjbTypes;
import pku.as.utility.ProxyFactory;

/**
 * Makes the container of a bean by its type and registers it as the MBean
 * EJBContainer:application=..,module=..,name=..,type=.. (the name Application uses). The container
 * is a subclass whose start, stop, create and remove go through ContainerManagementInterceptor,
 * which unregisters the MBean at stop and sends the created/removed notifications. Stateless (type 0)
 * and stateful (type 1) session beans and entity beans (types 2 and 3) have a container.
 */
public class EJBContainerFactory {

	private static final Log logger = LogFactory.getLog(EJBContainerFactory.class);

	private static EJBContainerFactory instance;

	private MBeanServer mbServer;

	private EJBContainerFactory(MBeanServer mbServer) {
		this.mbServer = mbServer;
	}

	public static synchronized EJBContainerFactory getInstance(MBeanServer mbServer) {
		if (instance == null)
			instance = new EJBContainerFactory(mbServer);
		return instance;
	}

	public Container getContainer(Application app, BeanDeploymentInfo bdi) {
		Class containerClass;
		switch (bdi.getEjbType()) {
		case EjbTypes.STATELESS:
			containerClass = StatelessContainer.class;
			break;
		case EjbTypes.STATEFUL:
			containerClass = StatefulContainer.class;
			break;
		case EjbTypes.BMP_ENTITY:
		case EjbTypes.CMP_ENTITY:
			containerClass = EntityContainer.class;
			break;
		default:
			throw new RuntimeException("No container for bean " + bdi.getEjbName() + " of type "
					+ bdi.getEjbType() + ": only session and entity beans are deployed");
		}
		try {
			ObjectName name = new ObjectName("EJBContainer:application=" + app.getAppName()
					+ ",module=" + bdi.getModuleName() + ",name=" + bdi.getEjbName() + ",type="
					+ bdi.getEjbType());
			Class type = ProxyFactory.getProxy(null, containerClass, null,
					new CallbackFilter() {
						public int accept(Method method) {
							String n = method.getName();
							return n.equals("start") || n.equals("stop") || n.equals("create")
									|| n.equals("remove") ? 1 : 0;
						}
					});
			ProxyFactory.registerCallbacks(type, new Callback[] { NoOp.INSTANCE,
					new ContainerManagementInterceptor(mbServer, name) });
			Container container;
			try {
				container = (Container) type.getConstructor(Application.class,
						BeanDeploymentInfo.class).newInstance(app, bdi);
			} finally {
				ProxyFactory.registerCallbacks(type, null);
			}
			mbServer.registerMBean(container, name);
			logger.debug("Container registered: " + name);
			return container;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the container of " + bdi.getEjbName(), e);
		}
	}
}
