/*
 * RMI interface for looking up an authorization manager by application and name and for token
 * authentication against a target; both methods declare RemoteException, as RMI requires.
 */
package pku.as.services.security;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.security.auth.login.LoginException;

/**
 * 远程接口：进行操作用户认证授权相关的操作
 */
public interface SecurityManagerRemote extends Remote
{
	public PkuasAuthorizationManager getAuthorizationManager(String application, String name) throws RemoteException;

	public boolean authenticateByToken(String target, Principal user, Object token) throws RemoteException, LoginException;

}
