package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web module of examples.ear, deployed by dropping the archive into the applications folder,
 * served over HTTP on the connector of pkuas.xml: a static page, a JSP, a servlet that calls the
 * EJB 3.0 calculator through its ejb-ref, and /admin/ for the role manager of the realm examples.
 * The MBean Service:type=WebContainer adds and removes a connector, through JMX. The tests run in
 * name order; the last one undeploys the application.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebIT {

	private static PkuasServer server;

	private static File ear;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("web");
		// the web realm logs users in through the naming service of this URL
		server.addProperty("java.naming.provider.url", server.providerUrl());
		server.start();
		server.waitFor("Application Manager is started!", 60);
		ear = server.deployExamples();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void a_staticPageJspAndServletCallingTheBean() throws Exception {
		int port = server.port(8080);
		assertTrue(get(port, "/examples/", null).contains("PKUAS examples"));
		assertTrue(get(port, "/examples/hello.jsp", null).contains("6 * 7 = 42"));
		assertTrue(get(port, "/examples/calc", null).contains("2 + 3 = 5"));
		assertEquals(404, status(port, "/examples/missing.html", null));
	}

	@Test
	public void b_guardedUrlAsksForTheRoleOfTheRealm() throws Exception {
		int port = server.port(8080);
		assertEquals(401, status(port, "/examples/admin/", null));
		assertEquals(401, status(port, "/examples/admin/", "admin:wrong"));
		assertEquals(403, status(port, "/examples/admin/", "guest:admin"));
		assertTrue(get(port, "/examples/admin/", "admin:admin").contains("Managers' page"));
	}

	@Test
	public void c_mbeanAddsAndRemovesAConnector() throws Exception {
		int port = PkuasServer.freePort();
		ObjectName wc = new ObjectName("Service:type=WebContainer");
		server.mbeans().invoke(wc, "addConnector", new Object[] { port, "HTTP/1.1" }, new String[] { "int", "java.lang.String" });
		assertTrue(get(port, "/examples/hello.jsp", null).contains("6 * 7 = 42"));
		server.mbeans().invoke(wc, "removeConnector", new Object[] { port }, new String[] { "int" });
		try {
			status(port, "/examples/", null);
			fail("connector still open");
		} catch (IOException expected) {
		}
	}

	@Test
	public void d_undeployedApplicationIsGone() throws Exception {
		ear.delete();
		server.waitFor("Stopped examples.ear", 30);
		int port = server.port(8080);
		assertEquals(404, status(port, "/examples/", null));
		assertEquals(404, status(port, "/examples/calc", null));
	}

	private static int status(int port, String path, String user) throws IOException {
		HttpURLConnection c = PkuasServer.http(port, path, user);
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	private static String get(int port, String path, String user) throws IOException {
		HttpURLConnection c = PkuasServer.http(port, path, user);
		assertEquals(path, 200, c.getResponseCode());
		return PkuasServer.body(c);
	}
}
