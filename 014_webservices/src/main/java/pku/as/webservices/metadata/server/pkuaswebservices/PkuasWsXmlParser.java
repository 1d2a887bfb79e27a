package pku.as.webservices.metadata.server.pkuaswebservices;

import java.net.URL;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

import pku.as.webservices.metadata.server.webservices.WebservicesXmlParser;

/**
 * Reads a module's META-INF/pkuas-ws.xml, which names the operations of each bean's service:
 * <pre>
 * &lt;pkuas-ws&gt;
 *   &lt;webservice&gt;&lt;ejb-name&gt;Greeter&lt;/ejb-name&gt;&lt;ws-method&gt;greet&lt;/ws-method&gt;&lt;/webservice&gt;
 * &lt;/pkuas-ws&gt;
 * </pre>
 * A webservice without ws-method offers every method of the bean's remote interface.
 */
public class PkuasWsXmlParser {

	public static WebserviceGroup parse(URL url) throws Exception {
		Document doc = WebservicesXmlParser.read(url);
		WebserviceGroup group = new WebserviceGroup();
		for (Iterator it = doc.getRootElement().getChildren("webservice").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			Webservice ws = new Webservice();
			ws.setEjbName(e.getChildTextTrim("ejb-name"));
			for (Iterator itm = e.getChildren("ws-method").iterator(); itm.hasNext();) {
				ws.getWsMethods().add(((Element) itm.next()).getTextTrim());
			}
			group.getWebservices().add(ws);
		}
		return group;
	}
}
