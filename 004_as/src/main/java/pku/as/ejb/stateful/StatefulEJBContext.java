package pku.as.ejb.stateful;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;

/**
 * The instance context of a stateful session bean; its EJBContext is a SessionContext whose
 * object references carry the instance's object id.
 */
public class StatefulEJBContext extends BaseEJBContext {

	public StatefulEJBContext(Container p_container) {
		super(p_container);
		m_ejbContext = new StatefulSessionContextImpl();
	}

	public void checkBeanState(byte method) throws IllegalStateException {
	}

	protected class StatefulSessionContextImpl extends SessionContextImpl {

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return (EJBLocalObject) m_container.getBusinessObject(false, getObjectId());
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return (EJBObject) m_container.getBusinessObject(true, getObjectId());
		}
	}
}
