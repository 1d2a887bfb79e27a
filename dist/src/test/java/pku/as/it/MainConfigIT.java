package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The kernel refuses a pkuas.xml without a Kernel element or without its Services section: the
 * server ends with status 1 before anything starts. A declaration without encoding is accepted.
 */
public class MainConfigIT {

	private void expectExit(String name, String from, String to, String message) throws Exception {
		PkuasServer server = new PkuasServer(name);
		File xml = new File(server.conf, "pkuas.xml");
		PkuasServer.write(xml, PkuasServer.read(xml).replaceAll(from, to));
		try {
			server.start();
		} catch (IllegalStateException e) {
			// the server ended before it started
		}
		assertEquals(1, server.stop());
		assertTrue(server.output(), server.output().contains(message));
	}

	@Test
	public void missingKernel() throws Exception {
		expectExit("nokernel", "Kernel>", "Core>", "No \"Kernel\" element");
	}

	@Test
	public void missingServices() throws Exception {
		expectExit("noservices", "(?s)<Services>.*</Services>", "", "Kernel services section not present");
	}

	/**
	 * The XML declaration need not name an encoding.
	 */
	@Test
	public void declarationWithoutEncoding() throws Exception {
		PkuasServer server = new PkuasServer("noencoding");
		File xml = new File(server.conf, "pkuas.xml");
		PkuasServer.write(xml, PkuasServer.read(xml).replace(" encoding=\"UTF-8\"", ""));
		try {
			server.start();
		} finally {
			server.stop();
		}
	}
}
