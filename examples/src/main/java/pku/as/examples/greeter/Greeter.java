/*
 * Remote EJB 2.0 component interface of the greeter, created through GreeterHome.
 */
package pku.as.examples.greeter;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Greeter extends EJBObject {

	String greet(String name) throws RemoteException;
}
