/*
 * The remote view of the account entity: its owner, its balance, and a deposit to it.
 */
package pku.as.examples.account;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Account extends EJBObject {

	String getOwner() throws RemoteException;

	int getBalance() throws RemoteException;

	void deposit(int amount) throws RemoteException;
}
