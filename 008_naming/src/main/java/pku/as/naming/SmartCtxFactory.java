package pku.as.naming;

import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial context factory of client JVMs: looks the root NamingServer up in the RMI registry on
 * the naming port that java.naming.provider.url names. The host and port are taken from the tail
 * of the URL, as in "rmi://host:2001" or "IDL:omg.org/CORBA/SmartSPI:1.1/host:2001".
 */
public class SmartCtxFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) throws NamingException {
		String url = env == null ? null : (String) env.get(Context.PROVIDER_URL);
		if (url == null) {
			url = SmartCtx.DEFAULT_URL;
		}
		String hostPort = url.substring(url.lastIndexOf('/') + 1);
		int colon = hostPort.lastIndexOf(':');
		try {
			Naming naming = (Naming) LocateRegistry.getRegistry(hostPort.substring(0, colon),
					Integer.parseInt(hostPort.substring(colon + 1))).lookup(NamingServerExporter.NAME);
			return new SmartCtx(env, naming, null);
		} catch (Exception e) {
			NamingException ne = new NamingException("Cannot reach the naming service at " + url);
			ne.setRootCause(e);
			throw ne;
		}
	}
}
