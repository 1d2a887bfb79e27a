package pku.as.ejb.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.TransactionManager;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

import pku.as.container.ejb.CommonEJBContext;
import pku.as.ejb.im.InstanceMgrService;
import pku.as.interceptor.tx.TxFactory;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * Stateful instances by id: passivation by the reclaim task and activation on the next fetch of
 * the id.
 */
public class StatefulInstanceManagerTest {

	public static class Bean implements SessionBean {
		private static final long serialVersionUID = 1L;
		int value;
		SessionContext ctx;
		transient boolean activated;

		public void setSessionContext(SessionContext ctx) {
			this.ctx = ctx;
		}

		public void ejbActivate() {
			activated = true;
		}

		public void ejbPassivate() {
		}

		public void ejbRemove() {
		}
	}

	@Test
	public void aPassivatedInstanceIsRestoredByItsId() throws Exception {
		TxFactory.setTransactionService((TransactionServiceInterface) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { TransactionServiceInterface.class },
				(p, m, a) -> m.getName().equals("getTransactionManager") ? Proxy.newProxyInstance(
						getClass().getClassLoader(), new Class[] { TransactionManager.class },
						(p2, m2, a2) -> null) : null));
		BeanDeploymentInfo bdi = (BeanDeploymentInfo) Enhancer.create(BeanDeploymentInfo.class,
				new MethodInterceptor() {
					public Object intercept(Object o, Method m, Object[] a, MethodProxy p) {
						String n = m.getName();
						if (n.equals("getBeanClass"))
							return Bean.class;
						if (n.equals("getEJBClassLoader"))
							return Bean.class.getClassLoader();
						if (n.equals("getEjbName"))
							return "Counter";
						if (n.equals("getEjbType"))
							return (byte) 1;
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		StatefulInstanceManager im = new StatefulInstanceManager(new StatefulContainer(null, bdi));
		InstanceMgrService.getInstanceMgrService().setBeanInterval(0);
		im.init();
		try {
			CommonEJBContext ctx = im.fetch(null);
			Bean bean = (Bean) ctx.getBean();
			bean.value = 5;
			ctx.setObjectId("a");
			im.toReady(ctx);

			im.new ReclaimReady().run();
			assertFalse(im.isEjbContextExist("a"));

			CommonEJBContext back = im.fetch("a");
			Bean restored = (Bean) back.getBean();
			assertNotSame(bean, restored);
			assertEquals(5, restored.value);
			assertTrue(restored.activated);
			assertSame(back.getEJBContext(), restored.ctx);
			im.toReady(back);

			// nothing to restore for an id that was never created (or was removed)
			try {
				im.fetch("b");
				fail();
			} catch (RuntimeException e) {
			}
		} finally {
			im.shutdown();
		}
	}
}
