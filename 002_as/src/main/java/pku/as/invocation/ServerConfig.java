package pku.as.invocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-wide remoting and deployment settings.
 */
public class ServerConfig {

	/**
	 * Class name of the InvokerDaemon that services and applications export their servants with.
	 */
	public static String getDefaultInvokerDaemon() {
		return "pku.as.remoting.jrmp.JRMPServerInvoker";
	}

	/**
	 * Class names of the InjectionDeployers, run in this order for each module.
	 */
	public static List getDeployerList() {
		List<String> list = new ArrayList<String>();
		list.add("pku.as.webservices.deployer.PKUASWSDeployer");
		return list;
	}
}
