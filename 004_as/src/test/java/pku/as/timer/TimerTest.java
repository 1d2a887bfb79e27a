/*
 * Tests TimerImpl and TimerServiceImpl against a dynamic-proxy container whose invoke counts each
 * timeout and runs a test action in place of a bean. The transaction service is replaced once for
 * the class by one whose manager answers null to every call. Both tests wait on latches for the
 * firings, then sleep briefly to check that no extra firing follows.
 */
package pku.as.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.Timer;
import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.container.ejb.CommonContainer;
import pku.as.interceptor.tx.TxFactory;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * Timers fire through their container: a timeout whose transaction rolled back runs once more, a
 * cancelled timer never fires again, and getTimers lists only live timers.
 */
public class TimerTest {

	public static class Bean {
		public void ejbTimeout(Timer timer) {
		}
	}

	@BeforeClass
	public static void noTransaction() {
		ClassLoader cl = TimerTest.class.getClassLoader();
		// The service returns the manager proxy only for getTransactionManager and null for
		// anything else; the manager returns null for every call, including getTransaction.
		TxFactory.setTransactionService((TransactionServiceInterface) Proxy.newProxyInstance(cl,
				new Class[] { TransactionServiceInterface.class }, (p, m, a) -> m.getName().equals(
						"getTransactionManager") ? Proxy.newProxyInstance(cl,
						new Class[] { TransactionManager.class }, (p2, m2, a2) -> null) : null));
	}

	/**
	 * A container whose calls the given action answers, counted.
	 */
	private static CommonContainer container(AtomicInteger calls, Runnable action) {
		// Only invoke counts and runs the action; every container call returns null.
		return (CommonContainer) Proxy.newProxyInstance(TimerTest.class.getClassLoader(),
				new Class[] { CommonContainer.class }, (p, m, a) -> {
					if (m.getName().equals("invoke")) {
						calls.incrementAndGet();
						action.run();
					}
					return null;
				});
	}

	@Test
	public void aTimeoutRolledBackRunsOnceMore() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		CountDownLatch twice = new CountDownLatch(2);
		// A one-element array lets the action, written before the timer exists, reach it.
		TimerImpl[] timer = new TimerImpl[1];
		CommonContainer c = container(calls, () -> {
			// the transaction of the first call rolls back, the second commits
			XAResourceImpl res = new XAResourceImpl(timer[0], null);
			try {
				if (twice.getCount() == 2)
					res.rollback(null);
				else
					res.commit(null, true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			twice.countDown();
		});
		// A 50 ms single-action timer: the rolled-back first firing gives exactly one more, so
		// calls is 2 and no third comes in the extra 100 ms.
		timer[0] = new TimerImpl(50, "once", new Bean(), null, c, null);
		assertTrue(twice.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		assertEquals(2, calls.get());
		assertEquals(TimerImpl.TX_COMMIT, timer[0].EverTxState);
		// a single-action timer has expired
		assertFalse(timer[0].isActive());
	}

	@Test
	public void aCancelledTimerNeverFiresAgain() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		CountDownLatch fired = new CountDownLatch(1);
		TimerServiceImpl service = new TimerServiceImpl(new Bean(), null, container(calls,
				fired::countDown));
		// First firing after 10 ms, then every 10 ms.
		Timer timer = service.createTimer(10, 10, "tick");
		assertTrue(service.getTimers().contains(timer));
		assertTrue(fired.await(5, TimeUnit.SECONDS));

		// The 50 ms pause lets a firing already under way finish before n is read; any firing in
		// the next 100 ms would change calls.
		timer.cancel();
		Thread.sleep(50);
		int n = calls.get();
		Thread.sleep(100);
		assertEquals(n, calls.get());
		assertTrue(service.getTimers().isEmpty());
		// Cancelling an already cancelled timer throws NoSuchObjectLocalException.
		try {
			timer.cancel();
			fail();
		} catch (NoSuchObjectLocalException e) {
		}
	}
}
