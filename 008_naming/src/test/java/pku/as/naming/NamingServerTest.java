/*
 * Drives NamingServer directly, without RMI. One test checks that bind makes missing intermediate
 * contexts and that rebind replaces; the other checks which NamingException subclass each misuse
 * raises.
 */
package pku.as.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.naming.CompositeName;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.junit.Test;

public class NamingServerTest {

	/**
	 * A fresh tree per test, since JUnit builds a new instance for each test method.
	 */
	private final NamingServer root;

	public NamingServerTest() throws NamingException {
		root = new NamingServer();
	}

	private static CompositeName n(String name) throws NamingException {
		return new CompositeName(name);
	}

	private interface NamingCall {
		void run() throws NamingException;
	}

	/**
	 * Compares exact classes, so a subclass of the expected exception fails the test.
	 */
	private void expect(Class<? extends NamingException> type, NamingCall call) {
		try {
			call.run();
			// fail throws AssertionError, which is not a NamingException, so it escapes the catch
			// below.
			fail("expected " + type.getSimpleName());
		} catch (NamingException e) {
			assertEquals(type, e.getClass());
		}
	}

	@Test
	public void bindCreatesMissingContextsAndRebindReplaces() throws NamingException {
		root.bind(n("a/b/c"), "v1");
		assertEquals("v1", root.lookup(n("a/b/c")));
		root.rebind(n("a/b/c"), "v2");
		assertEquals("v2", root.lookup(n("a/b/c")));
		// c is still the only entry under a/b, so rebind replaced the binding and did not add one.
		assertEquals(1, root.list(n("a/b")).size());
		root.unbind(n("a/b/c"));
		assertEquals(0, root.listBindings(n("a/b")).size());
	}

	@Test
	public void errors() throws NamingException {
		root.bind(n("x"), "value");
		expect(NameAlreadyBoundException.class, () -> root.bind(n("x"), "again"));
		expect(NameAlreadyBoundException.class, () -> root.createSubcontext(n("x")));
		expect(NameNotFoundException.class, () -> root.lookup(n("missing")));
		// An absent intermediate context is reported as not found; unbind does not create it as
		// bind does.
		expect(NameNotFoundException.class, () -> root.unbind(n("missing/y")));
		// x holds a string, so resolving through it gives NotContextException.
		expect(NotContextException.class, () -> root.lookup(n("x/y")));
		expect(NotContextException.class, () -> root.bind(n("x/y"), "v"));
		expect(NotContextException.class, () -> root.list(n("x")));
	}
}
