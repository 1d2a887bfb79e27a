package pku.as.it;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

import javax.management.ObjectName;
import javax.naming.InitialContext;

import pku.as.common.MBServerRetriever;

/**
 * Code that WebServiceIT runs inside the server: the MBean Service:type=WebService. Bean, deployed
 * in a bundle of its own, binds itself as "WebServiceProbe" in the server's JNDI.
 */
public interface WebServiceProbe extends Remote {

	/**
	 * Invokes an operation of the MBean.
	 */
	Object invoke(String operation, Object[] params, String[] signature) throws Exception;

	public static class Bean implements WebServiceProbe {

		public void start() throws Exception {
			UnicastRemoteObject.exportObject(this, 0);
			new InitialContext().rebind("WebServiceProbe", this);
		}

		public Object invoke(String operation, Object[] params, String[] signature) throws Exception {
			return MBServerRetriever.getMBeanServer().invoke(new ObjectName("Service:type=WebService"),
					operation, params, signature);
		}
	}
}
