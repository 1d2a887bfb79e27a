/*
 * Tests the life cycle of a PkuasPolicyConfiguration as the JACC factory hands it out, and how the
 * security manager links and commits the configurations of one realm. The first test walks one
 * context through open, commit, lookup without removal, lookup with removal, delete and reopen. It
 * checks which operations each state refuses. The second test builds authorization managers on a
 * PkuasSecurityManager and checks that linked configurations stay in service without sharing their
 * statements.
 */
package pku.as.security.jacc.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;

import org.junit.Test;

import pku.as.security.AuthorizationManager;
import pku.as.security.PkuasSecurityManager;

public class PkuasPolicyConfigurationTest {

	/**
	 * The empty text after "Remote," is an empty parameter list, so PAY names a no-argument pay
	 * method on the Remote interface of Account.
	 */
	private static final EJBMethodPermission PAY = new EJBMethodPermission("Account", "pay,Remote,");

	private static PolicyConfigurationFactory factory() throws Exception {
		return PolicyConfigurationFactory.getPolicyConfigurationFactory();
	}

	@Test
	public void openInServiceDeletedAndOpenAgain() throws Exception {
		PolicyConfigurationFactory factory = factory();
		// Passing true opens the context with no statements, which is why it is not in service
		// until commit.
		PkuasPolicyConfiguration pc = (PkuasPolicyConfiguration) factory.getPolicyConfiguration("states.jar", true);
		pc.addToRole("manager", PAY);
		assertFalse(factory.inService("states.jar"));
		pc.commit();
		assertTrue(factory.inService("states.jar"));
		try {
			// Once committed, the configuration refuses new statements with
			// UnsupportedOperationException.
			pc.addToUncheckedPolicy(PAY);
			fail();
		} catch (UnsupportedOperationException expected) {
		}

		// looked up without removal, as the policy does at each check: still in service
		assertSame(pc, factory.getPolicyConfiguration("states.jar", false));
		assertTrue(pc.inService());
		assertTrue(pc.getPermissionsOfRole("manager").implies(PAY));

		// with removal: open and empty
		assertSame(pc, factory.getPolicyConfiguration("states.jar", true));
		assertFalse(pc.inService());
		assertFalse(pc.getPermissionsOfRole("manager").implies(PAY));
		pc.addToExcludedPolicy(PAY);
		pc.commit();

		// Deleting takes the context out of service and drops even the excluded statement just
		// committed.
		pc.delete();
		assertFalse(factory.inService("states.jar"));
		assertFalse(pc.getExcludedPermissions().implies(PAY));
		try {
			// A deleted configuration cannot be committed directly.
			pc.commit();
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		// Looking it up again, even without removal, makes it usable: the addToRole below must not
		// throw.
		factory.getPolicyConfiguration("states.jar", false);
		pc.addToRole("manager", PAY);
		// A context id that was never opened reports not in service.
		assertFalse(factory.inService("unknown.jar"));
	}

	/**
	 * After each deployment the security manager links all configurations of its realm, committed
	 * ones included, and commits them; the statements stay with their own context.
	 */
	@Test
	public void linkedConfigurationsOfARealm() throws Exception {
		PkuasSecurityManager sm = new PkuasSecurityManager("realm");
		AuthorizationManager ejbs = new AuthorizationManager("ejbs.jar", sm) {};
		AuthorizationManager web = new AuthorizationManager("web.war", sm) {};
		sm.putAuthorizationManager("ejbs.jar", ejbs);
		sm.putAuthorizationManager("web.war", web);
		ejbs.getPolicyConfiguration().addToRole("manager", PAY);
		// Links and commits every configuration of the realm, so web.war is in service although it
		// holds no statements.
		sm.policyConfigurationsPostDispose();
		assertTrue(factory().inService("ejbs.jar") && factory().inService("web.war"));

		AuthorizationManager more = new AuthorizationManager("more.jar", sm) {};
		sm.putAuthorizationManager("more.jar", more);
		sm.policyConfigurationsPostDispose();
		assertTrue(factory().inService("more.jar") && factory().inService("ejbs.jar"));
		// Linking shares roles, not statements: more.jar's manager role does not get PAY from
		// ejbs.jar.
		assertFalse(((PkuasPolicyConfiguration) more.getPolicyConfiguration()).getPermissionsOfRole("manager").implies(PAY));

		try {
			ejbs.getPolicyConfiguration().linkConfiguration(ejbs.getPolicyConfiguration());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		PolicyConfiguration removed = more.getPolicyConfiguration();
		// Removing the authorization manager takes its configuration out of service, and the
		// object still held then refuses linking.
		sm.removeAuthorizationManager("more.jar");
		assertFalse(factory().inService("more.jar"));
		try {
			removed.linkConfiguration(web.getPolicyConfiguration());
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}
}
