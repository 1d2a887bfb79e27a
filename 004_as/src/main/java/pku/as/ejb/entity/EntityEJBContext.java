package pku.as.ejb.entity;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;
import pku.as.services.naming.ENCManager;

/**
 * The instance context of an entity bean; its EJBContext is an EntityContext whose primary key is
 * the context's object id.
 */
public class EntityEJBContext extends BaseEJBContext {

	public EntityEJBContext(Container p_container) {
		super(p_container);
		m_ejbContext = new EntityContextImpl();
	}

	/**
	 * An entity instance may call every context method.
	 */
	public void checkBeanState(byte method) throws IllegalStateException {
	}

	/**
	 * Called for each ready instance of a transaction before it commits: ejbStore writes the
	 * instance's state in that transaction. The commit may come from another thread (a client's
	 * transaction), so the bean's class loader and naming context are set here.
	 */
	public void prepareForTxCommit() throws EJBException, RemoteException {
		ClassLoader oldcl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(m_container.getContextClassLoader());
		ENCManager.push(m_container.getEnc());
		ThreadLocalEJBContext.push(getEJBContext());
		try {
			((EntityBean) getBean()).ejbStore();
		} finally {
			ThreadLocalEJBContext.pop();
			ENCManager.pop();
			Thread.currentThread().setContextClassLoader(oldcl);
		}
	}

	protected class EntityContextImpl extends EJBContextImpl implements EntityContext {

		public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
			return (EJBLocalObject) m_container.getBusinessObject(false, getObjectId());
		}

		public EJBObject getEJBObject() throws IllegalStateException {
			return (EJBObject) m_container.getBusinessObject(true, getObjectId());
		}

		public Object getPrimaryKey() throws IllegalStateException {
			return getObjectId();
		}
	}
}
