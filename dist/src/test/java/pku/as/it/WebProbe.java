package pku.as.it;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

import javax.management.ObjectName;
import javax.naming.InitialContext;

import pku.as.common.MBServerRetriever;

/**
 * Code that WebIT runs inside the server: the web container's MBean Service:type=WebContainer.
 * Bean, deployed in a bundle of its own, binds itself as "WebProbe" in the server's JNDI.
 */
public interface WebProbe extends Remote {

	/**
	 * Calls the MBean's addConnector(port, "HTTP/1.1") or removeConnector(port).
	 */
	void connector(boolean add, int port) throws Exception;

	public static class Bean implements WebProbe {

		public void start() throws Exception {
			UnicastRemoteObject.exportObject(this, 0);
			new InitialContext().rebind("WebProbe", this);
		}

		public void connector(boolean add, int port) throws Exception {
			ObjectName name = new ObjectName("Service:type=WebContainer");
			if (add) {
				MBServerRetriever.getMBeanServer().invoke(name, "addConnector",
						new Object[] { port, "HTTP/1.1" }, new String[] { "int", "java.lang.String" });
			} else {
				MBServerRetriever.getMBeanServer().invoke(name, "removeConnector",
						new Object[] { port }, new String[] { "int" });
			}
		}
	}
}
