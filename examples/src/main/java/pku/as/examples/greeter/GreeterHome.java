package pku.as.examples.greeter;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the EJB 2.0 greeter, bound as examples/Greeter.
 */
public interface GreeterHome extends EJBHome {

	Greeter create() throws CreateException, RemoteException;
}
