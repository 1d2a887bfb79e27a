/*
 * Creates stateless bean instances for the base instance manager. Each instance gets a fresh
 * StatelessEJBContext and a bean built by the class's no-argument constructor. It also gets its
 * SessionContext if the bean is a SessionBean, and a call to ejbCreate when one exists, all while
 * that context is pushed on the thread-local EJB context stack.
 */
package pku.as.ejb.stateless;

import java.lang.reflect.Method;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;
import pku.as.ejb.im.BaseInstanceManager;
import pku.as.ejb.im.ReadyKey;
import pku.as.ejb.im.SessionReadyKey;

public class StatelessInstanceManager extends BaseInstanceManager
{

	/** standard Log instance */
	private static Log m_log = LogFactory
			.getLog(StatelessInstanceManager.class);

	public StatelessInstanceManager(Container p_con)
	{
		super(p_con);
	}

	protected BaseEJBContext newInstance() throws Exception
	{
		StatelessEJBContext ctx = new StatelessEJBContext(m_container);

        // The context is pushed before the bean is constructed, so that the constructor,
        // setSessionContext and ejbCreate all see it. The finally block pops it even when any step
        // throws.
        try {
            ThreadLocalEJBContext.push(ctx.getEJBContext());

            Class beanClass  = m_container.getBDI().getBeanClass();
            if (beanClass == null)
                throw new NullPointerException("Container.getBeanClass");

            Object bean = null;

            try
            {
                bean = beanClass.newInstance();
            }
            catch (Exception e)
            {
                throw e;
            }

            ctx.setBean(bean);

            if (bean instanceof SessionBean)
            {
                try
                {
                    ((SessionBean) bean).setSessionContext((SessionContext) ctx
                            .getEJBContext());
                }
                catch (Exception e)
                {
                    throw e;
                }
            }

            // Only a public ejbCreate with no parameters is looked up. Its absence is logged at
            // debug level, and the context is still returned.
            Method createMethod = null;
            try {
                createMethod = beanClass.getMethod("ejbCreate");
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                m_log.debug("No ejbCreate method found, ignore it...");
            }
            
            if (createMethod != null) 
            	createMethod.invoke(bean);
        } finally {
            ThreadLocalEJBContext.pop();
        }
        return ctx;

	}

	
	/**
	 * Each ready key produced here is a SessionReadyKey carrying the reentrant flag.
	 */
	protected ReadyKey createReadyKey(boolean isReentrant)
	{
		return new SessionReadyKey(isReentrant);
	}
	
}
