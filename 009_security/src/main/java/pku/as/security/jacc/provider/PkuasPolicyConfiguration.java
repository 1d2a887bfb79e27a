package pku.as.security.jacc.provider;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

/**
 * The policy statements of one policy context: excluded permissions, unchecked permissions and the
 * permissions of each role. Statements can be added and removed only while the configuration is
 * open; commit puts it in service, delete drops its statements and links. Linking and commit may
 * be repeated on an in-service configuration, as the security manager links and commits all
 * configurations of a realm after each deployment.
 */
public class PkuasPolicyConfiguration implements PolicyConfiguration {

	private static final int OPEN = 0;

	private static final int IN_SERVICE = 1;

	private static final int DELETED = 2;

	private String contextID;

	private int state = OPEN;

	private Permissions excluded = new Permissions();

	private Permissions unchecked = new Permissions();

	private Map<String, Permissions> roles = new HashMap<String, Permissions>();

	/**
	 * Configurations sharing the principal-to-role mapping with this one.
	 */
	private Set<PkuasPolicyConfiguration> links = new HashSet<PkuasPolicyConfiguration>();

	PkuasPolicyConfiguration(String contextID) {
		this.contextID = contextID;
	}

	public String getContextID() throws PolicyContextException {
		return contextID;
	}

	public synchronized void addToRole(String roleName, PermissionCollection permissions) throws PolicyContextException {
		checkOpen();
		Permissions rolePermissions = roles.get(roleName);
		if (rolePermissions == null) {
			rolePermissions = new Permissions();
			roles.put(roleName, rolePermissions);
		}
		add(rolePermissions, permissions);
	}

	public void addToRole(String roleName, Permission permission) throws PolicyContextException {
		addToRole(roleName, collection(permission));
	}

	public synchronized void addToUncheckedPolicy(PermissionCollection permissions) throws PolicyContextException {
		checkOpen();
		add(unchecked, permissions);
	}

	public void addToUncheckedPolicy(Permission permission) throws PolicyContextException {
		addToUncheckedPolicy(collection(permission));
	}

	public synchronized void addToExcludedPolicy(PermissionCollection permissions) throws PolicyContextException {
		checkOpen();
		add(excluded, permissions);
	}

	public void addToExcludedPolicy(Permission permission) throws PolicyContextException {
		addToExcludedPolicy(collection(permission));
	}

	public synchronized void removeRole(String roleName) throws PolicyContextException {
		checkOpen();
		roles.remove(roleName);
	}

	public synchronized void removeUncheckedPolicy() throws PolicyContextException {
		checkOpen();
		unchecked = new Permissions();
	}

	public synchronized void removeExcludedPolicy() throws PolicyContextException {
		checkOpen();
		excluded = new Permissions();
	}

	/**
	 * Links are kept both ways. A configuration cannot be linked to itself.
	 */
	public void linkConfiguration(PolicyConfiguration link) throws PolicyContextException {
		if (link == this) {
			throw new IllegalArgumentException("A policy configuration cannot be linked to itself");
		}
		PkuasPolicyConfiguration other = (PkuasPolicyConfiguration) link;
		synchronized (this) {
			checkNotDeleted();
			links.add(other);
		}
		synchronized (other) {
			other.links.add(this);
		}
	}

	/**
	 * Drops every statement and link; the configuration stays deleted until the factory opens it
	 * again.
	 */
	public void delete() throws PolicyContextException {
		PkuasPolicyConfiguration[] linked;
		synchronized (this) {
			linked = links.toArray(new PkuasPolicyConfiguration[links.size()]);
			links.clear();
			clear();
			state = DELETED;
		}
		for (int i = 0; i < linked.length; i++) {
			synchronized (linked[i]) {
				linked[i].links.remove(this);
			}
		}
	}

	public synchronized void commit() throws PolicyContextException {
		checkNotDeleted();
		state = IN_SERVICE;
	}

	public synchronized boolean inService() throws PolicyContextException {
		return state == IN_SERVICE;
	}

	public synchronized PermissionCollection getExcludedPermissions() {
		return excluded;
	}

	public synchronized PermissionCollection getUncheckedPermissions() {
		return unchecked;
	}

	/**
	 * An empty collection for a role with no permissions.
	 */
	public synchronized PermissionCollection getPermissionsOfRole(String roleName) {
		Permissions rolePermissions = roles.get(roleName);
		return rolePermissions == null ? new Permissions() : rolePermissions;
	}

	synchronized boolean isDeleted() {
		return state == DELETED;
	}

	/**
	 * Called by the factory: opens the configuration, emptied first when removeStatements is set.
	 */
	synchronized void reopen(boolean removeStatements) {
		if (removeStatements) {
			clear();
		}
		state = OPEN;
	}

	private void clear() {
		excluded = new Permissions();
		unchecked = new Permissions();
		roles.clear();
	}

	private void checkOpen() {
		if (state != OPEN) {
			throw new UnsupportedOperationException("Policy configuration " + contextID + " is not open");
		}
	}

	private void checkNotDeleted() {
		if (state == DELETED) {
			throw new UnsupportedOperationException("Policy configuration " + contextID + " is deleted");
		}
	}

	private static void add(Permissions target, PermissionCollection permissions) {
		for (Enumeration<Permission> e = permissions.elements(); e.hasMoreElements();) {
			target.add(e.nextElement());
		}
	}

	private static PermissionCollection collection(Permission permission) {
		Permissions permissions = new Permissions();
		permissions.add(permission);
		return permissions;
	}
}
