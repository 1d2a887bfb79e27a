package pku.as.security.jacc.provider;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.ProtectionDomain;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyConfigurationFactory;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides the five JACC permission types from the PkuasPolicyConfiguration of the current context
 * ID, and hands every other permission to the policy that was installed when this class was
 * constructed.
 */
public class PkuasPolicy extends Policy {

	/**
	 * commons-logging.
	 */
	private static Log log = LogFactory.getLog(PkuasPolicy.class);
	
	/** Default system policy */
	private static Policy defaultSystemPolicy = null;
	
	/** delegating policy */
	private static PkuasPolicy delegatingPolicy = new PkuasPolicy();
	
	private static PkuasPolicyConfigurationFactory policyConfigurationFactory = null;
	
	/**
	 * Constructor.
	 */
	public PkuasPolicy() {
		super();
		
		//get default policy
		this.defaultSystemPolicy = Policy.getPolicy();
		
		//get PkuasPolicyConfigurationFactory
		try {
			// The cast requires the JVM-wide factory to be a PkuasPolicyConfigurationFactory. On
			// failure only a log entry is written and the field keeps its previous value.
			policyConfigurationFactory = (PkuasPolicyConfigurationFactory) PolicyConfigurationFactory.getPolicyConfigurationFactory();
		} catch (ClassNotFoundException cnfe) {
			log.error("Cannot found the implementation of PolicyConfigurationFactory",cnfe);
		} catch (PolicyContextException pce) {
			log.error(pce);
		}
	}
	
	
	/**
	 * Get the instance
	 * @return the shared delegating policy
	 */
	public PkuasPolicy getInstance() {
		return delegatingPolicy;
	}
		
	/**
	 * Refresh the default system policy
	 */
	@Override
	public void refresh() {
		defaultSystemPolicy.refresh();
	}
		
	/**
	 * Get permissions by the default system policy
	 */
	@Override
	public PermissionCollection getPermissions(CodeSource codeSource){
		return defaultSystemPolicy.getPermissions(codeSource);
	}

	/**
	 * Determine implications
	 */
	@Override
	public boolean implies(ProtectionDomain domain, Permission permission) {
		
		// Only these JACC types are checked against a policy configuration; any other permission
		// goes to the default policy.
		if(
				permission instanceof EJBMethodPermission
				|| permission instanceof EJBRoleRefPermission
				|| permission instanceof WebUserDataPermission
				|| permission instanceof WebRoleRefPermission
				|| permission instanceof WebResourcePermission
		){
			
			//get contextID
			String contextID = PolicyContext.getContextID();
			// A null context ID means no JACC context is set on this thread, so the default policy
			// decides.
			if(contextID == null){
				//this is not a JACC resource, continue default system policy
				return defaultSystemPolicy.implies(domain, permission);
			}
			
			//check if this contextID is in service
			try{
				// A context that is not in service denies every JACC permission, even ones listed
				// as unchecked.
				if(!policyConfigurationFactory.inService(contextID)) {
					//not registered or not in service
					return false;
				}
			} catch (PolicyContextException pce) {
				log.error("The policyCofiguration is not in service",pce);
			}
			
			//Find the PolicyCofiguration for contextID
			PkuasPolicyConfiguration policyConfiguration = null;
			try {
				// Passing false looks up the existing configuration without clearing its policy
				// statements.
				policyConfiguration = (PkuasPolicyConfiguration) policyConfigurationFactory.getPolicyConfiguration(contextID, false);
			} catch (PolicyContextException pce) {
				log.error("Cannot get the PolicyConfiguration",pce);
				return false;
			}
			
			//get the permissions (excluded, unchecked)
			PermissionCollection excludedPermissions = policyConfiguration.getExcludedPermissions();
			PermissionCollection uncheckedPermissions = policyConfiguration.getUncheckedPermissions();
			
			//check permission with excluded permissions
			if(excludedPermissions.implies(permission)){
				return false;
			}
			
			//check permission with unchecked permissions.
			if(uncheckedPermissions.implies(permission)){
				return true;
			}
			
			//check permission with the principals of domain
			Principal[] principals = domain.getPrincipals();	
			// Each principal name is used as a role name. The loop stops at the first role that
			// implies the permission. A domain with no principals gets only unchecked permissions.
			if(principals.length > 0){
				boolean implied = false;
				for(int i = 0; i < principals.length && !implied; i++){
					if(policyConfiguration.getPermissionsOfRole(principals[i].getName()).implies(permission)){
						implied = true;
					}
				}
				return implied;
			}
			else {
				return false;
			}
		}
		else {
			return defaultSystemPolicy.implies(domain, permission);
		}
	}

}
