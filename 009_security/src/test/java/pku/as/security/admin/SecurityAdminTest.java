/*
 * Tests SecurityAdmin against a users.db under the ConfigHome system property. It first drives the
 * console main with scripted input, then the API: admin-only operations, a user changing its own
 * password, failed logins and deletion rules.
 */
package pku.as.security.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import pku.as.services.security.SimplePrincipal;

public class SecurityAdminTest {

	/**
	 * Runs once, so all tests share one database. The later ones rely on admin/admin working once
	 * the file is gone. ConfigHome must be set, since new File(null) throws NullPointerException.
	 */
	@BeforeClass
	public static void configHome() {
		File home = new File(System.getProperty("ConfigHome"));
		home.mkdirs();
		new File(home, "users.db").delete();
	}

	/**
	 * The offline console, as an administrator uses it: log in, add two users, change one's
	 * password, delete the other, list, exit.
	 */
	@Test
	public void consoleAddsChangesDeletesAndListsUsers() throws Exception {
		// One answer per line, in the order of the javadoc: admin/admin to log in, add carol/pw1,
		// add dave/pw2, give carol newpw, delete dave, list, then exit.
		String input = "admin\nadmin\n1\ncarol\npw1\n1\ndave\npw2\n3\ncarol\nnewpw\n2\ndave\n4\n9\n";
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// main uses the standard streams, so they are swapped for in-memory ones and restored in
		// finally, even if main throws.
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			SecurityAdmin.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String listing = console.toString("UTF-8");
		// Names are matched between newlines, so a name inside a prompt or another word does not
		// count.
		assertTrue(listing, listing.contains("\ncarol\n"));
		assertTrue(listing, listing.contains("\nadmin\n"));
		assertFalse(listing, listing.contains("\ndave\n"));
		assertTrue(new File(System.getProperty("ConfigHome"), "users.db").isFile());

		SecurityAdmin admin = SecurityAdmin.getInstance();
		assertTrue(admin.login("carol", "newpw"));
		// The old password fails, so the console replaced it.
		assertFalse(admin.login("carol", "pw1"));
	}

	@Test
	public void nonAdminsAreRefusedAdminOperations() throws Exception {
		SecurityAdmin admin = SecurityAdmin.getInstance();
		assertTrue(admin.login("admin", "admin"));
		admin.addUser("erin", "pw");
		admin.addUser("frank", "pw");

		// A second handle has its own login state: it is not admin although the first handle
		// logged in as admin.
		SecurityAdmin user = SecurityAdmin.getInstance();
		assertFalse(user.isAdmin());
		assertTrue(user.login("erin", "pw"));
		assertFalse(user.isAdmin());
		try {
			user.addUser("mallory", "pw");
			fail();
		} catch (SecurityException expected) {
		}
		try {
			user.deleteUser("frank");
			fail();
		} catch (SecurityException expected) {
		}
		try {
			user.updateUser("frank", "pw", "x");
			fail();
		} catch (SecurityException expected) {
		}
		// a user may change its own password, given the old one
		user.updateUser("erin", "pw", "pw2");
		// A self-change with a wrong old password fails with SecurityAdminException, not
		// SecurityException. The call is allowed; the credential is wrong.
		try {
			user.updateUser("erin", "wrong", "pw3");
			fail();
		} catch (SecurityAdminException expected) {
		}
		assertTrue(user.login("erin", "pw2"));

		// After logout the handle loses its admin rights, and frank stays listed, since getUsers
		// needs no login.
		admin.logout();
		try {
			admin.deleteUser("frank");
			fail();
		} catch (SecurityException expected) {
		}
		assertTrue(admin.getUsers().contains(new SimplePrincipal("frank")));
	}

	@Test
	public void wrongPasswordsSelfDeletionAndMissingAccountsAreRefused() throws Exception {
		SecurityAdmin admin = SecurityAdmin.getInstance();
		// A wrong password or an unknown name makes login return false rather than throw, and
		// grants no admin rights.
		assertFalse(admin.login("admin", "wrong"));
		assertFalse(admin.login("nobody", "admin"));
		assertFalse(admin.isAdmin());
		assertTrue(admin.login("admin", "admin"));
		admin.addUser("grace", "pw");
		try {
			// Even the admin cannot delete its own account; the refusal is a
			// SecurityAdminException.
			admin.deleteUser("admin");
			fail();
		} catch (SecurityAdminException expected) {
		}
		admin.deleteUser("grace");
		try {
			// A second delete finds no account, and its exact message is checked.
			admin.deleteUser("grace");
			fail();
		} catch (SecurityAdminException expected) {
			assertEquals("Account(grace) not found", expected.getMessage());
		}
	}
}
