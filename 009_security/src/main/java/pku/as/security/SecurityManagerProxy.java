/*
 * Serves remote callers by resolving a domain name to the security manager that
 * SecurityManagerFactoryImpl already created for it, then delegating to that manager; an unknown
 * or null domain gives false or null rather than creating a manager.
 */
package pku.as.security;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.security.auth.login.LoginException;

import pku.as.services.security.PkuasAuthorizationManager;
import pku.as.services.security.SecurityManager;
import pku.as.services.security.SecurityManagerRemote;

public class SecurityManagerProxy implements SecurityManagerRemote{

	
	private static SecurityManagerProxy instance;
	
	private SecurityManagerProxy(){
		
	}
	
	public synchronized static SecurityManagerProxy getInstance(){
		if(instance==null){
			instance=new SecurityManagerProxy();
		}
		return instance;
	}
	@Override
	public boolean authenticateByToken(String domain, Principal principal,
			Object token) throws RemoteException,LoginException{
		SecurityManager t_sm=SecurityManagerFactoryImpl.getInstance().getSecurityManager(domain);
		if(t_sm==null) return false;
		
		try{
			// With a null callee name, the manager stores the verified principal under the
			// empty-string key of the current thread's caller table.
			return t_sm.authenticateByToken(principal, token, null);
		}catch(LoginException le){
			throw le;
		}
	}

	@Override
	public PkuasAuthorizationManager getAuthorizationManager(
			String domain, String policyContextIdentifier)
			throws RemoteException {
		SecurityManager t_sm=SecurityManagerFactoryImpl.getInstance().getSecurityManager(domain);
		if(t_sm==null) return null;
		
		if(policyContextIdentifier==null) return null;
		
		return t_sm.getAuthorizationManager(policyContextIdentifier);
	}

}
