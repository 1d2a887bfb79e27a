package pku.as.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * One web module of an application: its war (web-uri), its context root and its resource
 * references (res-ref-name -> JNDI name).
 */
public class WebMetaData {

	private String webURI;

	private String contextRoot;

	private Map resRefMapping = new HashMap();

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

	public Map getResRefMapping() {
		return resRefMapping;
	}
}
