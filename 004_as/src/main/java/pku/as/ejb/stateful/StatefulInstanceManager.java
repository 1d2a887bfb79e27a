package pku.as.ejb.stateful;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBContext;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;
import pku.as.ejb.im.BaseInstanceManager;
import pku.as.ejb.im.ReadyKey;
import pku.as.ejb.im.SessionReadyKey;

/**
 * Instances of a stateful session bean, one per client session and known by its object id. The
 * reclaim task passivates an idle instance: its bean is serialized and kept by id, and the next
 * call with that id restores it (activation). An id that was never created, or was removed, has
 * nothing to restore.
 */
public class StatefulInstanceManager extends BaseInstanceManager {

	private static Log m_log = LogFactory.getLog(StatefulInstanceManager.class);

	/**
	 * The serialized bean of each passivated instance, by object id.
	 */
	private Map<Object, byte[]> m_passivated = new ConcurrentHashMap<Object, byte[]>();

	public StatefulInstanceManager(Container p_con) {
		super(p_con);
	}

	/**
	 * A new instance with its session context set; the container's create (ejbCreate or the @Init
	 * method) runs later, with the client's arguments.
	 */
	protected BaseEJBContext newInstance() throws Exception {
		StatefulEJBContext ctx = new StatefulEJBContext(m_container);
		try {
			ThreadLocalEJBContext.push(ctx.getEJBContext());
			Object bean = m_container.getBDI().getBeanClass().newInstance();
			ctx.setBean(bean);
			if (bean instanceof SessionBean)
				((SessionBean) bean).setSessionContext((SessionContext) ctx.getEJBContext());
		} finally {
			ThreadLocalEJBContext.pop();
		}
		return ctx;
	}

	protected ReadyKey createReadyKey(boolean isReentrant) {
		return new SessionReadyKey(isReentrant);
	}

	/**
	 * Serializes the bean; its EJBContext is written as a mark that activation replaces with the
	 * new instance's context.
	 */
	protected void passivateBean(BaseEJBContext p_ctx) throws Exception {
		Object bean = p_ctx.getBean();
		if (bean instanceof SessionBean)
			((SessionBean) bean).ejbPassivate();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new BeanOutputStream(bytes);
		out.writeObject(bean);
		out.close();
		m_passivated.put(p_ctx.getObjectId(), bytes.toByteArray());
		m_log.debug("Passivated " + p_ctx.getObjectId());
	}

	/**
	 * Restores the passivated instance of the id.
	 */
	protected CommonEJBContext activateBean(Object p_oid) throws Exception {
		byte[] state = m_passivated.get(p_oid);
		if (state == null)
			throw new NoSuchObjectLocalException("No stateful instance " + p_oid);
		StatefulEJBContext ctx = new StatefulEJBContext(m_container);
		ObjectInputStream in = new BeanInputStream(new ByteArrayInputStream(state), ctx
				.getEJBContext());
		Object bean = in.readObject();
		in.close();
		ctx.setBean(bean);
		ctx.initializeBeanInstanceInterceptor();
		ctx.setObjectId(p_oid);
		if (bean instanceof SessionBean)
			((SessionBean) bean).ejbActivate();
		m_passivated.remove(p_oid);
		return ctx;
	}

	/**
	 * Stands for the EJBContext in a passivated bean.
	 */
	private static class ContextMark implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	private static class BeanOutputStream extends ObjectOutputStream {

		BeanOutputStream(OutputStream out) throws IOException {
			super(out);
			enableReplaceObject(true);
		}

		protected Object replaceObject(Object obj) throws IOException {
			return obj instanceof EJBContext ? new ContextMark() : obj;
		}
	}

	/**
	 * Loads the bean's classes with the container's class loader.
	 */
	private class BeanInputStream extends ObjectInputStream {

		private EJBContext context;

		BeanInputStream(InputStream in, EJBContext context) throws IOException {
			super(in);
			this.context = context;
			enableResolveObject(true);
		}

		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
				ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, m_container.getContextClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}

		protected Object resolveObject(Object obj) throws IOException {
			return obj instanceof ContextMark ? context : obj;
		}
	}
}
