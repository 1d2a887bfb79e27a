/*
 * Pools contexts for message-driven beans. fetch reuses the most recently returned context or
 * builds a new one, then initializes its interceptor and runs either ejbCreate or the
 * post-construct chain. toPool runs ejbRemove or the pre-destroy chain, then keeps the context
 * only while the pool holds fewer than DEFAULT_POOL_MAX. newInstance makes the new context visible
 * through ThreadLocalEJBContext while the bean is built and given its MessageDrivenContext.
 */
package pku.as.ejb.message;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.MessageDrivenBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.InterceptorType;
import pku.as.aop.ThreadLocalEJBContext;

/**
 * A manager to manage MessageDrivenInstanceContext
 * 
 */
public class MessageDrivenInstanceManager {

	/**
	 * Idle-context cap: with 10 already pooled, an 11th returned context is cleaned and dropped.
	 */
	public static final int DEFAULT_POOL_MAX = 10;

	private MessageDrivenContainer m_container;

	private List<MessageDrivenInstanceContext> m_pool = null;
    private Log logger;
 
	public MessageDrivenInstanceManager(MessageDrivenContainer p_con) {
	    logger = LogFactory.getLog(MessageDrivenInstanceManager.class);
		m_container = p_con;
		m_pool = Collections
				.synchronizedList(new LinkedList<MessageDrivenInstanceContext>());
	}

	public MessageDrivenInstanceContext fetch()
			throws MessageDrivenContainerException {
		return fetchFromPool();

	}


	public void toPool(MessageDrivenInstanceContext p_entry) {
		// clean user data
		Object bean = p_entry.getBean();
		// Beans implementing MessageDrivenBean get ejbRemove; others get the PREDESTROY chain,
		// whose errors are only printed, so the context is still pooled.
		if (bean != null && bean instanceof MessageDrivenBean) {
			((MessageDrivenBean) bean).ejbRemove();
		} else {
			try {
				p_entry.lifeCycleCall(InterceptorType.PREDESTROY);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// if there is place in the pool
		if (m_pool.size() < DEFAULT_POOL_MAX) {
			p_entry.reuse();
			// Adding at index 0, with fetchFromPool removing index 0, makes the pool
			// last-in-first-out.
			m_pool.add(0, p_entry);
		} else {
			p_entry.clean();
		}
	}

	public void shutdown() {
	}

	protected MessageDrivenInstanceContext newInstance() throws Exception {
		MessageDrivenInstanceContext ctx=new MessageDrivenInstanceContext(m_container);
		try {
			// The pop in finally runs even when construction throws, so the thread-local stack
			// stays balanced.
			ThreadLocalEJBContext.push(ctx.getEJBContext());
			Class beanClass = m_container.getBeanClass();
			if (beanClass == null) {
				throw new NullPointerException("Container.getBeanClass");
			}
			Object bean = null;
			try {
				bean = beanClass.newInstance();
			} catch (Exception e) {
				throw e;
			}
			ctx.setBean(bean);

			// 注入EJB Context
			try {
				if (bean instanceof MessageDrivenBean) {
					((MessageDrivenBean) bean)
							.setMessageDrivenContext(ctx.getMessageDrivenContext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			ThreadLocalEJBContext.pop();
		}
		return ctx;
	}

	

	private MessageDrivenInstanceContext fetchFromPool()
			throws MessageDrivenContainerException {
		MessageDrivenInstanceContext ctx = null;
		try {
			// The size check and the removal are one step, so that two fetches never take the
			// same last context.
			synchronized (m_pool) {
				if (m_pool.size() > 0) {
					ctx = m_pool.remove(0);
				}
			}
			if (ctx == null) {
				ctx = newInstance();
			}
			ctx.initializeBeanInstanceInterceptor();
			Method createMethod = null;
			Object bean = ctx.getBean();
			try {
				// getMethod finds only a public no-argument ejbCreate; any other case falls
				// through to POSTCONSTRUCT.
				createMethod = bean.getClass().getMethod("ejbCreate");
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				logger.debug("No ejbCreate method found, ignore it...");
			}
			if (createMethod != null) {
			    logger.debug("Invoke ejbCreate method of MessageDrivenBean");
				createMethod.invoke(bean);
			} else {
				ctx.lifeCycleCall(InterceptorType.POSTCONSTRUCT);
			}
			return ctx;
		} catch (Exception e) {
			// Every failure, checked or not, is rethrown unchecked with the EJB name attached.
			throw new RuntimeException("Cannot newInstance of EJB "
					+ this.m_container.getBDI().getEjbName(), e);
		}
	}

}
