/*
 * Carries one description's name and port array as WebservicesXmlParser sets them. The parser
 * always sets an array, which is empty when the description has no port-component.
 */
package pku.as.webservices.metadata.server.webservices;

/**
 * One webservice-description of a webservices.xml: its name and its port components.
 */
public class WebserviceDescriptionMetaData {
	private String webserviceDescriptionName;

	/**
	 * Stays null until setPortComponents is called, and the getter returns that same array.
	 */
	private PortComponentMetaData[] portComponents;

	public String getWebserviceDescriptionName() {
		return webserviceDescriptionName;
	}

	public void setWebserviceDescriptionName(String webserviceDescriptionName) {
		this.webserviceDescriptionName = webserviceDescriptionName;
	}

	public PortComponentMetaData[] getPortComponents() {
		return portComponents;
	}

	public void setPortComponents(PortComponentMetaData[] portComponents) {
		this.portComponents = portComponents;
	}
}
