package pku.as.examples.client;

import javax.naming.Context;

import pku.as.examples.calc.Calculator;
import pku.as.examples.greeter.GreeterHome;

/**
 * Calls the example beans from a client JVM, logged in to the application's realm as guest (no
 * role) and then as admin (role manager). Arguments: naming host and port (default localhost
 * 2001). Class path: the server's lib/ jars and this jar.
 */
public class CalculatorClient {

	public static void main(String[] args) throws Exception {
		Context ctx = Examples.connect(args);
		// The application has a security realm: its beans take calls from logged-in users only.
		Object token = Examples.login("guest");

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
		Examples.logout("guest", token);
		token = Examples.login("admin");
		System.out.println("audit as admin = " + calc.audit());

		int before = calc.count();
		try {
			calc.recordAndFail("x");
		} catch (Exception e) {
			System.out.println("recordAndFail failed: " + e.getMessage());
		}
		System.out.println("rows before " + before + ", after " + calc.count());
		Examples.logout("admin", token);
	}
}
