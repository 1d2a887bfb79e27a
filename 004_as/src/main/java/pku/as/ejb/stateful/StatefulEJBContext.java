package pku.as.ejb.stateful;

import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;

/**
 * The instance context of a stateful session bean; its EJBContext is a SessionContext whose
 * object references carry the instance's object id.
 */
public class StatefulEJBContext extends BaseEJBContext {

	public StatefulEJBContext(Container p_container) {
		super(p_container);
		m_ejbContext = new SessionContextImpl();
		// The bean holds its session's state: once removed, it is never pooled for another one.
		m_isDirty = true;
	}

	public void checkBeanState(byte method) throws IllegalStateException {
	}
}
