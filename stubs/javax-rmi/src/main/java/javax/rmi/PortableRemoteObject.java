/*
 * Stand-in for javax.rmi.PortableRemoteObject (RMI-IIOP), written for this project: JDK 17 dropped
 * it with CORBA, and JOTM's SubCoordinator, made for every transaction that enlists a resource or
 * registers a Synchronization, extends it. The transaction manager runs in the server's JVM, so
 * nothing is exported over IIOP: these are the members JOTM calls on that local path.
 */
package javax.rmi;

import java.rmi.Remote;

public class PortableRemoteObject {

	protected PortableRemoteObject() {
	}

	public static Object narrow(Object narrowFrom, Class narrowTo) {
		return narrowTo.cast(narrowFrom);
	}

	public static void unexportObject(Remote obj) {
	}
}
