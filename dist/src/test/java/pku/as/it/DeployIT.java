package pku.as.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pku.as.it.PkuasServer.assertContains;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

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
 * undeploys the application; an archive that fails to start is refused and leaves no container.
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
