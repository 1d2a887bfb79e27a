package pku.as.examples.client;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pku.as.security.login.LoginClient;

/**
 * What the example clients share: the server's naming context, from their first arguments (naming
 * host and port, default localhost 2001), and logins to the application's security realm
 * "examples" (LoginClient), whose users have the password "admin".
 */
final class Examples {

	private static final String REALM = "examples";

	private Examples() {
	}

	/**
	 * The naming context of the server. Its factory and URL are also system properties, so that
	 * the client's UserTransaction finds the server too; LoginClient logs in on the same server.
	 */
	static Context connect(String[] args) throws NamingException {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2001;
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		System.setProperty(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
		Context ctx = new InitialContext();
		LoginClient.init(host, port);
		return ctx;
	}

	/**
	 * Logs the user in to the realm; the returned token logs it out.
	 */
	static Object login(String user) throws Exception {
		return LoginClient.login(REALM, user, "admin".toCharArray());
	}

	static void logout(String user, Object token) throws Exception {
		LoginClient.logout(REALM, user, token);
	}
}
