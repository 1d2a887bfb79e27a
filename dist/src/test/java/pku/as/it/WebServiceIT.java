package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Web services as a user sees them: the Axis2 web application (014_webservices/target/axis2) in the
 * applications folder, served at /axis2 through the context descriptor of conf; deploying
 * examples.ear publishes its @WebService bean, whose WSDL and SOAP answers come over HTTP; the MBean
 * Service:type=WebService, through JMX, publishes the EJB 2.0 greeter, lists both services and
 * undeploys one. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServiceIT {

	private static PkuasServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("webservice");
		// bean calls log in through the naming service of this URL
		server.addProperty("java.naming.provider.url", server.providerUrl());
		File axis2 = new File(server.applications(), "axis2");
		axis2.mkdirs();
		PkuasServer.copyTree(new File(PkuasServer.ROOT, "014_webservices/target/axis2"), axis2);
		// the shipped descriptor names the folder relative to web.home; the test's lies elsewhere
		PkuasServer.write(new File(server.conf, "web/conf/PKUASWebContainer/localhost/axis2.xml"),
				"<Context path=\"/axis2\" docBase=\"" + axis2.getPath() + "\"><Manager pathname=\"\"/></Context>");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		server.deployExamples();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void a_deployedApplicationPublishesItsWebServiceBean() throws Exception {
		String wsdl = waitForService("ArithmeticService", true);
		assertTrue(wsdl, wsdl.contains("multiply"));
		String answer = soap("ArithmeticService", "http://ws.examples.as.pku", "multiply", "<ns:a>6</ns:a><ns:b>7</ns:b>", "guest:admin", 200);
		assertTrue(answer, answer.contains(">42<"));
		// the application's beans take calls of users of its realm only
		soap("ArithmeticService", "http://ws.examples.as.pku", "multiply", "<ns:a>6</ns:a><ns:b>7</ns:b>", null, 500);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void b_mbeanPublishesListsAndUndeploysABean() throws Exception {
		ObjectName ws = new ObjectName("Service:type=WebService");
		Object deployed = server.mbeans().invoke(ws, "deployWebService",
				new Object[] { "GreeterService", "examples.ear", "greeter.jar", false, "examples/Greeter",
						"pku.as.examples.greeter.GreeterHome", "pku.as.examples.greeter.Greeter", 2.0D,
						new String[] { "greet" } },
				new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "boolean",
						"java.lang.String", "java.lang.String", "java.lang.String", "double", "[Ljava.lang.String;" });
		assertEquals(Boolean.TRUE, deployed);
		waitForService("GreeterService", true);
		String answer = soap("GreeterService", "http://greeter.examples.as.pku", "greet", "<ns:name>soap</ns:name>", "guest:admin", 200);
		assertTrue(answer, answer.contains("Hello, soap"));

		HashMap<String, ArrayList<String>> services = (HashMap<String, ArrayList<String>>) server.mbeans()
				.invoke(ws, "getAvailableWebServices", new Object[0], new String[0]);
		assertEquals(Arrays.asList("multiply"), services.get("ArithmeticService"));
		assertEquals(Arrays.asList("greet"), services.get("GreeterService"));

		assertEquals(Boolean.TRUE, server.mbeans().invoke(ws, "undeployWebService", new Object[] { "GreeterService" },
				new String[] { "java.lang.String" }));
		assertTrue(!waitForService("GreeterService", false).contains("definitions"));
		soap("GreeterService", "http://greeter.examples.as.pku", "greet", "<ns:name>soap</ns:name>", "guest:admin", 500);
	}

	/**
	 * The answer to GET ?wsdl once Axis2's hot deployment (every 10 seconds) has published the
	 * service, or removed it (published false): a WSDL, or for an unknown service none.
	 */
	private static String waitForService(String name, boolean published) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String wsdl = wsdl(name);
		while (wsdl.contains("definitions") != published && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			wsdl = wsdl(name);
		}
		return wsdl;
	}

	private static String wsdl(String name) throws IOException {
		return PkuasServer.body(PkuasServer.http(server.port(8080), "/axis2/services/" + name + "?wsdl", null));
	}

	/**
	 * Posts a SOAP 1.1 request for operation (in the namespace of its interface's package) with the
	 * given parameter elements (prefix ns), as user
	 * "name:password" when given, and returns the answer, which must come with the given status.
	 */
	private static String soap(String service, String namespace, String operation, String params, String user, int expected)
			throws IOException {
		HttpURLConnection c = PkuasServer.http(server.port(8080), "/axis2/services/" + service, user);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SOAPAction", "urn:" + operation);
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:" + operation + " xmlns:ns=\"" + namespace + "\">" + params + "</ns:" + operation + ">"
				+ "</soapenv:Body></soapenv:Envelope>";
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		String answer = PkuasServer.body(c);
		assertEquals(answer, expected, c.getResponseCode());
		return answer;
	}
}
