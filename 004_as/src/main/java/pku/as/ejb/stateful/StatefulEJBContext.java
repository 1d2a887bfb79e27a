package pku.as.ejb.stateful;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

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
	}

	public void checkBeanState(byte method) throws IllegalStateException {
	}

	protected class SessionContextImpl extends EJBContextImpl implements SessionContext {

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return (EJBLocalObject) m_container.getBusinessObject(false, getObjectId());
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return (EJBObject) m_container.getBusinessObject(true, getObjectId());
		}

		/**
		 * No call reaches a bean as a web service endpoint here.
		 */
		public MessageContext getMessageContext() throws IllegalStateException {
			throw new IllegalStateException("Not called as a web service endpoint");
		}

		public Object getBusinessObject(Class businessInterface) throws IllegalStateException {
			return m_container.getBusinessObject(!m_container.getBDI().isLocalBusinessInterface(
					businessInterface), getObjectId());
		}

		public Class getInvokedBusinessInterface() throws IllegalStateException {
			return getBusinessInterface();
		}
	}
}
