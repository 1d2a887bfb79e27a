/*
 * Holds the webservice entries that PkuasWsXmlParser reads, in document order, in a list that
 * callers fill directly.
 */
package pku.as.webservices.metadata.server.pkuaswebservices;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a pkuas-ws.xml.
 */
public class WebserviceGroup {
	private List<Webservice> webservices = new ArrayList<Webservice>();

	public List<Webservice> getWebservices() {
		return webservices;
	}
}
