package pku.as.webservices.metadata.server.webservices;

/**
 * One port-component of a webservice-description; ejbLink names the bean that implements it.
 */
public class PortComponentMetaData {
	private String serviceEndpointInterface;

	private String ejbLink;

	public String getServiceEndpointInterface() {
		return serviceEndpointInterface;
	}

	public void setServiceEndpointInterface(String serviceEndpointInterface) {
		this.serviceEndpointInterface = serviceEndpointInterface;
	}

	public String getEjbLink() {
		return ejbLink;
	}

	public void setEjbLink(String ejbLink) {
		this.ejbLink = ejbLink;
	}
}
