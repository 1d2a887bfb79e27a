package pku.as.security.admin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

/**
 * Operations of SecurityAdmin, offered through JMX (Security:name=SecurityAdmin) and remotely at
 * java:security/cos/SecurityAdmin. Changes to users need an admin login first.
 */
public interface SecurityAdminMBean extends Remote {

	public boolean login(String name, Object credential) throws RemoteException;

	public void logon(String name, Object credential) throws RemoteException, LoginException;

	public void logout() throws RemoteException;

	public void addUser(String name, Object credential) throws RemoteException, SecurityAdminException;

	public void updateUser(String name, Object oldCred, Object newCred) throws RemoteException, SecurityAdminException;

	public void deleteUser(String name) throws RemoteException, SecurityAdminException;

	public Collection getUsers() throws RemoteException;

	public boolean isAdmin() throws RemoteException;
}
