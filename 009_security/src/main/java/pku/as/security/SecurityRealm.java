package pku.as.security;

import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pku.as.services.security.SimplePrincipal;

/**
 * <p>Title: This is the conceptual Security Domain of JAAS. </p>
 * <p>Description:The realmName is <code>jndiName[/applicationName]</code>.
 * Here the Realm use a mapping from the user to its roles.
 */
public class SecurityRealm {

	/**
	 * The user to roles mapping.
	 */
	private HashMap<String, Collection<String>> user2rolesMapping;

	/**
	 * The realmName is jndiName[/applicationName]
	 */
	private String realmName;

	/**
	 * Constructs a realm with the given name.
	 */
	public SecurityRealm(String realmName) {
		this.realmName = realmName;
	}

	/**
	 * @param user2rolesMapping The user2rolesMapping to set.
	 */
	public void setRolesMapping(HashMap<String, Collection<String>> user2rolesMapping) {
		// Kept by reference, so later changes to the caller's map affect all checks.
		this.user2rolesMapping = user2rolesMapping;
	}

	/**
	 * This method is used to check if the <code>principal</code>
	 * has one or more of the roles specified in <code>roles</code>.
	 * @param principal
	 * @param roles
	 * @return indicates that the principal has the roles
	 */
	public boolean isRoleValidate(Principal principal, Collection<String> roles) {
		boolean hasRole = false;
		// With no mapping set, every check fails, even for "unchecked".
		if (user2rolesMapping == null) {
			return false;
		}
		// "unchecked" among the required roles admits any principal, even one with no mapping
		// entry.
		if(roles.contains("unchecked"))
			return true;

		// get the roles of the given user
		Collection<String> rolesOfprincipal = user2rolesMapping.get(principal
				.getName());
		if (rolesOfprincipal != null) {
			Iterator iter = roles.iterator();
			// One matching role is enough; the loop stops at the first match. Empty roles give
			// false.
			while (!hasRole && iter.hasNext()) {
				hasRole = rolesOfprincipal.contains(iter.next());
			}
		}
		return hasRole;
	}


	/**
	 * This method returns the roles that a user has.
	 * @param principal
	 * @return the Collection of roles of the given user.
	 * If the principal is NULL or the user2rolesMapping has not been set up,
	 * returns NULL.
	 */
	public Collection<String> getRolesOfUser(Principal principal) {
		if (user2rolesMapping == null || principal == null) {
			return null;
		}
		// get the roles of the given user
		Collection<String> roles = user2rolesMapping.get(principal.getName());
		if (roles != null) {
			return roles;
		} else {
			// An unmapped user gets a fresh one-element set holding their own name, e.g. user "u1"
			// gets {"u1"}; it is not stored in the mapping.
			roles = new HashSet<String>();
			roles.add(principal.getName());
			return roles;
		}
	}

	/**
	 * get the sub-user
	 * @param runasRoleName
	 * @return the sub-user which play the target role.
	 */
	public Principal getRunasPrincipal(String runasRoleName) {
		if (user2rolesMapping == null || runasRoleName == null) {
			return null;
		}
		Set<Map.Entry<String, Collection<String>>> entries = user2rolesMapping
				.entrySet();
		if (entries == null)
			return null;

		// HashMap order is unspecified, so when several users hold the role, which one is returned
		// is not fixed.
		for (Map.Entry<String, Collection<String>> entry : entries) {
			Collection<String> roles = entry.getValue();
			if (roles.contains(runasRoleName)) {
				return new SimplePrincipal(entry.getKey());
			}
		}
		return null;
	}

}
