package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
 * The MBean Service:type=WebContainer adds and removes a connector, through JMX. A restarted server
 * serves the web module of the archive in place, and a changed archive dropped over it serves what
 * the new war holds. The tests run in name order; the last one undeploys the application.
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
	public void d_restartedServerServesTheArchiveInPlace() throws Exception {
		server.stop();
		server.start();
		server.waitFor("Application Manager is started!", 60);
		a_staticPageJspAndServletCallingTheBean();
	}

	@Test
	public void e_changedArchiveServesItsNewWar() throws Exception {
		File changed = new File(server.home, "changed.ear");
		Files.copy(new File(PkuasServer.ROOT, "examples/target/examples.ear").toPath(), changed.toPath());
		File war = new File(server.home, "web.war");
		try (FileSystem e = FileSystems.newFileSystem(changed.toPath())) {
			Files.copy(e.getPath("web.war"), war.toPath());
			try (FileSystem w = FileSystems.newFileSystem(war.toPath())) {
				Files.write(w.getPath("index.html"), "changed page".getBytes());
				Files.delete(w.getPath("hello.jsp"));
			}
			Files.copy(war.toPath(), e.getPath("web.war"), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(changed.toPath(), ear.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		await("/examples/", "changed page");
		assertEquals(404, status(server.port(8080), "/examples/hello.jsp", null));
	}

	@Test
	public void f_undeployedApplicationIsGone() throws Exception {
		ear.delete();
		await("/examples/", "HTTP Status 404");
		assertEquals(404, status(server.port(8080), "/examples/calc", null));
	}

	/**
	 * Polls path until its answer holds text (the scanner of the applications folder redeploys or
	 * undeploys an archive within seconds); fails after 30 s.
	 */
	private static void await(String path, String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!PkuasServer.body(PkuasServer.http(server.port(8080), path, null)).contains(text)) {
			assertTrue("no \"" + text + "\" at " + path, System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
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
