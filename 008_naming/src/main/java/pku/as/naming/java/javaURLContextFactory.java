package pku.as.naming.java;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import pku.as.naming.ServerCtxFactory;

/**
 * Factory of "java:" URL contexts, found through java.naming.factory.url.pkgs = pku.as.naming.
 * A java: name is resolved from the root of the server's naming tree.
 */
public class javaURLContextFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
			throws Exception {
		Context ctx = new ServerCtxFactory().getInitialContext(environment);
		if (obj instanceof String) {
			return ctx.lookup((String) obj);
		}
		return ctx;
	}
}
