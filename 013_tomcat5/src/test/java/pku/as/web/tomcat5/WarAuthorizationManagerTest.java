package pku.as.web.tomcat5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.PermissionCollection;

import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.Test;

import pku.as.metadata.ServletSecurityInfo;
import pku.as.metadata.WebAppSecurityInfo;
import pku.as.metadata.WebResourceCollection;
import pku.as.metadata.WebSecurityMetaData;
import pku.as.security.PkuasSecurityManager;
import pku.as.security.SecurityManagerFactoryImpl;
import pku.as.security.jacc.provider.PkuasPolicyConfiguration;
import pku.as.services.security.SecurityManager;

/**
 * The JACC permissions that the security constraints and role references of a web module become.
 */
public class WarAuthorizationManagerTest {

	/**
	 * A constraint on patterns and methods; roles null: no auth constraint.
	 */
	private static WebSecurityMetaData constraint(String[] patterns, String[] methods, String... roles) {
		WebSecurityMetaData wsmd = new WebSecurityMetaData();
		WebResourceCollection wrc = new WebResourceCollection();
		for (String p : patterns) {
			wrc.addPattern(p);
		}
		for (String m : methods) {
			wrc.addMethod(m);
		}
		wsmd.addCollection(wrc);
		if (roles != null) {
			wsmd.setAuthConstraint(true);
			for (String r : roles) {
				wsmd.addAuthRole(r);
			}
		}
		return wsmd;
	}

	private static PkuasPolicyConfiguration translate(String id, WebAppSecurityInfo info) {
		WarAuthorizationManager wam = new WarAuthorizationManager(id, new PkuasSecurityManager("realm"));
		wam.translatePolicyStatements(info);
		return (PkuasPolicyConfiguration) wam.getPolicyConfiguration();
	}

	/**
	 * Each pattern stands for the requests that no more specific pattern takes: a path prefix wins
	 * over an extension, and the default "/" has what the others leave, unchecked.
	 */
	@Test
	public void roleExcludedAndUncheckedPermissionsOnQualifiedPatterns() {
		WebAppSecurityInfo info = new WebAppSecurityInfo();
		info.addSecurityMetaData(constraint(new String[] { "/admin/*" }, new String[] { "GET" }, "manager"));
		info.addSecurityMetaData(constraint(new String[] { "*.secret" }, new String[0], new String[0]));
		info.addSecurityMetaData(constraint(new String[] { "/public/*" }, new String[0], (String[]) null));
		PkuasPolicyConfiguration pc = translate("qualified.war", info);
		PermissionCollection manager = pc.getPermissionsOfRole("manager");
		PermissionCollection excluded = pc.getExcludedPermissions();
		PermissionCollection unchecked = pc.getUncheckedPermissions();

		assertTrue(manager.implies(new WebResourcePermission("/admin/users", "GET")));
		assertTrue(manager.implies(new WebResourcePermission("/admin/x.secret", "GET")));
		assertFalse(excluded.implies(new WebResourcePermission("/admin/x.secret", "GET")));
		assertFalse(unchecked.implies(new WebResourcePermission("/admin/users", "GET")));
		// the methods a constraint leaves out stay unchecked
		assertFalse(manager.implies(new WebResourcePermission("/admin/users", "POST")));
		assertTrue(unchecked.implies(new WebResourcePermission("/admin/users", "POST")));

		// an auth constraint without roles excludes, for resources and transport alike
		assertTrue(excluded.implies(new WebResourcePermission("/x.secret", "GET")));
		assertTrue(excluded.implies(new WebUserDataPermission("/x.secret", "GET")));
		assertFalse(unchecked.implies(new WebResourcePermission("/x.secret", "GET")));

		// no auth constraint, and no constraint at all: unchecked
		assertTrue(unchecked.implies(new WebResourcePermission("/public/a", "DELETE")));
		assertTrue(unchecked.implies(new WebResourcePermission("/index.html", "GET")));
		assertTrue(unchecked.implies(new WebUserDataPermission("/index.html", "GET")));
	}

