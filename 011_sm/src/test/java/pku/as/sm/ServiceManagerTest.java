/*
 * Runs ServiceManager on XML given as a string and records what it hands to ConfigurationAdmin.
 * Both the admin and its configurations are dynamic proxies. pids collects the first argument of
 * each admin call, in order. configs collects the first argument of each configuration call, so
 * entry i of each list belongs to the same service.
 */
package pku.as.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ServiceManagerTest {

	private final List<String> pids = new ArrayList<String>();

	private final List<Dictionary> configs = new ArrayList<Dictionary>();

	private ConfigurationAdmin admin() {
		return (ConfigurationAdmin) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ConfigurationAdmin.class }, (proxy, method, args) -> {
					pids.add((String) args[0]);
					return Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class[] { Configuration.class }, (p, m, a) -> {
								// Any Configuration method stores its first argument as the
								// service's properties and returns null.
								configs.add((Dictionary) a[0]);
								return null;
							});
				});
	}

	private void start(String xml) {
		ServiceManager sm = new ServiceManager(null);
		sm.setConfigurationAdmin(admin());
		sm.setInputReader(new StringReader(xml));
		// init reads the XML from the reader; start then creates the configurations.
		sm.init();
		sm.start();
	}

	@Test
	public void nestedServicesComeFirstAndInheritTheLoaderDir() {
		start("<ServiceManager><Service Class='Parent' Name='p' LoaderDir='lib/p'>"
				+ "<Attribute Name='Port' Value='10'/>"
				+ "<Properties Name='set'><Set Name='a' Value='1'/></Properties><Properties/>"
				+ "<Service Class='Child'/></Service><Service Class='Other'/></ServiceManager>");
		// The nested Child is configured before its parent, and Other, a sibling after Parent,
		// comes last.
		assertEquals("[Child, Parent, Other]", pids.toString());
		// Child has no LoaderDir of its own and takes Parent's "lib/p".
		assertEquals("lib/p", configs.get(0).get("loaderDir"));
		Dictionary parent = configs.get(1);
		assertEquals("10", parent.get("Port"));
		assertEquals("p", parent.get("instanceName"));
		String props = (String) parent.get("ServiceProperties");
		// The named Properties element and its Set entries end up together in one
		// ServiceProperties string.
		assertTrue(props, props.contains("properties.name=set") && props.contains("a=1"));
		// A top-level service with no LoaderDir or Properties gets neither key.
		assertEquals(null, configs.get(2).get("loaderDir"));
		assertEquals(null, configs.get(2).get("ServiceProperties"));
	}

	@Test
	public void unparsableConfigurationStartsNothing() {
		start("<ServiceManager><Service");
		// Truncated XML creates no configuration, and start does not throw.
		assertFalse(pids.iterator().hasNext());
	}
}
