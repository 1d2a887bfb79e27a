/*
 * Builds a ServiceDescription, runs ServiceXmlGenerator into a string and checks the XML by
 * substring search. It covers an EJB 3 service that has a realm and an EJB 2.0 service that has
 * none.
 */
package pku.as.webservices.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import pku.as.webservices.metadata.deploy.services.ServiceDescription;
import pku.as.webservices.metadata.deploy.services.ServiceXmlGenerator;

/**
 * The services.xml of a service archive: an RPC service per bean, reached through
 * EJBServiceObjectSupplier; EJB 2.0 beans through their home, without EJBObject's methods.
 */
public class ServiceXmlGeneratorTest {

	@Test
	public void ejb3ServiceIsAnRpcServiceOnItsRemoteInterface() {
		ServiceDescription calc = service("CalcService", "Calc", "app/Calc@Remote", "a.Calc");
		calc.setSecurityRealm("realm");
		calc.addOperation("add");
		// The name is added twice on purpose, so that addOperation's duplicate check can be seen
		// in the output.
		calc.addOperation("add");
		String xml = generate(calc);
		assertTrue(xml, xml.startsWith("<serviceGroup>") && xml.contains("<service name=\"CalcService\">"));
		assertTrue(xml, xml.contains("class=\"org.apache.axis2.rpc.receivers.RPCMessageReceiver\""));
		assertTrue(xml, xml.contains("<parameter name=\"ServiceClass\">a.Calc</parameter>"));
		assertTrue(xml, xml.contains("<parameter name=\"ServiceObjectSupplier\">" + ServiceXmlGenerator.SUPPLIER_CLASS));
		assertTrue(xml, xml.contains("<parameter name=\"beanJndiName\">app/Calc@Remote</parameter>"));
		assertTrue(xml, xml.contains("<parameter name=\"securityRealm\">realm</parameter>"));
		// Equal first and last positions mean the operation element occurs exactly once.
		assertEquals(xml, xml.indexOf("<operation name=\"add\"/>"), xml.lastIndexOf("<operation name=\"add\"/>"));
		// At the default version 3.0, neither the home parameter nor the excludeOperations block
		// is written.
		assertFalse(xml, xml.contains("homeInterfaceName") || xml.contains("excludeOperations"));
	}

	@Test
	public void ejb2ServiceGoesThroughItsHomeWithoutEjbObjectMethods() {
		ServiceDescription greeter = service("GreeterService", "Greeter", "app/Greeter", "a.Greeter");
		// The value must be exactly 2.0 to select the home branch of generateDeployment.
		greeter.setEjbVersion(2.0D);
		greeter.setEjbHomeInterface("a.GreeterHome");
		String xml = generate(greeter);
		assertTrue(xml, xml.contains("<parameter name=\"homeInterfaceName\">a.GreeterHome</parameter>"));
		// getEJBHome and remove are methods of EJBObject, so they appear in the exclusion list.
		assertTrue(xml, xml.contains("<operation>getEJBHome</operation>") && xml.contains("<operation>remove</operation>"));
		// No realm was set, so the null check leaves out the securityRealm parameter.
		assertFalse(xml, xml.contains("securityRealm"));
	}

	/**
	 * Fills the fields both tests read, using the remote interface name as the ServiceClass as
	 * well.
	 */
	private static ServiceDescription service(String name, String ejbName, String jndiName, String remote) {
		ServiceDescription desc = new ServiceDescription(name);
		desc.setEjbName(ejbName);
		desc.setEjbBeanJndiName(jndiName);
		desc.setEjbRemoteInterface(remote);
		desc.setServiceClass(remote);
		return desc;
	}

	/**
	 * Creates a new generator for each call, so each XML string holds only this one service.
	 */
	private static String generate(ServiceDescription desc) {
		ServiceXmlGenerator gen = new ServiceXmlGenerator();
		gen.getServices().addServiceDesc(desc);
		StringWriter out = new StringWriter();
		gen.generateDeployment(new PrintWriter(out));
		return out.toString();
	}
}
