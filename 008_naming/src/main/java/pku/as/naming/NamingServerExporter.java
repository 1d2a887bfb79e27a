package pku.as.naming;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports the root NamingServer over RMI: an RMI registry on the naming port holds its stub under
 * NAME, and the server itself listens on the data port (0: any free port).
 */
public class NamingServerExporter {

	private static final Log logger = LogFactory.getLog(NamingServerExporter.class);

	public static final String NAME = "NamingServer";

	private static Registry registry;

	private static Naming exported;

	public static synchronized void exportNamingService(Naming naming, int namingPort, int dataPort)
			throws Exception {
		registry = LocateRegistry.createRegistry(namingPort);
		registry.rebind(NAME, UnicastRemoteObject.exportObject(naming, dataPort));
		exported = naming;
		logger.info("Naming service exported on port " + namingPort);
	}

	public static synchronized void unexportNamingService() throws Exception {
		if (exported != null) {
			UnicastRemoteObject.unexportObject(exported, true);
			UnicastRemoteObject.unexportObject(registry, true);
			exported = null;
			registry = null;
		}
	}
}
