package pku.as.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Remote interface of the naming tree. The root NamingServer is exported with it, and SmartCtx
 * forwards every operation to it, in the server and in client JVMs alike. list and listBindings
 * return a Vector of NameClassPair or Binding.
 */
public interface Naming extends Remote {

	public void bind(Name name, Object obj) throws NamingException, RemoteException;

	public void rebind(Name name, Object obj) throws NamingException, RemoteException;

	public void unbind(Name name) throws NamingException, RemoteException;

	public Object lookup(Name name) throws NamingException, RemoteException;

	public Collection list(Name name) throws NamingException, RemoteException;

	public Collection listBindings(Name name) throws NamingException, RemoteException;

	public Context createSubcontext(Name name) throws NamingException, RemoteException;
}
