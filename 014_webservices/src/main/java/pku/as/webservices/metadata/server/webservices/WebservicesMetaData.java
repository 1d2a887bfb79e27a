/*
 * Wraps the description array that WebservicesXmlParser builds, one entry per
 * webservice-description in document order, possibly empty but never left unset by the parser.
 */
package pku.as.webservices.metadata.server.webservices;

/**
 * The content of a webservices.xml.
 */
public class WebservicesMetaData {
	private WebserviceDescriptionMetaData[] webserviceDescriptions;

	public WebserviceDescriptionMetaData[] getWebserviceDescriptions() {
		return webserviceDescriptions;
	}

	public void setWebserviceDescriptions(WebserviceDescriptionMetaData[] webserviceDescriptions) {
		this.webserviceDescriptions = webserviceDescriptions;
	}
}
