package pku.as.web.tomcat5;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.NameParser;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.ipojo.InstanceManager;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

import pku.as.container.web.AppContextInfo;
import pku.as.naming.NameParserImpl;
import pku.as.naming.NamingServer;
import pku.as.naming.SmartCtx;
import pku.as.services.naming.ENCManager;

/**
 * The naming context that a host gives the web modules it deploys.
 */
public class HostWrapperTest {

	/**
	 * An ejb-ref with an ejb-link becomes, in the host's env context, a link to the JNDI name that the
	 * application's map gives the linked bean: the remote map for an ejb-ref, the local one for an
	 * ejb-local-ref.
	 */
	@Test
	public void ejbRefsLinkToTheJndiNamesOfTheLinkedBeans() throws Exception {
		HostWrapper host = new HostWrapper(manager());
		NamingServer names = new NamingServer();
		Context enc = new SmartCtx(null, names, null);
		// as the naming service does when it starts
		ENCManager.init(() -> new SmartCtx(null, new NamingServer(), null), NameParserImpl.getInstance());
		host.setNamingServiceInterface(() -> enc);
		HashMap<String, String> remote = new HashMap<String, String>();
		remote.put("Hello", "examples/Hello/remote");
		HashMap<String, String> local = new HashMap<String, String>();
		local.put("Hello", "examples/Hello/local");
		AppContextInfo info = new AppContextInfo("/web", null, "web.war", "/apps/examples", null, remote, local,
				new HashMap<String, Object>());

		Method rebind = HostWrapper.class.getDeclaredMethod("rebindEjb", AppContextInfo.class, String.class,
				String.class, boolean.class);
		rebind.setAccessible(true);
		rebind.invoke(host, info, "ejb/Hello", "Hello", true);
		rebind.invoke(host, info, "ejb/HelloLocal", "Hello", false);

		// the links as bound, not resolved
		NameParser parser = NameParserImpl.getInstance();
		assertEquals("examples/Hello/remote", ((LinkRef) names.lookup(parser.parse("env/ejb/Hello"))).getLinkName());
		assertEquals("examples/Hello/local", ((LinkRef) names.lookup(parser.parse("env/ejb/HelloLocal"))).getLinkName());
		assertEquals("java:transaction/UserTransaction", ((LinkRef) names.lookup(parser.parse("UserTransaction"))).getLinkName());
	}

	/**
	 * An instance manager of the component runtime's stand-in for a component without metadata.
	 */
	private static InstanceManager manager() throws Exception {
		BundleContext bc = (BundleContext) proxy(BundleContext.class, (p, m, args) -> proxy(Bundle.class,
				(b, lm, largs) -> Class.forName((String) largs[0])));
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<component className=\"pku.as.web.tomcat5.HostWrapper\"/>".getBytes())).getDocumentElement();
		Class<?> factoryClass = Class.forName("org.apache.felix.ipojo.ComponentFactory");
		Constructor<?> fc = factoryClass.getDeclaredConstructor(BundleContext.class, Element.class);
		fc.setAccessible(true);
		Constructor<InstanceManager> ic = InstanceManager.class.getDeclaredConstructor(factoryClass, String.class,
				Dictionary.class);
		ic.setAccessible(true);
		return ic.newInstance(fc.newInstance(bc, e), "test", new Hashtable<String, Object>());
	}

	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(HostWrapperTest.class.getClassLoader(), new Class[] { type }, h);
	}
}
