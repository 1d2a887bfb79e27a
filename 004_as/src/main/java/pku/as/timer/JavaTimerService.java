package pku.as.timer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.TimerService;
import javax.naming.InitialContext;

import pku.as.common.ServiceBase;
import pku.as.container.ejb.CommonContainer;
import pku.as.metadata.EjbTypes;

/**
 * Manage Java Timer service
 *
 */
public class JavaTimerService extends ServiceBase implements
		JavaTimerServiceMBean {
	/** JNDI name for TimerService */
	public final static String JNDI_NAME = "TimerService";

	/** Service name */
	private final String serviceName = "JavaTimerService";

	/** JNDI name of this TimerService */
	private String jndiName = JNDI_NAME;

	/** Map to record the bean-timerservice pair (the container of a stateless bean stands for all
	 * its instances) */
	private Map<Object, TimerServiceImpl> bean2TimerService = new HashMap<Object, TimerServiceImpl>();

	/**
	 * Single shared instance, created lazily by getInstance and never replaced.
	 */
	private static JavaTimerService ins;

	/**
	 * get specific timer service
	 * @param bean
	 * @return
	 */
	public TimerService getBeanTimerService(Object bean) {
		// Returns null for a bean that has no timer service yet; the lookup relies on the bean's
		// equals and hashCode.
		return bean2TimerService.get(bean);
	}

	/**
	 * create timer service for the specific bean
	 * @param bean
	 * @param beanId
	 * @param timeoutMethod
	 * @param container
	 * @return
	 */
	public synchronized TimerService createTimerService(Object bean,
			Object beanId, Method timeoutMethod, CommonContainer container) {
		if (container.getBDI().getEjbType() == EjbTypes.STATEFUL) {
			throw new RuntimeException("Stateful session bean is not supported.");
		}

		// The timers of a stateless bean belong to the bean, not to the pooled instance that
		// created them.
		Object key = container.getBDI().getEjbType() == EjbTypes.STATELESS ? container : bean;
		// Each bean gets at most one TimerServiceImpl; a repeat call keeps it and only replaces
		// its timeout method.
		if (bean2TimerService.get(key) == null) {
			TimerServiceImpl timerservice = new TimerServiceImpl(bean, beanId,
					container);
			timerservice.setTimeoutMethod(timeoutMethod);
			bean2TimerService.put(key, timerservice);
			return timerservice;
		} else {
			bean2TimerService.get(key).setTimeoutMethod(timeoutMethod);
			return bean2TimerService.get(key);
		}
	}

	/**
	 * get instance
	 * @return
	 */
	public synchronized static JavaTimerService getInstance() {
		// Synchronized so that concurrent first calls still create only one instance.
		if (ins == null)
			ins = new JavaTimerService();
		return ins;
	}

	private JavaTimerService() {
	}

	/**
	 * set jndi name
	 * @param JNDIName
	 */
	public void setJNDIName(String JNDIName) {
		this.jndiName = JNDIName;
	}

	/**
	 * get jndi name
	 * @return
	 */
	public String getJNDIName() {
		return this.jndiName;
	}

	@Override
	protected void startService() throws Exception {

	}

	@Override
	protected void stopService() throws Exception {
		InitialContext ctx = new InitialContext();
		// With the default name this unbinds java:comp/TimerService.
		ctx.unbind("java:comp/" + this.getJNDIName());
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}
}
