package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web container of the started server: Tomcat serves the web applications of its host's
 * appBase (web.home/webapps) on the connector of pkuas.xml, and the MBean adds and removes
 * connectors.
 */
public class WebIT {

	private static PkuasServer server;

	private static WebProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("web");
		File app = new File(server.conf, "web/webapps/hello");
		PkuasServer.write(new File(app, "index.html"), "<html><body>static hello</body></html>");
		PkuasServer.write(new File(app, "hello.jsp"), "<html><body><%= \"jsp\" + \" hello\" %> <%= 6 * 7 %></body></html>");
		server.addProbe(WebProbe.class, "<component className=\"pku.as.it.WebProbe$Bean\">"
				+ "<requires interface=\"pku.as.container.web.WCController\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.WebProbe$Bean\"/>");
		server.start();
		probe = (WebProbe) server.lookup("WebProbe", 30);
		server.waitFor("Added VirtualHost: localhost", 30);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void servesStaticPagesAndJspsOfTheAppBase() throws Exception {
		int port = server.port(8080);
		assertTrue(get(port, "/hello/").contains("static hello"));
		assertTrue(get(port, "/hello/hello.jsp").contains("jsp hello 42"));
		assertEquals(404, status(port, "/hello/missing.html"));
	}

	@Test
	public void mbeanAddsAndRemovesAConnector() throws Exception {
		int port = PkuasServer.freePort();
		probe.connector(true, port);
		assertTrue(get(port, "/hello/index.html").contains("static hello"));
		probe.connector(false, port);
		try {
			status(port, "/hello/index.html");
			fail("connector still open");
		} catch (IOException expected) {
		}
	}

	static int status(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	static String get(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setReadTimeout(20000);
		assertEquals(path, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
