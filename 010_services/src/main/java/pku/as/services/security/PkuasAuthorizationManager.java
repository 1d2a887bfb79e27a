package pku.as.services.security;

import javax.security.jacc.PolicyConfiguration;

/**
 * Per-context authorization state. remove() is called on undeploy and commit() after policy
 * changes.
 */
public interface PkuasAuthorizationManager
{
    /**
     * when undeploy, call this method
     *
     */
    public void remove();
    
    /**
     * when commit() be called , javax.security.jacc.Policy.refresh() shoule be called
     *
     */
    public void commit();
    
    public PolicyConfiguration getPolicyConfiguration();

    public SecurityManager getSecurityManager();
    
    public void setSecrityManager(SecurityManager m);

}
