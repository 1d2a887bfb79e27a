package pku.as.examples.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import pku.as.examples.calc.Calculator;
import pku.as.examples.greeter.GreeterHome;
import pku.as.security.login.LoginClient;

/**
 * Calls the example beans from a client JVM, logged in to the application's realm as guest (no
 * role) and then as admin (role manager). Arguments: naming host and port (default localhost
 * 2001). Class path: the server's lib/ jars and this jar.
 */
public class CalculatorClient {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2001;
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		env.put(Context.PROVIDER_URL, "rmi://" + host + ":" + port);
		Context ctx = new InitialContext(env);

		// The application has a security realm: its beans take calls from logged-in users only.
		LoginClient.init(host, port);
		Object token = LoginClient.login("examples", "guest", "admin".toCharArray());

		Calculator calc = (Calculator) ctx.lookup("examples/Calculator@Remote");
		System.out.println("add(2, 3) = " + calc.add(2, 3));
		System.out.println("greet = " + calc.greet("calculator"));

		GreeterHome home = (GreeterHome) ctx.lookup("examples/Greeter");
		System.out.println("Greeter.greet = " + home.create().greet("client"));

		try {
			System.out.println("audit as guest = " + calc.audit());
		} catch (Exception e) {
			System.out.println("audit as guest refused: " + e.getClass().getName());
		}
		LoginClient.logout("examples", "guest", token);
		token = LoginClient.login("examples", "admin", "admin".toCharArray());
		System.out.println("audit as admin = " + calc.audit());

		int before = calc.count();
		try {
			calc.recordAndFail("x");
		} catch (Exception e) {
			System.out.println("recordAndFail failed: " + e.getMessage());
		}
		System.out.println("rows before " + before + ", after " + calc.count());
		LoginClient.logout("examples", "admin", token);
	}
}
