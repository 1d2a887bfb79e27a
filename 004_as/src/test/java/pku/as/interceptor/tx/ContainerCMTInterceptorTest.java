/*
 * Checks how ContainerCMTInterceptor handles each transaction attribute by calling its intercept
 * with proxy requests and a next interceptor that plays the bean and records, through SeenTx, the
 * transaction and Xid it sees. setUp builds a cglib subclass of BeanDeploymentInfo whose attribute
 * map is filled by reflection, and a dynamic-proxy container that answers getBDI, getVersion and
 * getBeanName. It then wires the interceptor with setContainer, init and setNext, in that order.
 * One JOTM manager is started for the class and shared by all tests. tearDown rolls back any
 * transaction a test left on the thread and clears the thread's Xid, so each test starts clean.
 */
package pku.as.interceptor.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBTransactionRequiredException;
import javax.transaction.Status;
import javax.transaction.Transaction;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.jotm.Current;
import org.objectweb.jotm.TransactionImpl;

import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonContainer;
import pku.as.container.invocation.InvocationRequest;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.TransactionType;
import pku.as.services.transaction.TxAssociation;

/**
 * The transaction attributes of ContainerCMTInterceptor over JOTM, for an EJB 3.0 bean called
 * through a local business interface. The client's transaction reaches it as the Xid in service
 * context 1003.
 */
public class ContainerCMTInterceptorTest {

	/**
	 * Only the method names matter: setUp maps each one to a transaction attribute, and request
	 * finds them by name to build the invocation.
	 */
	public interface Biz {
		void required(); void requiresNew(); void mandatory(); void never(); void notSupported();
	}

	/**
	 * Started once before any test; the tests read the thread's transaction from it after each
	 * call.
	 */
	private static Current tm;

	private ContainerCMTInterceptor cmt;
	private final SeenTx seen = new SeenTx();
	/**
	 * Counts runs of the bean; the rejected calls must leave it at zero.
	 */
	private int calls;
	/**
	 * When set, the bean throws it after recording its transaction, so rollback on failure can be
	 * checked.
	 */
	private RuntimeException toThrow;
	/**
	 * When true, the bean marks its transaction rollback-only before it returns or throws.
	 */
	private boolean rollbackOnly;

	/** An application exception of the bean, not flagged for rollback. */
	static class AppException extends RuntimeException {
	}

	@BeforeClass
	public static void startTm() {
		tm = SeenTx.startJotm();
	}

