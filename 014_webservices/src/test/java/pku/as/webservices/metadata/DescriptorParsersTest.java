/*
 * Tests both descriptor parsers on small XML files written to a temporary folder. Each test writes
 * text, turns the file into a URL and checks the parsed objects. The JSR-109 case declares the
 * J2EE namespace to show matching by local name, and the pkuas-ws case shows trimming and an empty
 * method list.
 */
package pku.as.webservices.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pku.as.webservices.metadata.server.pkuaswebservices.PkuasWsXmlParser;
import pku.as.webservices.metadata.server.pkuaswebservices.WebserviceGroup;
import pku.as.webservices.metadata.server.webservices.PortComponentMetaData;
import pku.as.webservices.metadata.server.webservices.WebserviceDescriptionMetaData;
import pku.as.webservices.metadata.server.webservices.WebservicesMetaData;
import pku.as.webservices.metadata.server.webservices.WebservicesXmlParser;

/**
 * META-INF/webservices.xml (JSR-109, any namespace) and META-INF/pkuas-ws.xml of an EJB module.
 */
public class DescriptorParsersTest {

	/**
	 * Gives each test a fresh folder that is deleted afterwards, so the files made by write never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void webservicesXmlGivesDescriptionsAndTheirPortComponents() throws Exception {
		// The second port has a servlet-link instead of an ejb-link, and the second description
		// has no port-component, to cover the null and empty results.
		File xml = write("<webservices xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"1.1\">"
				+ "<webservice-description><webservice-description-name> HelloService </webservice-description-name>"
				+ "<port-component><port-component-name>HelloPort</port-component-name>"
				+ "<service-endpoint-interface>a.Hello</service-endpoint-interface>"
				+ "<service-impl-bean><ejb-link>Hello</ejb-link></service-impl-bean></port-component>"
				+ "<port-component><port-component-name>Servlet</port-component-name>"
				+ "<service-impl-bean><servlet-link>s</servlet-link></service-impl-bean></port-component>"
				+ "</webservice-description><webservice-description>"
				+ "<webservice-description-name>Other</webservice-description-name></webservice-description></webservices>");
		// A null class loader is enough here because parse never uses its loader argument.
		WebservicesMetaData md = WebservicesXmlParser.parse(null, xml.toURI().toURL());
		WebserviceDescriptionMetaData[] descs = md.getWebserviceDescriptions();
		assertEquals(2, descs.length);
		// The name is written with spaces around it, and text trims them away.
		assertEquals("HelloService", descs[0].getWebserviceDescriptionName());
		PortComponentMetaData[] ports = descs[0].getPortComponents();
		assertEquals(2, ports.length);
		assertEquals("Hello", ports[0].getEjbLink());
		assertEquals("a.Hello", ports[0].getServiceEndpointInterface());
		// The service-impl-bean element is present but holds no ejb-link, so text returns null for
		// it.
		assertNull(ports[1].getEjbLink());
		assertEquals(0, descs[1].getPortComponents().length);
	}

	@Test
	public void pkuasWsXmlGivesTheMethodsOfEachBean() throws Exception {
		File xml = write("<pkuas-ws><webservice><ejb-name>Greeter</ejb-name>"
				+ "<ws-method>greet</ws-method><ws-method> bye </ws-method></webservice>"
				+ "<webservice><ejb-name>Calc</ejb-name></webservice></pkuas-ws>");
		WebserviceGroup group = PkuasWsXmlParser.parse(xml.toURI().toURL());
		assertEquals(2, group.getWebservices().size());
		assertEquals("Greeter", group.getWebservices().get(0).getEjbName());
		// The value " bye " comes back as "bye" because getTextTrim trims it.
		assertEquals(Arrays.asList("greet", "bye"), group.getWebservices().get(0).getWsMethods());
		assertTrue(group.getWebservices().get(1).getWsMethods().isEmpty());
	}

	/**
	 * The unclosed elements make SAXBuilder throw JDOMException, and parse lets that exception
	 * through unchanged.
	 */
	@Test(expected = org.jdom.JDOMException.class)
	public void malformedDescriptorIsRefused() throws Exception {
		PkuasWsXmlParser.parse(write("<pkuas-ws><webservice>").toURI().toURL());
	}

	/**
	 * Writes the text as UTF-8 into a new file of the temporary folder and returns that file.
	 */
	private File write(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}
}