	/**
	 * A constraint on "/*" leaves nothing to the default pattern, and an excluding constraint stays
	 * in force over later constraints on the same pattern and method.
	 */
	@Test
	public void catchAllPatternAndExclusionOverLaterConstraints() {
		WebAppSecurityInfo info = new WebAppSecurityInfo();
		info.addSecurityMetaData(constraint(new String[] { "/*" }, new String[0], "manager"));
		info.addSecurityMetaData(constraint(new String[] { "/closed/*" }, new String[0], new String[0]));
		info.addSecurityMetaData(constraint(new String[] { "/closed/*" }, new String[0], "manager"));
		info.addSecurityMetaData(constraint(new String[] { "/closed/*" }, new String[0], (String[]) null));
		PkuasPolicyConfiguration pc = translate("catchall.war", info);

		assertFalse(pc.getUncheckedPermissions().implies(new WebResourcePermission("/index.html", "GET")));
		assertTrue(pc.getPermissionsOfRole("manager").implies(new WebResourcePermission("/index.html", "GET")));
		assertTrue(pc.getExcludedPermissions().implies(new WebResourcePermission("/closed/x", "GET")));
	}

	/**
	 * A role check on a thread that no request of the context has passed through is decided by
	 * the policy of the module (servlet name "") instead of failing; with no authorization manager
	 * the caller holds no role.
	 */
	@Test
	public void roleCheckWithoutRequest() {
		SecurityManager sm = SecurityManagerFactoryImpl.getInstance().createSecurityManager("norequest");
		WarAuthorizationManager wam = new WarAuthorizationManager("norequest.war", sm);
		wam.translatePolicyStatements(new WebAppSecurityInfo());
		sm.putAuthorizationManager("norequest.war", wam);
		JACCRealm realm = new JACCRealm("norequest", "norequest.war", null);

		assertFalse(realm.hasRole(new GenericPrincipal(realm, "admin", "admin"), "manager"));
		JACCRealm none = new JACCRealm("nomanager", "nomanager.war", null);
		assertFalse(none.hasRole(new GenericPrincipal(none, "admin", "admin"), "manager"));
	}

	/**
	 * The role "*" stands for every role of the constraints; a servlet's role reference is granted to
	 * the role it links to, and each constraint role to itself.
	 */
	@Test
	public void anyRoleAndServletRoleReferences() {
		WebAppSecurityInfo info = new WebAppSecurityInfo();
		info.addSecurityMetaData(constraint(new String[] { "/admin/*" }, new String[0], "manager"));
		info.addSecurityMetaData(constraint(new String[] { "/staff/*" }, new String[0], "clerk"));
		info.addSecurityMetaData(constraint(new String[] { "/all/*" }, new String[0], "*"));
		ServletSecurityInfo hello = new ServletSecurityInfo("Hello");
		hello.addRoleLink("boss", "manager");
		info.addServletSecurityInfo(hello);
		PkuasPolicyConfiguration pc = translate("roles.war", info);
		PermissionCollection manager = pc.getPermissionsOfRole("manager");
		PermissionCollection clerk = pc.getPermissionsOfRole("clerk");

		assertTrue(manager.implies(new WebResourcePermission("/all/x", "GET")));
		assertTrue(clerk.implies(new WebResourcePermission("/all/x", "GET")));
		assertFalse(clerk.implies(new WebResourcePermission("/admin/x", "GET")));

		assertTrue(manager.implies(new WebRoleRefPermission("Hello", "boss")));
		assertTrue(manager.implies(new WebRoleRefPermission("Hello", "manager")));
		assertTrue(clerk.implies(new WebRoleRefPermission("Hello", "clerk")));
		assertFalse(clerk.implies(new WebRoleRefPermission("Hello", "boss")));
	}
}
