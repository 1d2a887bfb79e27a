package pku.as.security.login;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.security.auth.login.LoginException;

/**
 * Remote login, bound at java:security/cos/LoginServer. A successful login returns the token that
 * later calls of the client carry.
 */
public interface LoginServer extends Remote {

	public Object login(String domain, Principal principal, Object credential) throws LoginException, RemoteException;

	public void logout(String domain, Principal principal, Object token) throws RemoteException;
}
