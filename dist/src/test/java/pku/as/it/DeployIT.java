package pku.as.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pku.as.it.PkuasServer.assertContains;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Application deployment as a user does it: examples.ear (examples/target) dropped into the
 * applications folder is deployed and its beans are called from a client JVM (the examples'
 * CalculatorClient); the ApplicationManager MBean's operations, through JMX; the archive removed
 * undeploys the application; an archive that fails to start is refused and leaves no container; a jar that a module's
 * manifest Class-Path names serves the other modules.
 * The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeployIT {

	private static PkuasServer server;

	private static final String AM = "Service:type=ApplicationManager";

	private static File apps;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("deploy");
		server.start();
		server.waitFor("Application Manager is started!", 60);
		apps = server.applications();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null)
			server.stop();
	}

	@Test
	public void a_droppedArchiveIsDeployedAndItsBeansCalledFromAClient() throws Exception {
		server.deployExamples();
		List<String> names = names();
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Calculator@Remote", "Greeter")));

		assertContains(server.runExample("CalculatorClient"), "add(2, 3) = 5", "greet = Hello, calculator",
				"Greeter.greet = Hello, client", "audit as guest refused", "audit as admin = audited",
				"recordAndFail failed", "rows before 0, after 0");
	}

	@Test
	public void b_managerOperations() throws Exception {
		String app = "examples.ear";
		server.invoke(AM, "stopAutoDeploy");
		server.invoke(AM, "stopApp", app);
		assertFalse(names().contains("Calculator@Remote"));
		server.invoke(AM, "startApp", app);
		assertContains(server.runExample("CalculatorClient"), "add(2, 3) = 5", "greet = Hello, calculator");
		server.invoke(AM, "redeployApp", app);
		assertTrue(names().contains("Calculator@Remote"));
		// redeployApp ends by resuming the scanner: pause it again before the archive moves
		server.invoke(AM, "stopAutoDeploy");
		server.invoke(AM, "undeployApp", app);
		assertFalse(names().contains("Calculator@Remote"));
		Files.copy(new File(apps, "back/" + app).toPath(), new File(apps, app).toPath());
		server.invoke(AM, "deployApp", app);
		assertTrue(names().contains("Calculator@Remote"));
		server.invoke(AM, "startAutoDeploy");
	}

	@Test
	public void c_removedArchiveIsUndeployed() throws Exception {
		new File(apps, "examples.ear").delete();
		long end = System.currentTimeMillis() + 30000;
		while (names().contains("Calculator@Remote")) {
			if (System.currentTimeMillis() > end)
				fail("still bound");
			Thread.sleep(200);
		}
		server.waitFor("Undelpoy examples.ear", 5);
	}

	@Test
	public void d_anArchiveThatFailsToStartIsRefusedAndLeavesNoContainer() throws Exception {
		server.invoke(AM, "stopAutoDeploy");
		File jar = new File(apps, "noqueue.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				InputStream in = NoQueueBean.class.getResourceAsStream("NoQueueBean.class")) {
			out.putNextEntry(new JarEntry("pku/as/it/NoQueueBean.class"));
			out.write(in.readAllBytes());
		}
		try {
			server.invoke(AM, "deployApp", jar.getName());
			fail("deployed although its bean cannot listen");
		} catch (RuntimeMBeanException expected) {
		}
		assertTrue(server.mbeans().queryNames(new ObjectName("EJBContainer:application=noqueue.jar,*"), null)
				.isEmpty());
		jar.delete();
		server.invoke(AM, "startAutoDeploy");
	}

	/**
	 * A jar that an EJB module's manifest Class-Path names serves the application's other modules:
	 * libs.jar names lib.jar, which holds the greeter's classes, greeter.jar holds the examples'
	 * greeter descriptors only, calc.jar's bean refers to the greeter's home (the examples' realm,
	 * so that CalculatorClient can log in).
	 */
	@Test
	public void e_manifestClassPathJarServesTheApplication() throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib.jar");
		File tmp = new File(apps.getParentFile(), "lib.ear.tmp");
		try (ZipOutputStream ear = new ZipOutputStream(new FileOutputStream(tmp))) {
			put(ear, "META-INF/application.xml", ("<application><module><ejb>libs.jar</ejb></module>"
					+ "<module><ejb>greeter.jar</ejb></module><module><ejb>calc.jar</ejb></module></application>")
					.getBytes());
			put(ear, "META-INF/security.xml",
					Files.readAllBytes(new File(PkuasServer.ROOT, "examples/src/ear/META-INF/security.xml").toPath()));
			put(ear, "libs.jar", jar(mf, null, null));
			put(ear, "lib.jar", jar(new Manifest(), "examples/target/classes/pku/as/examples/greeter",
					"pku/as/examples/greeter/"));
			put(ear, "greeter.jar", jar(new Manifest(), "examples/src/greeter/META-INF", "META-INF/"));
			put(ear, "calc.jar",
					Files.readAllBytes(new File(PkuasServer.ROOT, "examples/target/ear/calc.jar").toPath()));
		}
		Files.move(tmp.toPath(), new File(apps, "lib.ear").toPath(), StandardCopyOption.ATOMIC_MOVE);
		server.waitFor("### The app [lib.ear] deployed ###", 60);
		assertContains(server.runExample("CalculatorClient"), "add(2, 3) = 5", "greet = Hello, calculator");
	}

	/**
	 * A jar with the manifest and the files of the folder dir (none when null) under prefix.
	 */
	private static byte[] jar(Manifest mf, String dir, String prefix) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
			for (File f : dir == null ? new File[0] : new File(PkuasServer.ROOT, dir).listFiles()) {
				put(jar, prefix + f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/**
	 * The names bound under examples/ (the test JVM has no classes of the beans to look them up).
	 */
	private static List<String> names() throws Exception {
		try {
			return server.names("examples");
		} catch (NamingException e) {
			return Collections.emptyList(); // no examples/ context
		}
	}
}
