package pku.as.security;

import java.security.Policy;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.security.login.LoginServerImpl;
import pku.as.security.login.TokenLogin;
import pku.as.services.security.PkuasAuthorizationManager;
import pku.as.services.security.SimplePrincipal;

/**
 * <p>Title: SecurityManager provides JAAS authentication interfaces.</p>
 */
public class PkuasSecurityManager implements pku.as.services.security.SecurityManager {

	/**
	 * log
	 */
	private static Log logger=LogFactory.getLog(PkuasSecurityManager.class);
	
	/**
	 * This hashtable stores all the AuthorizationManagers of this SecurityManager.
	 */
	private Hashtable<String,PkuasAuthorizationManager> authorizationManagerTable;

	/**
	 * This hashtable stores all the caller principals of the current thread.
	 */
	private static ThreadLocal<Hashtable<String, Principal>> callerPrincipals=
		new InheritableThreadLocal<Hashtable<String, Principal>>()
		{
			// Being inheritable, threads started after the parent's first get() receive a copy of
			// the parent's caller principals, so a later change in one thread stays in that thread.
			@Override
			protected synchronized Hashtable<String, Principal> initialValue()
			{
				return new Hashtable<String, Principal>();
			}

			@Override
			protected Hashtable<String, Principal> childValue(Hashtable<String, Principal> parentValue)
			{
				return new Hashtable<String, Principal>(parentValue);
			}
		};

	/**
	 * The JAAS realmName which is jndiName[/applicationName]
	 */
	private String realmName;
	/**
	 * The SecurityRealm
	 */
	private SecurityRealm securityRealm;
	
	/**
	 * The TokenLoginServer used for checking the security token
	 */
	private TokenLogin tokenLoginServer=null;

    /**
     * default contstructor, the realmName is "jaas:/other"
     *
     */
    public PkuasSecurityManager() {
        this("jaas:/other");
	}

	public void start(){
		tokenLoginServer=LoginServerImpl.getInstance();
	}
	
	public PkuasSecurityManager(String realmName) {

		// set the security domain name
		setRealmName(realmName);
		// creates a security realm
		securityRealm = new SecurityRealm(realmName);
		// Hashtable rejects null keys, so a null identifier throws NullPointerException in put,
		// contains and remove; only getAuthorizationManager guards null.
		authorizationManagerTable = new Hashtable<String, PkuasAuthorizationManager>();
	}

	/**
	 * @see pku.as.services.security.SecurityManager#getRealmName()
	 */
	public String getRealmName() {
		return realmName;
	}
	/**
	 * The realmName is jndiName[/applicationName]
	 * If the given realmName is null, "jaas:/other" is used instead.
	 * @see pku.as.services.security.SecurityManager#setRealmName(java.lang.String)
	 */
	public void setRealmName(String realmName) {
		if(realmName==null)
			this.realmName="jaas:/other";
		else
			this.realmName = realmName;
	}

	/**
	 * @see pku.as.services.security.SecurityManager#setUser2RolesMapping(java.util.HashMap)
	 */
	public void setUser2RolesMapping(HashMap<String, Collection<String>> rolesMapping) {
		securityRealm.setRolesMapping(rolesMapping);
	}

	/**
	 * @see pku.as.services.security.SecurityManager#getCallerPrincipal(java.lang.String)
	 */
	public Principal getCallerPrincipal(String callerName) {
		// Never returns null: unknown caller names fall back to SimplePrincipal.GUEST.
		Principal principal = callerPrincipals.get().get(callerName);
		if (principal==null) {
			return SimplePrincipal.GUEST;
		}
		return principal;
	}

	/**
	 * @see pku.as.services.security.SecurityManager#authenticateByToken(java.security.Principal,
	 *           java.lang.Object, java.lang.String)
	 */
	public boolean authenticateByToken(Principal principal, Object token, String calleeName)
			throws LoginException {
		// authentication
		boolean isvalid = false;
		try {
			// tokenLoginServer is assigned only in start(), so start() must run before any token
			// authentication.
			isvalid = tokenLoginServer.verifyToken(realmName, principal, token);
		} catch (LoginException le) {
			throw le;
		}

		if (isvalid) {
			if (calleeName != null) {
				// Only a valid token records a principal, and a later authentication for the same
				// callee overwrites the earlier one.
				callerPrincipals.get().put(calleeName, principal);
			} else {
				// A null calleeName is stored under the empty-string key; getCallerPrincipal("")
				// returns that principal.
				callerPrincipals.get().put("", principal);
			}
		}
		return isvalid;
	}

