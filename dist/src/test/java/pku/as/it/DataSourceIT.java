/*
 * Starts one server for all tests, with the conf's PollTime forced to 1 and a probe component
 * added. The tests then drive the data source through the probe's methods and its MBean. All tests
 * share the server and the pool, so an attribute changed through the MBean stays in effect for
 * later tests. The MaxCapacity test sets that attribute to 10 at its end.
 */
package pku.as.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data source jdbc_1 of the shipped conf, used by DataSourceProbe inside the server and managed
 * through its MBean over JMX. The test copy keeps its database under the test folder, polls the
 * pool every second, and starts the probe's bundle with the others.
 */
public class DataSourceIT {

	private static PkuasServer server;

	private static final String POOL = "Service:type=SinglePoolManager,name=jdbc_1";

	private static DataSourceProbe probe;

	@BeforeClass
	public static void start() throws Exception {
		server = new PkuasServer("datasource");
		File xml = new File(server.conf, "pkuas.xml");
		// The regex keeps the attribute name through group 1 and replaces any numeric value with
		// 1, so Name="PollTime" Value="60" becomes Value="1".
		PkuasServer.write(xml, PkuasServer.read(xml)
				.replaceAll("(Name=\"PollTime\" Value=)\"\\d+\"", "$1\"1\""));
		// Declares the probe bean as a component that requires PoolDataSourceMBean and has start
		// as its validate callback.
		server.addProbe(DataSourceProbe.class, "<component className=\"pku.as.it.DataSourceProbe$Bean\">"
				+ "<requires interface=\"pku.as.datasvc.PoolDataSourceMBean\"/>"
				+ "<callback transition=\"validate\" method=\"start\"/></component>"
				+ "<instance component=\"pku.as.it.DataSourceProbe$Bean\"/>");
		server.start();
		// The probe is looked up only after the data source's start message appears, each step
		// waiting with a limit of 30.
		server.waitFor("DataSource jdbc_1 Started!", 30);
		probe = (DataSourceProbe) server.lookup("DataSourceProbe", 30);
	}

	@AfterClass
	public static void stop() throws Exception {
		// server is null when the constructor in start threw, so there is nothing to stop.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void dataSourceStartsAfterTheTransactionServiceAndIsBound() throws Exception {
		List<String> names = server.names("");
		assertTrue(names.toString(), names.contains("jdbc_1"));
		String out = server.output();
		// The transaction's JNDI name must appear in the output before the data source's start
		// message, which shows the start order.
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
		// Sets MaxCapacity to the probe's current physical count n, checks that the MBean reports
		// n, and then asks the probe how the pool behaves at that limit.
		int n = probe.physical();
		setAttribute("MaxCapacity", n);
		assertEquals(n, server.mbeans().getAttribute(new ObjectName(POOL), "MaxCapacity"));
		assertArrayEquals(new boolean[] { true, true }, probe.maxCapacity(n));
		setAttribute("MaxCapacity", 10);
	}

	@Test
	public void keeperDropsConnectionsIdlePastTheMBeansExpirationTime() throws Exception {
		setAttribute("ExpirationTime", 1);
		// Once the expiration time is 1, the probe's count is expected to drop to 1, and the
		// assertion message names MinCapacity.
		assertEquals("MinCapacity", 1, probe.expiration());
	}

	private static void setAttribute(String name, int value) throws Exception {
		server.mbeans().setAttribute(new ObjectName(POOL), new Attribute(name, value));
	}
}