	@Before
	public void setUp() throws Exception {
		// isApplicationException answers true only for AppException, so IllegalStateException
		// counts as a system exception; every other method runs the real code.
		BeanDeploymentInfo bdi = (BeanDeploymentInfo)Enhancer.create(BeanDeploymentInfo.class,
				(MethodInterceptor)(obj, m, args, proxy) -> m.getName().equals("isApplicationException")
						? args[0] == AppException.class : proxy.invokeSuper(obj, args));
		// The map is filled in place by reflection; its keys are the same Biz methods that request
		// puts into each invocation.
		Field f = BeanDeploymentInfo.class.getDeclaredField("transactionAttributes");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Method, Byte> attrs = (Map<Method, Byte>)f.get(bdi);
		attrs.put(method("required"), TransactionType.REQUIRED);
		attrs.put(method("requiresNew"), TransactionType.REQUIRES_NEW);
		attrs.put(method("mandatory"), TransactionType.MANDATORY);
		attrs.put(method("never"), TransactionType.NEVER);
		attrs.put(method("notSupported"), TransactionType.NOT_SUPPORTED);
		CommonContainer container = (CommonContainer)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CommonContainer.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getBDI": return bdi;
					case "getVersion": return EJBVersion.V3_0;
					case "getBeanName": return "Bean";
					default: return null;
					}
				});
		cmt = new ContainerCMTInterceptor();
		cmt.setContainer(container);
		cmt.init();
		// Plays the bean: it counts the call, records the thread's transaction and Xid and later
		// the completion status, then applies rollbackOnly and toThrow.
		cmt.setNext(new ContainerAwareInterceptor() {
			public void init() {}
			public void shutdown() {}
			public String getName() { return "bean"; }
			public Object intercept(InvocationRequest request) throws Exception {
				calls++;
				// Recording comes before the rollback mark and the throw, so seen holds the
				// transaction even when the call fails.
				seen.see(tm);
				if (rollbackOnly)
					tm.setRollbackOnly();
				if (toThrow != null)
					throw toThrow;
				return "done";
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// Suspends instead of reading, so the next test starts with no transaction on the thread
		// even if one was left associated.
		SeenTx.clear(tm);
	}

	@Test
	public void requiredBeginsAndCommitsWithoutClientTxAndJoinsTheClientTx() throws Exception {
		// Without a client transaction, Required runs the bean in a new transaction whose Xid
		// TxAssociation also gives, commits it, and leaves the thread with neither transaction nor
		// Xid.
		assertEquals("done", cmt.intercept(request("required", null)));
		assertNotNull(seen.tx);
		assertEquals(((TransactionImpl)seen.tx).getXid(), seen.xid);
		assertEquals(Status.STATUS_COMMITTED, seen.completion);
		assertNull(tm.getTransaction());
		assertNull(TxAssociation.getXid());

		// The client transaction is begun on this same thread; Required joins it, and it stays
		// active and associated after the call.
		Transaction client = clientTx();
		cmt.intercept(request("required", client));
		assertSame(client, seen.tx);
		assertEquals(((TransactionImpl)client).getXid(), seen.xid);
		assertEquals(Status.STATUS_ACTIVE, client.getStatus());
		assertSame(client, tm.getTransaction());
	}

	@Test
	public void requiresNewRunsInANewTxAndPutsTheClientTxBack() throws Exception {
		Transaction client = clientTx();
		// RequiresNew suspends the client, runs and commits a fresh transaction, then resumes the
		// client and restores its Xid as the thread's Xid.
		cmt.intercept(request("requiresNew", client));
		assertNotNull(seen.tx);
		assertNotSame(client, seen.tx);
		assertEquals(Status.STATUS_COMMITTED, seen.completion);
		assertEquals(Status.STATUS_ACTIVE, client.getStatus());
		assertSame(client, tm.getTransaction());
		assertEquals(((TransactionImpl)client).getXid(), TxAssociation.getXid());
	}

	@Test
	public void mandatoryNeverAndNotSupported() throws Exception {
		// Mandatory with no client transaction fails before the bean runs.
		try {
			cmt.intercept(request("mandatory", null));
			fail("Mandatory without a client transaction");
		} catch (EJBTransactionRequiredException expected) {
		}
		Transaction client = clientTx();
		// Never with a client transaction is rejected; calls stays 0 across both rejected calls
		// and the client stays on the thread.
		try {
			cmt.intercept(request("never", client));
			fail("Never with a client transaction");
		} catch (EJBException expected) {
		}
		assertEquals("the bean must not run", 0, calls);
		assertSame(client, tm.getTransaction());

		// NotSupported hides the client for the call, so the bean sees no transaction and no Xid;
		// the client is back and still active afterwards.
		cmt.intercept(request("notSupported", client));
		assertNull(seen.tx);
		assertNull(seen.xid);
		assertSame(client, tm.getTransaction());
		assertEquals(Status.STATUS_ACTIVE, client.getStatus());
	}

	@Test
	public void systemExceptionRollsBackTheContainerTx() throws Exception {
		// Not an application exception, so it comes back wrapped in EJBException and the
		// container's transaction rolls back.
		toThrow = new IllegalStateException("boom");
		try {
			cmt.intercept(request("required", null));
			fail("system exception swallowed");
		} catch (EJBException e) {
			assertSame(toThrow, e.getCausedByException());
		}
		assertNotNull(seen.tx);
		assertEquals(Status.STATUS_ROLLEDBACK, seen.completion);
		assertNull(tm.getTransaction());
		assertNull(TxAssociation.getXid());
	}

	@Test
	public void applicationExceptionAfterSetRollbackOnlyRollsBackTheContainerTx() throws Exception {
		// An application exception is rethrown as it is; the rollback comes only from the bean's
		// setRollbackOnly.
		toThrow = new AppException();
		rollbackOnly = true;
		try {
			cmt.intercept(request("required", null));
			fail("application exception swallowed");
		} catch (AppException expected) {
		}
		assertEquals(Status.STATUS_ROLLEDBACK, seen.completion);
		assertNull(tm.getTransaction());
	}

	private static Method method(String name) throws NoSuchMethodException {
		return Biz.class.getMethod(name);
	}

	private static Transaction clientTx() throws Exception {
		return SeenTx.begin(tm);
	}

	private static InvocationRequest request(String name, Transaction client) throws Exception {
		return SeenTx.request(method(name), client);
	}
}
