/*
 * Tests token login against realm security managers made by SecurityManagerFactoryImpl. Tokens
 * come from the LoginServerImpl singleton and are checked through SecurityManagerProxy or the
 * manager itself. A realm's manager is started before its users log in. The ConfigHome system
 * property must be set, and its directory is created before any test.
 */
package pku.as.security.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.security.SecurityManagerFactoryImpl;
import pku.as.security.SecurityManagerProxy;
import pku.as.services.security.SecurityManager;
import pku.as.services.security.SimplePrincipal;
import pku.as.services.security.TokenGenerator;

public class LoginServerImplTest {

	@BeforeClass
	public static void configHome() {
		new File(System.getProperty("ConfigHome")).mkdirs();
	}

	/**
	 * A realm's security manager, as a deployment creates it, accepts the token its user got at
	 * login and refuses any other one, and the token after logout.
	 */
	@Test
	public void realmAcceptsOnlyTheIssuedToken() throws Exception {
		SecurityManagerFactoryImpl.getInstance().createSecurityManager("shop").start();
		SecurityManagerProxy jaas = SecurityManagerProxy.getInstance();
		SimplePrincipal admin = SimplePrincipal.ADMIN;
		LoginServerImpl ls = LoginServerImpl.getInstance();

		// Logs in as admin with the password "admin"; the returned token is what
		// authenticateByToken checks.
		Object token = ls.login("shop", admin, "admin");
		assertTrue(jaas.authenticateByToken("shop", admin, token));
		// An unknown realm answers false, whereas a known realm rejects a bad token by throwing
		// LoginException.
		assertFalse(jaas.authenticateByToken("no-such-realm", admin, token));
		// A token generated afresh for the same principal is refused: only the issued one counts.
		refused(jaas, admin, TokenGenerator.generateToken(admin));
		// a token of another realm does not count here
		Object other = ls.login("other", new SimplePrincipal("guest"), "admin");
		refused(jaas, new SimplePrincipal("guest"), other);

		ls.logout("shop", admin, token);
		// After logout the once-valid token is refused.
		refused(jaas, admin, token);
	}

	/**
	 * A thread started by an authenticated thread records its own caller, not over the parent's.
	 */
	@Test
	public void childThreadKeepsItsCallerToItself() throws Exception {
		final SecurityManager sm = SecurityManagerFactoryImpl.getInstance().createSecurityManager("threads");
		sm.start();
		LoginServerImpl ls = LoginServerImpl.getInstance();
		// The main thread becomes admin for component "bean" before the child thread authenticates
		// guest.
		assertTrue(sm.authenticateByToken(SimplePrincipal.ADMIN, ls.login("threads", SimplePrincipal.ADMIN, "admin"), "bean"));
		final SimplePrincipal guest = new SimplePrincipal("guest");
		final Object token = ls.login("threads", guest, "admin");
		// The one-slot array lets the child report back; join makes its write visible here.
		final boolean[] done = new boolean[1];
		Thread child = new Thread() {
			public void run() {
				try {
					// A LoginException is swallowed, leaving done[0] false so the assertion below
					// reports the failure.
					done[0] = sm.authenticateByToken(guest, token, "bean");
				} catch (LoginException e) {
				}
			}
		};
		child.start();
		child.join();
		assertTrue(done[0]);
		// The child's login as guest must not replace the parent's caller.
		assertEquals(SimplePrincipal.ADMIN, sm.getCallerPrincipal("bean"));
	}

	@Test(expected = LoginException.class)
	public void wrongPasswordIsRefused() throws Exception {
		LoginServerImpl.getInstance().login("shop", SimplePrincipal.ADMIN, "wrong");
	}

	/**
	 * fail() raises AssertionError, which is not a LoginException, so an accepted token fails the
	 * test.
	 */
	private static void refused(SecurityManagerProxy jaas, SimplePrincipal p, Object token) throws Exception {
		try {
			jaas.authenticateByToken("shop", p, token);
			fail();
		} catch (LoginException expected) {
		}
	}
}
