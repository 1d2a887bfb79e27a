package pku.as.ejb.entity;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.Transaction;

import pku.as.aop.ThreadLocalEJBContext;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.ejb.Container;
import pku.as.ejb.im.BaseEJBContext;
import pku.as.ejb.im.BaseInstanceManager;
import pku.as.ejb.im.ReadyKey;
import pku.as.ejb.im.SessionReadyKey;
import pku.as.interceptor.tx.TxFactory;

/**
 * Entity bean instances: pooled ones have no identity and serve home calls; a ready one holds the
 * state of the entity of its primary key. Ready instances are kept per transaction: the first
 * call on a primary key in a transaction activates an instance and loads it (ejbActivate,
 * ejbLoad), and before the transaction commits every ready instance of it is stored (ejbStore,
 * see EntityEJBContext.prepareForTxCommit) and let go.
 */
public class EntityInstanceManager extends BaseInstanceManager {

	public EntityInstanceManager(Container p_con) {
		super(p_con);
	}

	/**
	 * A new instance with its entity context set.
	 */
	protected BaseEJBContext newInstance() throws Exception {
		EntityEJBContext ctx = new EntityEJBContext(m_container);
		ThreadLocalEJBContext.push(ctx.getEJBContext());
		try {
			Object bean = m_container.getBDI().getBeanClass().newInstance();
			ctx.setBean(bean);
			((EntityBean) bean).setEntityContext((EntityContext) ctx.getEJBContext());
		} finally {
			ThreadLocalEJBContext.pop();
		}
		return ctx;
	}

	/**
	 * A pooled instance takes the primary key and the entity's state.
	 */
	protected CommonEJBContext activateBean(Object p_oid) throws Exception {
		CommonEJBContext ctx = fetch(null);
		ctx.setObjectId(p_oid);
		ThreadLocalEJBContext.push(ctx.getEJBContext());
		try {
			((EntityBean) ctx.getBean()).ejbActivate();
			((EntityBean) ctx.getBean()).ejbLoad();
		} finally {
			ThreadLocalEJBContext.pop();
		}
		return ctx;
	}

	protected void passivateBean(BaseEJBContext p_ctx) throws Exception {
		((EntityBean) p_ctx.getBean()).ejbPassivate();
	}

	/**
	 * Ready instances are kept in the store of the thread's transaction.
	 */
	protected Transaction getTx() throws Exception {
		return TxFactory.getTransactionManager().getTransaction();
	}

	protected ReadyKey createReadyKey(boolean isReentrant) {
		return new SessionReadyKey(isReentrant);
	}
}
