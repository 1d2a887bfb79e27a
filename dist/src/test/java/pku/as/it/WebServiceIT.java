package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Web services as a user sees them: the Axis2 web application (014_webservices/target/axis2) in the
 * applications folder, served at /axis2 through the context descriptor of conf; deploying
 * examples.ear publishes its @WebService bean, whose WSDL and SOAP answers come over HTTP; the MBean
 * Service:type=WebService (WebServiceProbe, in the server) publishes the EJB 2.0 greeter, lists
 * both services and undeploys one. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServiceIT {

	private static PkuasServer server;

	private static WebServiceProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("webservice");
		// bean calls log in through the naming service of this URL
		File xml = new File(server.conf, "pkuas.xml");
		PkuasServer.write(xml, PkuasServer.read(xml).replace("</properties>",
				"<Property name=\"java.naming.provider.url\" value=\"" + server.providerUrl() + "\"/></properties>"));
		File apps = new File(server.home, "applications");
		File axis2 = new File(apps, "axis2");
		axis2.mkdirs();
		PkuasServer.copyTree(new File(PkuasServer.ROOT, "014_webservices/target/axis2"), axis2);
		// the shipped descriptor names the folder relative to web.home; the test's lies elsewhere
		PkuasServer.write(new File(server.conf, "web/conf/PKUASWebContainer/localhost/axis2.xml"),
				"<Context path=\"/axis2\" docBase=\"" + axis2.getPath() + "\"><Manager pathname=\"\"/></Context>");
		server.addProbe(WebServiceProbe.class, "<component className=\"pku.as.it.WebServiceProbe$Bean\">"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.WebServiceProbe$Bean\"/>");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		probe = (WebServiceProbe) server.lookup("WebServiceProbe", 30);
		File tmp = new File(server.home, "examples.ear.tmp");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), tmp.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(apps, "examples.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("### The app [examples.ear] deployed ###", 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void a_deployedApplicationPublishesItsWebServiceBean() throws Exception {
		String wsdl = waitForService("ArithmeticService");
		assertTrue(wsdl, wsdl.contains("multiply"));
		String answer = soap("ArithmeticService", "http://ws.examples.as.pku", "multiply", "<ns:a>6</ns:a><ns:b>7</ns:b>", "guest:admin", 200);
		assertTrue(answer, answer.contains(">42<"));
		// the application's beans take calls of users of its realm only
		soap("ArithmeticService", "http://ws.examples.as.pku", "multiply", "<ns:a>6</ns:a><ns:b>7</ns:b>", null, 500);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void b_mbeanPublishesListsAndUndeploysABean() throws Exception {
		Object deployed = probe.invoke("deployWebService",
				new Object[] { "GreeterService", "examples.ear", "greeter.jar", false, "examples/Greeter",
						"pku.as.examples.greeter.GreeterHome", "pku.as.examples.greeter.Greeter", 2.0D,
						new String[] { "greet" } },
				new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "boolean",
						"java.lang.String", "java.lang.String", "java.lang.String", "double", "[Ljava.lang.String;" });
		assertEquals(Boolean.TRUE, deployed);
		waitForService("GreeterService");
		String answer = soap("GreeterService", "http://greeter.examples.as.pku", "greet", "<ns:name>soap</ns:name>", "guest:admin", 200);
		assertTrue(answer, answer.contains("Hello, soap"));

		HashMap<String, ArrayList<String>> services = (HashMap<String, ArrayList<String>>) probe
				.invoke("getAvailableWebServices", new Object[0], new String[0]);
		assertEquals(Arrays.asList("multiply"), services.get("ArithmeticService"));
		assertEquals(Arrays.asList("greet"), services.get("GreeterService"));

		assertEquals(Boolean.TRUE, probe.invoke("undeployWebService", new Object[] { "GreeterService" },
				new String[] { "java.lang.String" }));
		long end = System.currentTimeMillis() + 30000;
		while (wsdl("GreeterService").contains("definitions") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		assertTrue(!wsdl("GreeterService").contains("definitions"));
		soap("GreeterService", "http://greeter.examples.as.pku", "greet", "<ns:name>soap</ns:name>", "guest:admin", 500);
	}

	/**
	 * The service's WSDL, once Axis2's hot deployment (every 10 seconds) has picked its archive up.
	 */
	private static String waitForService(String name) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String wsdl = wsdl(name);
		while (!wsdl.contains("definitions") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			wsdl = wsdl(name);
		}
		return wsdl;
	}

	/**
	 * The answer to GET ?wsdl; for an unknown service it is no WSDL.
	 */
	private static String wsdl(String name) throws IOException {
		HttpURLConnection c = open("/axis2/services/" + name + "?wsdl");
		int status = c.getResponseCode();
		return read(status < 400 ? c.getInputStream() : c.getErrorStream());
	}

	/**
	 * Posts a SOAP 1.1 request for operation (in the namespace of its interface's package) with the
	 * given parameter elements (prefix ns), as user
	 * "name:password" when given, and returns the answer, which must come with the given status.
	 */
	private static String soap(String service, String namespace, String operation, String params, String user, int expected)
			throws IOException {
		HttpURLConnection c = open("/axis2/services/" + service);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SOAPAction", "urn:" + operation);
		if (user != null) {
			c.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:" + operation + " xmlns:ns=\"" + namespace + "\">" + params + "</ns:" + operation + ">"
				+ "</soapenv:Body></soapenv:Envelope>";
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		int status = c.getResponseCode();
		String answer = read(status < 400 ? c.getInputStream() : c.getErrorStream());
		assertEquals(answer, expected, status);
		return answer;
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port(8080) + path)
				.openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(30000);
		return c;
	}

	private static String read(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
