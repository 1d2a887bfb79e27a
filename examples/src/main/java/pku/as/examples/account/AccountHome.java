package pku.as.examples.account;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the EJB 2.0 BMP account, bound as examples/Account; the primary key is the account id.
 */
public interface AccountHome extends EJBHome {

	Account create(String id, String owner, int balance) throws CreateException, RemoteException;

	Account findByPrimaryKey(String id) throws FinderException, RemoteException;

	Collection findByOwner(String owner) throws FinderException, RemoteException;
}
