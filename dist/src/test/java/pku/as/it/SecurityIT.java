/*
 * Starts one server and waits until its security service has bound its last remote name. It then
 * checks the seeded user database through the remote SecurityAdmin, and client login through
 * LoginClient and the SecurityContext it fills. It also checks the remote Jaas manager's token
 * checks for a realm with no deployed application and for the examples realm. The third test
 * deploys examples.ear into the shared server.
 */
package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.security.admin.SecurityAdminMBean;
import pku.as.security.login.LoginClient;
import pku.as.services.security.SecurityContext;
import pku.as.services.security.SecurityManagerRemote;
import pku.as.services.security.SimplePrincipal;

/**
 * The security service of the started server: its user database, the remote SecurityAdmin and
 * client login.
 */
public class SecurityIT {

	private static PkuasServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("security");
		server.start();
		// the services start after "started!"; SecurityAdmin is the last name the service binds
		server.waitFor("Bind remote serviceImpl java:security/cos/SecurityAdmin", 30);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void remoteAdminManagesUsersOfTheSeededDatabase() throws Exception {
		// The user database is expected in the test copy of conf, not in the shipped conf/.
		assertTrue(new File(server.conf, "users.db").isFile());
		SecurityAdminMBean admin = (SecurityAdminMBean) server.context().lookup("java:security/cos/SecurityAdmin");
		assertTrue(admin.getUsers().contains(SimplePrincipal.GUEST));
		assertFalse(admin.login("admin", "wrong"));
		// Before a successful admin login, addUser must throw SecurityException; fail() catches
		// the case where it does not.
		try {
			admin.addUser("ivan", "pw");
			fail();
		} catch (SecurityException expected) {
		}
		// After login as admin/admin the same addUser call must succeed.
		assertTrue(admin.login("admin", "admin"));
		admin.addUser("ivan", "pw");
		assertTrue(admin.getUsers().contains(new SimplePrincipal("ivan")));
		admin.deleteUser("ivan");
		assertFalse(admin.getUsers().contains(new SimplePrincipal("ivan")));
		admin.logout();
	}

	@Test
	public void clientLogsInAndOut() throws Exception {
		// Points LoginClient at the test server's naming port, the free port that stands for 2001.
		LoginClient.init("localhost", server.port(2001));
		try {
			// A wrong password must make login throw LoginException.
			LoginClient.login("bank", "admin", "wrong");
			fail();
		} catch (LoginException expected) {
		}
		Object token = LoginClient.login("bank", "admin", "admin".toCharArray());
		// A successful login fills this JVM's SecurityContext: the principal is ADMIN and the
		// credential is the returned token.
		assertEquals(SimplePrincipal.ADMIN, SecurityContext.getPrincipal());
		assertEquals(token, SecurityContext.getCredential());

		// no application of realm "bank" is deployed, so the server knows no such realm
		SecurityManagerRemote jaas = (SecurityManagerRemote) server.context().lookup("java:security/cos/Jaas");
		assertFalse(jaas.authenticateByToken("bank", SimplePrincipal.ADMIN, token));

		LoginClient.logout("bank", "admin", token);
	}

	@Test
	public void jaasChecksTheTokensOfADeployedRealm() throws Exception {
		server.deployExamples();
		LoginClient.init("localhost", server.port(2001));
		Object token = LoginClient.login("examples", "admin", "admin".toCharArray());
		Object other = LoginClient.login("examples", "guest", "admin".toCharArray());
		SecurityManagerRemote jaas = (SecurityManagerRemote) server.context().lookup("java:security/cos/Jaas");
		assertTrue(jaas.authenticateByToken("examples", SimplePrincipal.ADMIN, token));
		try {
			// A guest's token must not authenticate ADMIN. Either a false result or a
			// LoginException lets the test pass.
			assertFalse(jaas.authenticateByToken("examples", SimplePrincipal.ADMIN, other));
		} catch (LoginException refused) {
		}
		// Ends the admin session of the examples realm opened above with its token.
		LoginClient.logout("examples", "admin", token);
	}
}
