package pku.as.metadata;

import java.util.HashMap;

/**
 * One web module of an application: its war (web-uri), its context root and its resource
 * references (res-ref-name -> JNDI name).
 */
public class WebMetaData {

	private String webURI;

	private String contextRoot;

	private HashMap resRefMapping = new HashMap();

	public WebMetaData(String webURI, String contextRoot) {
		this.webURI = webURI;
		this.contextRoot = contextRoot;
	}

	public String getWebURI() {
		return webURI;
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public HashMap getResRefMapping() {
		return resRefMapping;
	}
}
