/*
 * Drives CMTInterceptor directly with an InvocationContextImpl whose target is a listener bean,
 * over a JOTM transaction manager started once for the class. The static fields link the test and
 * the bean: each delivery sets fail to choose how the bean behaves, and a fresh SeenTx that the
 * bean fills with the transaction it runs in. A cglib proxy of BeanDeploymentInfo answers what the
 * container and interceptor ask, including the onMessage transaction attribute under test.
 */
package pku.as.ejb.message.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.TransactionRolledbackLocalException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.Status;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionImpl;

import pku.as.application.Application;
import pku.as.ejb.InvocationContextImpl;
import pku.as.ejb.message.MessageDrivenContainer;
import pku.as.interceptor.tx.SeenTx;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.MessageDrivenAware;
import pku.as.metadata.TransactionType;
import pku.as.metadata.impl.ApplicationInfoImpl;
import pku.as.services.transaction.TxAssociation;

/**
 * The transaction attribute of onMessage, over JOTM: what a delivery runs in, and whether its
 * failure goes on to the listener (whose session then rolls the message back).
 */
public class CMTInterceptorTest {

	private static Current tm;

	/** What the last delivery saw. */
	private static SeenTx seen;

	/**
	 * Null for a normal delivery, "rollbackOnly" to mark the transaction rollback-only, or "throw"
	 * to make onMessage throw.
	 */
	private static String fail;

	public static class Bean implements MessageListener {
		public void onMessage(Message message) {
			try {
				// Records the current transaction before any failure is produced, so the test can
				// check what the delivery ran in even when it fails.
				seen.see(tm);
				if ("rollbackOnly".equals(fail))
					tm.setRollbackOnly();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if ("throw".equals(fail))
				throw new IllegalStateException("boom");
		}
	}

	@BeforeClass
	public static void startTm() {
		tm = SeenTx.startJotm();
	}

	@Test
	public void requiredCommitsAndRollsBackWithTheDelivery() throws Exception {
		CMTInterceptor cmt = interceptor(TransactionType.REQUIRED);
		deliver(cmt, null);
		// Under REQUIRED the bean saw the Xid of the transaction it ran in, and that transaction
		// committed.
		assertEquals(((TransactionImpl) seen.tx).getXid(), seen.xid);
		assertEquals(Status.STATUS_COMMITTED, seen.completion);

		try {
			deliver(cmt, "throw");
			fail("failure swallowed");
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		assertEquals(Status.STATUS_ROLLEDBACK, seen.completion);

		// The bean returns normally here after marking its transaction rollback-only, yet the
		// interceptor is expected to report the rollback as TransactionRolledbackLocalException.
		try {
			deliver(cmt, "rollbackOnly");
			fail("rollback-only delivery taken as done");
		} catch (TransactionRolledbackLocalException expected) {
		}
		assertEquals(Status.STATUS_ROLLEDBACK, seen.completion);
		// After the rolled-back deliveries, neither a transaction nor an Xid may stay bound to the
		// thread.
		assertNull(tm.getTransaction());
		assertNull(TxAssociation.getXid());
	}

	@Test
	public void notSupportedRunsWithoutTransactionAndKeepsAFailureFromTheListener() throws Exception {
		CMTInterceptor cmt = interceptor(TransactionType.NOT_SUPPORTED);
		// Under NOT_SUPPORTED the bean's exception is not rethrown: the call returns null and the
		// bean saw no transaction or Xid.
		assertNull(deliver(cmt, "throw"));
		assertNull(seen.tx);
		assertNull(seen.xid);
	}

	private static Object deliver(CMTInterceptor cmt, String failure) throws Exception {
		fail = failure;
		seen = new SeenTx();
		return cmt.intercept(new InvocationContextImpl(null, new Bean(), new HashMap<String, Object>(),
				new Object[] { null }, Bean.class.getMethod("onMessage", Message.class),
				new ArrayList<Object>(), new ArrayList<java.lang.reflect.Method>()));
	}

	private static CMTInterceptor interceptor(final byte attr) throws Exception {
		BeanDeploymentInfo bdi = (BeanDeploymentInfo) Enhancer.create(BeanDeploymentInfo.class,
				new Class[] { MessageDrivenAware.class }, (MethodInterceptor) (obj, m, args, proxy) -> {
					switch (m.getName()) {
					case "getOnMessageTransactionAttri":
						return attr;
					case "getEjbType":
						return (byte) 4;
					case "isBeanManagedTx":
					case "isSession":
						return false;
					case "getInterceptors":
					case "getEjbName":
						return proxy.invokeSuper(obj, args);
					default:
						return null;
					}
				});
		MessageDrivenContainer container = new MessageDrivenContainer(new Application(null,
				new ApplicationInfoImpl("demo.ear")), bdi);
		container.setTransactionManager(tm);
		CMTInterceptor cmt = new CMTInterceptor();
		cmt.init(container);
		return cmt;
	}
}