	/**
	 * @see pku.as.services.security.SecurityManager#isRoleValidate(java.security.Principal,
	 *           java.util.Collection)
	 */
	public boolean isRoleValidate(Principal principal, Collection roles) {
		return securityRealm.isRoleValidate(principal, roles);
	}


	/**
	 * @see pku.as.services.security.SecurityManager#getRolesOfUser(java.security.Principal)
	 */
	public Collection getRolesOfUser(Principal principal) {
		return securityRealm.getRolesOfUser(principal);
	}

	/* (non-Javadoc)
	 * @see pku.as.services.security.SecurityManager#getRunasPrincipal(java.lang.String)
	 */
	public Principal getRunasPrincipal(String runasRoleName) {
		return securityRealm.getRunasPrincipal(runasRoleName);
	}

	/**
	 * @see pku.as.services.security.SecurityManager#containsAuthorizationManager(java.lang.String)
	 */
	public boolean containsAuthorizationManager(String policyContextIdentifier) {
		return authorizationManagerTable.containsKey(policyContextIdentifier);
	}

	/**
	 * @see pku.as.services.security.SecurityManager#putAuthorizationManager(java.lang.String,
     *           pku.as.services.security.PkuasAuthorizationManager)
	 */
	public void putAuthorizationManager(String policyContextIdentifier,
            PkuasAuthorizationManager authorizationManager) {
		authorizationManagerTable.put(policyContextIdentifier,
				authorizationManager);
	}

	/**
	 * @see pku.as.services.security.SecurityManager#getAuthorizationManager(java.lang.String)
	 */
	public PkuasAuthorizationManager getAuthorizationManager(String policyContextIdentifier) {
		if (policyContextIdentifier == null)
			return null;
		return authorizationManagerTable.get(policyContextIdentifier);
	}

	/**
	 * @see pku.as.services.security.SecurityManager#getAllAuthorizationManagers()
	 */
	public Collection<PkuasAuthorizationManager> getAllAuthorizationManagers() {
		// A live view backed by the table, not a snapshot.
		return authorizationManagerTable.values();
	}

	/**
	 * @see pku.as.services.security.SecurityManager#removeAuthorizationManager(java.lang.String)
	 */
	public void removeAuthorizationManager(String policyContextIdentifier) {
		if (authorizationManagerTable.containsKey(policyContextIdentifier)) {
			PkuasAuthorizationManager authorizationManager = authorizationManagerTable
					.get(policyContextIdentifier);
			// The manager's policy is deleted and the JVM policy refreshed before the entry leaves
			// the table.
			authorizationManager.remove();
			authorizationManagerTable.remove(policyContextIdentifier);
		}
	}

	/**
	 * @see pku.as.services.security.SecurityManager#policyConfigurationsPostDispose()
	 */
	public void policyConfigurationsPostDispose() {
		// must link all the policy configurations
		// first link the set of policy configurations, then
		// commit them.
		Collection<PkuasAuthorizationManager> ams = getAllAuthorizationManagers();
		try {
			// Every ordered pair is linked, so n managers cause n*(n-1) link calls, e.g. 3
			// managers give 6. All links must happen before any commit, because JACC allows
			// linking only while configurations are still open.
			for (PkuasAuthorizationManager am1 : ams) {
				PolicyConfiguration pc1 = am1.getPolicyConfiguration();
				for (PkuasAuthorizationManager am2 : ams) {
					// JACC rejects linking a configuration to itself.
					if (!am1.equals(am2)) {
						PolicyConfiguration pc2 = am2.getPolicyConfiguration();
						pc1.linkConfiguration(pc2);
					}
				}
			}
		} catch (PolicyContextException pce) {
            logger.error("Cannot link the PolicyConfiguration",pce);
		}
		for (PkuasAuthorizationManager am : ams) {
			am.commit();
		}
		// Refreshed after all commits so the policy provider sees the committed statements.
		Policy.getPolicy().refresh();
	}
}
