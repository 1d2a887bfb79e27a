package pku.as.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial context factory inside the server: a SmartCtx on the root of the local naming tree.
 */
public class ServerCtxFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable env) throws NamingException {
		return new SmartCtx(env, NamingService.getNamingServer(), null);
	}
}
