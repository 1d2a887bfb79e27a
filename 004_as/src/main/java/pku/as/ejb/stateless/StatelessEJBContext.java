package pku.as.ejb.stateless;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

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

	protected class SessionContextImpl extends EJBContextImpl implements SessionContext {

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return super.getEJBLocalObject();
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return super.getEJBObject();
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
