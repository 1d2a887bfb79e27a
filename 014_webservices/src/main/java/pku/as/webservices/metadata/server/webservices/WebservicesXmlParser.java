package pku.as.webservices.metadata.server.webservices;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads a module's META-INF/webservices.xml (JSR-109): its webservice-descriptions and their
 * port-components. Elements are matched by local name, in any namespace.
 */
public class WebservicesXmlParser {

	/**
	 * The module's class loader is not needed to read the file: the port components keep the
	 * class names only.
	 */
	public static WebservicesMetaData parse(ClassLoader loader, URL url) throws Exception {
		Document doc = read(url);
		List<WebserviceDescriptionMetaData> descs = new ArrayList<WebserviceDescriptionMetaData>();
		for (Element d : children(doc.getRootElement(), "webservice-description")) {
			WebserviceDescriptionMetaData desc = new WebserviceDescriptionMetaData();
			desc.setWebserviceDescriptionName(text(d, "webservice-description-name"));
			List<PortComponentMetaData> ports = new ArrayList<PortComponentMetaData>();
			for (Element p : children(d, "port-component")) {
				PortComponentMetaData port = new PortComponentMetaData();
				port.setServiceEndpointInterface(text(p, "service-endpoint-interface"));
				for (Element impl : children(p, "service-impl-bean")) {
					port.setEjbLink(text(impl, "ejb-link"));
				}
				ports.add(port);
			}
			desc.setPortComponents(ports.toArray(new PortComponentMetaData[ports.size()]));
			descs.add(desc);
		}
		WebservicesMetaData md = new WebservicesMetaData();
		md.setWebserviceDescriptions(descs.toArray(new WebserviceDescriptionMetaData[descs.size()]));
		return md;
	}

	/**
	 * Reads the XML document at url; pkuas-ws.xml is read the same way.
	 */
	public static Document read(URL url) throws Exception {
		InputStream in = url.openStream();
		try {
			return new SAXBuilder().build(in);
		} finally {
			in.close();
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			if (e.getName().equals(name)) {
				found.add(e);
			}
		}
		return found;
	}

	/**
	 * The trimmed text of the first child named name, null without one.
	 */
	static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextTrim();
	}
}
