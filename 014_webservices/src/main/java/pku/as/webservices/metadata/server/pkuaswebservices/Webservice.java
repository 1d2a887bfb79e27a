package pku.as.webservices.metadata.server.pkuaswebservices;

import java.util.ArrayList;
import java.util.List;

/**
 * One webservice of a pkuas-ws.xml: the bean and the names of the methods its service offers.
 */
public class Webservice {
	private String ejbName;

	private List<String> wsMethods = new ArrayList<String>();

	public String getEjbName() {
		return ejbName;
	}

	public void setEjbName(String ejbName) {
		this.ejbName = ejbName;
	}

	public List<String> getWsMethods() {
		return wsMethods;
	}
}
