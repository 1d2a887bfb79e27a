package pku.as.security;

import java.security.Policy;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.services.security.PkuasAuthorizationManager;
import pku.as.services.security.SecurityManager;

/**
 * <p>Title: The implementation of the AuthorizationManager.</p>
 * <p>Description: In this manager, the security policy can be added, removed.
 * It can also be committed.</p>
 */
public abstract class AuthorizationManager implements
		PkuasAuthorizationManager {
	
	private static Log log=LogFactory.getLog(AuthorizationManager.class);

	/**
	 * The object used for changing security policy.
	 */
	protected PolicyConfiguration policyConfiguration=null;
	/**
	 * The policyContextIdentifier specify the policy.
	 */
	protected String policyContextIdentifier=null;
	/**
	 * The current policy for JVM.
	 */
	protected Policy policy;
	/**
	 * The SecurityManager that this AuthorizationManager belongs to.
	 */
	protected SecurityManager securityManager;

	/**
	 * default constructor. 
	 */
	public AuthorizationManager() {
	}

	/**
	 * Constructs an AuthorizationManager which depends on the given the security manager.
	 * It creates a new PolicyConfiguarion for a policy specified by the given policyContextIdentifier string.
	 * @param policyContextIdentifier
	 * @param securityManager
	 */
	public AuthorizationManager(String policyContextIdentifier,
			SecurityManager securityManager) {
		this.policyContextIdentifier = policyContextIdentifier;
		this.securityManager = securityManager;

		// create the PolicyConfiguration for this AuthorizationManager
		PolicyConfigurationFactory policyConfigurationFactory=null;
		try{
			policyConfigurationFactory = PolicyConfigurationFactory
			.getPolicyConfigurationFactory();
		}
		catch(Exception e){
			throw new RuntimeException("Cannot get the PolicyConfigurationFactory",e);
		}
		try {
			// Under JACC, passing true opens the configuration for this identifier with any
			// existing policy statements removed, so each construction starts from an empty
			// policy.
			policyConfiguration = policyConfigurationFactory
					.getPolicyConfiguration(this.policyContextIdentifier,
							true); // true indicates that
			// a new PolicyConfiguration should be created
		} catch (PolicyContextException pce) {
			throw new RuntimeException("Cannot get the policyConfiguration",pce);
		}

		// Captured once here; remove() later refreshes this instance, even if Policy.setPolicy has
		// since installed another one.
		policy = Policy.getPolicy();
	}

	/**
	 * Drop the policy from memory entirely and refresh the JVM policy.
	 * @see pku.as.services.security.PkuasAuthorizationManager#remove()
	 */
	public void remove() {
		// The null check makes remove() idempotent: the first call clears the field, so later
		// calls do nothing.
		if (policyConfiguration != null) {
			try {
				// Drop the in-memory policy
				policyConfiguration.delete();
			} catch (PolicyContextException pce) {
				log.error("Cannot remove the PolicyConfiguration",pce);
			}
			// Cleared and refreshed even when delete() failed, so the manager is never left
			// half-removed.
			policyConfiguration = null;
			policy.refresh();
		}
	}

	/**
	 * commit the new policy to memory.
	 * @see javax.security.jacc.PolicyConfiguration#commit
	 * @see pku.as.services.security.PkuasAuthorizationManager#commit()
	 */
	public void commit() {
		// Must not be called after remove(), because remove() sets policyConfiguration to null.
		try {
			policyConfiguration.commit();
		} catch (PolicyContextException pce) {
			log.error("Cannot commit the PolicyConfiguration");
		}
	}

	/**
	 * @return Returns the policyConfiguration.
	 */
	public PolicyConfiguration getPolicyConfiguration() {
		return policyConfiguration;
	}

	/**
	 * @return Returns the securityManager.
	 */
	public SecurityManager getSecurityManager() {
		return securityManager;
	}

	/**
	 * @param securityManager
	 *            The securityManager to set.
	 */
	public void setSecrityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

}
