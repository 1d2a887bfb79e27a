package pku.as.ejb.stateless;

import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;

/**
 * The instance context of a stateless session bean; its EJBContext is a SessionContext.
 */
public class StatelessEJBContext extends BaseEJBContext {

	public StatelessEJBContext(Container p_container) {
		super(p_container);
		m_ejbContext = new SessionContextImpl();
	}

	/**
	 * A pooled stateless instance may call every context method.
	 */
	public void checkBeanState(byte method) throws IllegalStateException {
	}
}
