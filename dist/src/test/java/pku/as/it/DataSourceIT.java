package pku.as.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data source jdbc_1 of the shipped conf, used by DataSourceProbe inside the server. The test
 * copy keeps its database under the test folder, polls the pool every second, and starts the
 * probe's bundle with the others.
 */
public class DataSourceIT {

	private static PkuasServer server;

	private static DataSourceProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("datasource");
		File xml = new File(server.conf, "pkuas.xml");
		PkuasServer.write(xml, PkuasServer.read(xml)
				.replace("jdbc:h2:./run/h2/", "jdbc:h2:" + server.home.getPath() + "/h2/")
				.replaceAll("(Name=\"PollTime\" Value=)\"\\d+\"", "$1\"1\""));
		File bundles = new File(server.home, "bundle");
		bundles.mkdirs();
		for (File f : new File(PkuasServer.ROOT, "dist/target/pkuas/bundle").listFiles()) {
			Files.copy(f.toPath(), new File(bundles, f.getName()).toPath());
		}
		probeBundle(new File(bundles, "probe.jar"));
		File props = new File(server.conf, "config.properties");
		PkuasServer.write(props, PkuasServer.read(props)
				.replaceAll("felix.auto.deploy.dir=.*", "felix.auto.deploy.dir=" + bundles.getPath()));
		server.start();
		server.waitFor("DataSource jdbc_1 Started!", 30);
		long end = System.currentTimeMillis() + 30000;
		while (probe == null) {
			try {
				probe = (DataSourceProbe) context().lookup("DataSourceProbe");
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private static Context context() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
		env.put(Context.PROVIDER_URL, server.providerUrl());
		return new InitialContext(env);
	}

	/**
	 * A bundle of the probe's classes whose metadata.xml creates one Bean once a data source is
	 * there.
	 */
	private static void probeBundle(File jar) throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "pku.as.it.probe");
		a.putValue("Bundle-Version", "1.0.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		out.putNextEntry(new JarEntry("metadata.xml"));
		out.write(("<ipojo><component className=\"pku.as.it.DataSourceProbe$Bean\">"
				+ "<requires interface=\"pku.as.datasvc.PoolDataSourceMBean\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.DataSourceProbe$Bean\"/></ipojo>").getBytes("UTF-8"));
		File dir = new File(DataSourceProbe.class.getResource("DataSourceProbe.class").toURI()).getParentFile();
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("DataSourceProbe")) {
				out.putNextEntry(new JarEntry("pku/as/it/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		out.close();
	}

	@Test
	public void dataSourceStartsAfterTheTransactionServiceAndIsBound() throws Exception {
		List<String> names = new ArrayList<String>();
		for (NamingEnumeration<NameClassPair> e = context().list(""); e.hasMore();) {
			names.add(e.next().getName());
		}
		assertTrue(names.toString(), names.contains("jdbc_1"));
		String out = server.output();
		int tx = out.indexOf("java:transaction/JTAUserTransaction");
		assertTrue(out, tx >= 0 && tx < out.indexOf("DataSource jdbc_1 Started!"));
	}

	@Test
	public void connectionOutsideATransactionCommitsAndReturnsToThePool() throws Exception {
		assertArrayEquals(new boolean[] { true, true }, probe.outsideTransaction());
	}

	@Test
	public void userTransactionKeepsItsConnectionAndDecidesTheRows() throws Exception {
		assertArrayEquals(new int[] { 1, 0, 1 }, probe.userTransaction());
	}

	@Test
	public void mbeanMaxCapacityLimitsTheRunningPool() throws Exception {
		assertArrayEquals(new boolean[] { true, true }, probe.maxCapacity());
	}

	@Test
	public void keeperDropsConnectionsIdlePastTheMBeansExpirationTime() throws Exception {
		assertEquals("MinCapacity", 1, probe.expiration());
	}
}
