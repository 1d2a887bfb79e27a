/*
 * Tests ContainerBMTInterceptor over a JOTM manager started once for the class. The container
 * proxy answers only getBDI and getVersion, and the bean is a stub that returns "done". In the
 * first test the bean leaves its own transaction open: an EJBException is expected, the client's
 * transaction must be resumed and no original transaction may remain. The second runs a nested
 * call without a client transaction inside an outer call and checks that the outer call's saved
 * transaction and Xid survive. SeenTx.clear resets the manager after each test.
 */
package pku.as.interceptor.tx;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.ejb.EJBException;
import javax.transaction.Transaction;
import javax.transaction.xa.Xid;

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
import pku.as.services.transaction.TxAssociation;

/**
 * ContainerBMTInterceptor over JOTM, for an EJB 3.0 stateless bean with bean-managed transactions
 * called through a local business interface.
 */
public class ContainerBMTInterceptorTest {

	private static Current tm;

	private ContainerBMTInterceptor bmt;
	/**
	 * Makes the stub begin a transaction and return without ending it, like a bean-managed bean
	 * that never commits.
	 */
	private boolean leaveTxOpen;

	@BeforeClass
	public static void startTm() {
		tm = SeenTx.startJotm();
	}

	@Before
	public void setUp() throws Exception {
		BeanDeploymentInfo bdi = (BeanDeploymentInfo)Enhancer.create(BeanDeploymentInfo.class,
				(MethodInterceptor)(obj, m, args, proxy) -> m.getName().equals("getEjbType")
						? (byte)0 : proxy.invokeSuper(obj, args));
		CommonContainer container = (CommonContainer)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CommonContainer.class }, (p, m, a) -> m.getName().equals("getBDI") ? bdi
						: m.getName().equals("getVersion") ? EJBVersion.V3_0 : null);
		bmt = new ContainerBMTInterceptor();
		bmt.setContainer(container);
		bmt.init();
		bmt.setNext(new ContainerAwareInterceptor() {
			public void init() {}
			public void shutdown() {}
			public String getName() { return "bean"; }
			public Object intercept(InvocationRequest request) throws Exception {
				if (leaveTxOpen)
					tm.begin();
				return "done";
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		SeenTx.clear(tm);
	}

	@Test
	public void aTransactionLeftOpenIsRolledBackAndTheClientTxResumed() throws Exception {
		Transaction client = clientTx();
		leaveTxOpen = true;
		try {
			bmt.intercept(request(client));
			fail("open transaction accepted");
		} catch (EJBException expected) {
		}
		// After the failure the client's transaction is bound to the thread again, and no original
		// transaction stays pushed.
		assertSame(client, tm.getTransaction());
		assertNull(TxAssociation.peekOriginalTx());
	}

	@Test
	public void aNestedCallWithoutClientTxLeavesTheOuterCallsEntry() throws Exception {
		Transaction outer = clientTx();
		Xid saved = ((TransactionImpl)outer).getXid();
		// as an outer call that its client sent a transaction leaves it during the bean method
		TxAssociation.pushOriginalTx(outer);
		TxAssociation.setXid(saved);
		TxAssociation.pushCurrentXid();
		tm.suspend();
		bmt.intercept(request(null));
		assertNull(tm.getTransaction());
		// The nested call must not consume the outer call's entries, so the same transaction and
		// Xid come back here.
		assertSame(outer, TxAssociation.popOriginalTx());
		TxAssociation.resumeCurrentGlobalID();
		assertSame(saved, TxAssociation.getXid());
		// Ends the outer transaction so that it does not stay open in JOTM after the test.
		outer.rollback();
	}

	private static Transaction clientTx() throws Exception {
		return SeenTx.begin(tm);
	}

	private static InvocationRequest request(Transaction client) throws Exception {
		return SeenTx.request(null, client);
	}
}
