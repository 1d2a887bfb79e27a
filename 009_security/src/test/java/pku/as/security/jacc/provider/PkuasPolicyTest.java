/*
 * Checks PkuasPolicy's decisions against one committed context, "bank.jar", which holds excluded,
 * unchecked and role statements. Each test sets the thread's policy context id before asking, and
 * clearContext resets it afterwards. The roles helper carries the caller's roles as
 * SimplePrincipals in a protection domain.
 */
package pku.as.security.jacc.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.WebResourcePermission;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.services.security.SimplePrincipal;

/**
 * The decisions of PkuasPolicy on the statements of a PkuasPolicyConfiguration.
 */
public class PkuasPolicyTest {

	/**
	 * REMOVE is both excluded and granted to manager. BALANCE is unchecked. PAY takes one String
	 * parameter. ADMIN_PAGES covers GET under /admin/.
	 */
	private static final EJBMethodPermission REMOVE = new EJBMethodPermission("Account", "remove,Remote,");
	private static final EJBMethodPermission BALANCE = new EJBMethodPermission("Account", "balance,Remote,");
	private static final EJBMethodPermission PAY = new EJBMethodPermission("Account", "pay,Remote,java.lang.String");
	private static final WebResourcePermission ADMIN_PAGES = new WebResourcePermission("/admin/*", "GET");

	private static PkuasPolicy policy;

	/**
	 * A policy that grants everything stands before PkuasPolicy, which hands it the non-JACC
	 * permissions and the checks outside any policy context.
	 */
	@BeforeClass
	public static void commitStatements() throws Exception {
		PolicyConfiguration pc = PolicyConfigurationFactory.getPolicyConfigurationFactory()
				.getPolicyConfiguration("bank.jar", true);
		pc.addToExcludedPolicy(REMOVE);
		pc.addToRole("manager", REMOVE);
		pc.addToUncheckedPolicy(BALANCE);
		pc.addToRole("manager", PAY);
		pc.addToRole("manager", ADMIN_PAGES);
		pc.commit();

		Policy previous = Policy.getPolicy();
		Policy.setPolicy(new Policy() {
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return true;
			}
		});
		try {
			// PkuasPolicy is built while the allow-all policy is installed, so that policy is the
			// one it delegates to. The finally block restores the JVM-wide policy even if
			// construction fails.
			policy = new PkuasPolicy();
		} finally {
			Policy.setPolicy(previous);
		}
	}

	@After
	public void clearContext() {
		// The context id is per thread, so resetting it keeps one test's context from leaking into
		// the next test run on this thread.
		PolicyContext.setContextID(null);
	}

	@Test
	public void excludedBeatsRolesUncheckedNeedsNoRoleOthersNeedTheRole() {
		PolicyContext.setContextID("bank.jar");
		// Excluded wins even though the caller holds a role that is granted REMOVE.
		assertFalse(policy.implies(roles("manager"), REMOVE));
		// An unchecked permission needs no role at all.
		assertTrue(policy.implies(roles(), BALANCE));
		// One matching role among several is enough.
		assertTrue(policy.implies(roles("clerk", "manager"), PAY));
		assertFalse(policy.implies(roles("clerk"), PAY));
		assertFalse(policy.implies(roles(), PAY));
		assertTrue(policy.implies(roles("manager"), new WebResourcePermission("/admin/users", "GET")));
		// The pattern grants only GET, so POST on the same path is denied.
		assertFalse(policy.implies(roles("manager"), new WebResourcePermission("/admin/users", "POST")));
		assertFalse(policy.implies(roles("clerk"), new WebResourcePermission("/admin/users", "GET")));
	}

	@Test
	public void contextNotInServiceDeniesEvenUncheckedPermissions() throws Exception {
		PolicyConfiguration pc = PolicyConfigurationFactory.getPolicyConfigurationFactory()
				.getPolicyConfiguration("draft.jar", true);
		pc.addToUncheckedPolicy(BALANCE);
		PolicyContext.setContextID("draft.jar");
		// draft.jar was opened but never committed, so even its unchecked BALANCE is denied. The
		// unknown.jar check below shows the same for a context never created.
		assertFalse(policy.implies(roles("manager"), BALANCE));
		PolicyContext.setContextID("unknown.jar");
		assertFalse(policy.implies(roles("manager"), BALANCE));
	}

	@Test
	public void otherPermissionsAndChecksOutsideAContextGoToThePreviousPolicy() {
		// With no context id set, the allow-all delegate decides, so PAY passes without a role.
		assertTrue(policy.implies(roles(), PAY));
		PolicyContext.setContextID("bank.jar");
		// AllPermission is not a JACC permission, so it goes to the delegate even inside bank.jar.
		assertTrue(policy.implies(roles(), new AllPermission()));
	}

	private static ProtectionDomain roles(String... names) {
		Principal[] principals = new Principal[names.length];
		for (int i = 0; i < names.length; i++) {
			principals[i] = new SimplePrincipal(names[i]);
		}
		// No code source, permissions or class loader: only the principals matter to these checks.
		return new ProtectionDomain(null, null, null, principals);
	}
}
