package pku.as.invocation.handle;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pku.as.container.invocation.InitialContextHandle;

/**
 * Creates naming contexts with the JNDI settings (factory, provider URL, URL packages) that the
 * system properties held when the handle was made.
 */
public class PropertiesICHandle implements InitialContextHandle {

	private static final long serialVersionUID = -3184390416934462721L;

	private static final String[] KEYS = { Context.INITIAL_CONTEXT_FACTORY,
			Context.PROVIDER_URL, Context.URL_PKG_PREFIXES };

	private Hashtable<String, String> env = new Hashtable<String, String>();

	public PropertiesICHandle() {
		for (int i = 0; i < KEYS.length; i++) {
			String value = System.getProperty(KEYS[i]);
			if (value != null)
				env.put(KEYS[i], value);
		}
	}

	public InitialContext createInitialContext() throws NamingException {
		return new InitialContext(env);
	}
}
