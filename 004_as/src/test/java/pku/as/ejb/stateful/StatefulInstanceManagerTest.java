/*
 * Tests StatefulInstanceManager with a StatefulContainer that has no application and is built over
 * a cglib proxy of BeanDeploymentInfo. The first test gives an instance id "a" and lets one
 * ReclaimReady run passivate it. Fetching "a" again must then give a new bean object that keeps
 * its state, has been activated and holds the new context. The second has two threads wait on an
 * instance that is in use until it is removed. The third checks that an interceptor class that
 * cannot be instantiated fails the instance's creation.
 */
package pku.as.ejb.stateful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.TransactionManager;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

import pku.as.aop.api.BeanTypeInterceptor;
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
		/**
		 * Transient, so it is false on a freshly deserialized bean and true only if ejbActivate
		 * ran on the restored one.
		 */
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

	/**
	 * The manager of bean Counter, whose interceptor classes bti gives (none when null).
	 */
	private StatefulInstanceManager manager(final BeanTypeInterceptor bti) {
		// Installs a transaction service whose TransactionManager proxy answers every call with
		// null; this is done before the container is created.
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
						if (n.equals("getBti"))
							return bti;
						// Any other boolean getter answers false and every other method answers
						// null.
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		return new StatefulInstanceManager(new StatefulContainer(null, bdi));
	}

	@Test
	public void aPassivatedInstanceIsRestoredByItsId() throws Exception {
		StatefulInstanceManager im = manager(null);
		// Set on the shared service before init, so that the single direct ReclaimReady run below
		// passivates the instance put back ready, as the next assertion expects.
		InstanceMgrService.getInstanceMgrService().setBeanInterval(0);
		im.init();
		try {
			CommonEJBContext ctx = im.fetch(null);
			Bean bean = (Bean) ctx.getBean();
			bean.value = 5;
			// The id is set before toReady because passivateBean stores the serialized bean under
			// getObjectId, and fetch("a") looks it up by that key.
			ctx.setObjectId("a");
			im.toReady(ctx);

			im.new ReclaimReady().run();
			assertFalse(im.isEjbContextExist("a"));

			CommonEJBContext back = im.fetch("a");
			Bean restored = (Bean) back.getBean();
			assertNotSame(bean, restored);
			assertEquals(5, restored.value);
			assertTrue(restored.activated);
			// While deserializing, BeanInputStream replaced the ContextMark written for the old
			// context with the new instance's EJBContext.
			assertSame(back.getEJBContext(), restored.ctx);
			im.toReady(back);

			// nothing to restore for an id that was never created (or was removed)
			try {
				// activateBean finds no bytes for "b" and throws NoSuchObjectLocalException, which
				// is a RuntimeException.
				im.fetch("b");
				fail();
			} catch (RuntimeException e) {
			}
		} finally {
			im.shutdown();
		}
	}

	/**
	 * Calls waiting for an instance that its current call removes go on, and find no instance.
	 */
	@Test
	public void callsWaitingOnARemovedInstanceGoOn() throws Exception {
		final StatefulInstanceManager im = manager(null);
		im.init();
		try {
			CommonEJBContext ctx = im.fetch(null);
			ctx.setObjectId("w");
			im.toReady(ctx);
			// Takes "w" out of ready so that it is busy, and both threads below must block in
			// their fetch.
			im.fetch("w");
			Thread[] waiting = new Thread[2];
			for (int i = 0; i < waiting.length; i++) {
				waiting[i] = new Thread(() -> {
					try {
						im.fetch("w");
					} catch (RuntimeException e) {
					}
				});
				waiting[i].setDaemon(true);
				waiting[i].start();
			}
			for (Thread t : waiting)
				while (t.getState() != Thread.State.WAITING)
					Thread.sleep(10);
			// The removal must wake both waiters. Each then finds no instance, its fetch throws,
			// and the thread ends well within the 5-second join.
			im.removeReadyInstance("w");
			for (Thread t : waiting) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		} finally {
			im.shutdown();
		}
	}

	/**
	 * An interceptor class that cannot be instantiated fails the creation of the instance.
	 */
	@Test
	public void aFaultyInterceptorClassFailsTheInstance() throws Exception {
		BeanTypeInterceptor bti = (BeanTypeInterceptor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BeanTypeInterceptor.class },
				(p, m, a) -> Collections.singletonList(InputStream.class));
		try {
			manager(bti).fetch(null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof InstantiationException);
		}
	}
}
