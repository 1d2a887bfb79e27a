/*
 * Starts one server for the class's tests and checks, against its running process, that the HTTP
 * codebase serves a file placed under its home's codebase folder, that log lines are split between
 * codebase.log, pkuas.log and the console, and that a remote naming context binds, lists and
 * unbinds. A second server, started while its codebase port is held, checks that the CodeBase
 * service can be started again over JMX and that stopping it frees the port. Stopping the shared
 * server last also checks its halt message.
 */
package pku.as.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.NamingEnumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kernel and the naming service of the started server: CodeBase, log routing, remote JNDI
 * and the shutdown by SIGTERM.
 */
public class KernelIT {

	static PkuasServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("kernel");
		// Written before start() under the server's home so the codebase test can fetch it as
		// /pkg/Hello.class; only its bytes are compared, so plain text is enough.
		PkuasServer.write(new File(server.home, "codebase/pkg/Hello.class"), "class bytes");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Checked after stop(), which has waited for the process to end, so server.out holds the
		// whole console output.
		assertTrue(server.output().contains("PKUAS V2008 halted."));
	}

	@Test
	public void codebaseServesFiles() throws Exception {
		InputStream in = new URL("http://localhost:" + server.port(8077) + "/pkg/Hello.class").openStream();
		assertEquals("class bytes", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}

	@Test
	public void codebaseStartsAgainAfterAFailedStartAndItsStopFreesThePort() throws Exception {
		PkuasServer busy = new PkuasServer("kernel-busy");
		PkuasServer.write(new File(busy.home, "codebase/pkg/Hello.class"), "class bytes");
		int port = busy.port(8077);
		// Holding the port on localhost makes the CodeBase service's start fail while the server
		// starts. The finally closes the socket whether start() succeeds or throws, so the later
		// start can bind the port.
		ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		try {
			busy.start();
		} finally {
			taken.close();
		}
		try {
			MBeanServerConnection mbs = busy.mbeans();
			ObjectName codebase = new ObjectName("Service:type=CodeBase Service");
			// The test expects State 4 after the failed start and 3 once the start operation below
			// has succeeded.
			assertEquals(4, mbs.getAttribute(codebase, "State"));
			mbs.invoke(codebase, "start", new Object[0], new String[0]);
			assertEquals(3, mbs.getAttribute(codebase, "State"));
			InputStream in = new URL("http://localhost:" + port + "/pkg/Hello.class").openStream();
			assertEquals("class bytes", new String(in.readAllBytes(), "UTF-8"));
			in.close();
			mbs.invoke(codebase, "stop", new Object[0], new String[0]);
			// Binding the port again succeeds only if the stop operation released it; otherwise
			// this constructor throws.
			new ServerSocket(port, 50, InetAddress.getByName("localhost")).close();
		} finally {
			busy.stop();
		}
	}

	@Test
	public void logRoutingFollowsTheLoggerProperties() throws Exception {
		String codebaseLog = PkuasServer.read(new File(server.home, "logs/codebase.log"));
		String serverLog = PkuasServer.read(new File(server.home, "logs/pkuas.log"));
		assertTrue(codebaseLog.contains("Codebase : http://localhost:" + server.port(8077)));
		// CodeBaseService lines must go only to codebase.log, neither to the server log nor to the
		// console.
		assertFalse(serverLog.contains("[CodeBaseService]") || server.output().contains("[CodeBaseService]"));
		assertTrue(server.output().contains("[Main] PKUAS V2008 started!"));
		assertFalse(serverLog.contains("[Main]"));
		assertTrue(serverLog.contains("[NamingServerExporter]"));
	}

	@Test
	public void clientBindsLooksUpListsAndUnbinds() throws Exception {
		Context ctx = server.context();
		ctx.bind("demo/greeting", "hello");
		Context sub = ctx.createSubcontext("demo/sub");
		sub.bind("answer", 42);
		assertEquals("hello", ctx.lookup("demo/greeting"));
		// The java: prefix reaches the binding made through the subcontext.
		assertEquals(42, ctx.lookup("java:demo/sub/answer"));
		List<String> names = new ArrayList<String>();
		for (NamingEnumeration<NameClassPair> e = ctx.list("demo"); e.hasMore();) {
			names.add(e.next().getName());
		}
		// The listing's order is not fixed, so the names are sorted before they are compared as
		// one string.
		names.sort(null);
		assertEquals("[greeting, sub]", names.toString());
		ctx.unbind("demo/sub/answer");
		try {
			// The subcontext made earlier must no longer find the name unbound through the parent
			// context; a found value fails the test with "still bound".
			sub.lookup("answer");
			throw new AssertionError("still bound");
		} catch (NameNotFoundException e) {
			// unbound
		}
	}
}
