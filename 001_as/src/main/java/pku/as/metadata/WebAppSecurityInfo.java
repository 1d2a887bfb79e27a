/*
 * Gathers a web application's constraints and per-servlet role info in two lists that only grow.
 * Each getter copies its list into a new array in insertion order, so changing a returned array
 * never alters the stored list.
 */
package pku.as.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Security information of one web application: its security constraints and the role references
 * of its servlets.
 */
public class WebAppSecurityInfo {

	private List<WebSecurityMetaData> securityMetaDatas = new ArrayList<WebSecurityMetaData>();

	private List<ServletSecurityInfo> servletSecurityInfos = new ArrayList<ServletSecurityInfo>();

	public void addSecurityMetaData(WebSecurityMetaData wsmd) {
		securityMetaDatas.add(wsmd);
	}

	public WebSecurityMetaData[] getSecurityMetaDatas() {
		return securityMetaDatas.toArray(new WebSecurityMetaData[securityMetaDatas.size()]);
	}

	public void addServletSecurityInfo(ServletSecurityInfo ssi) {
		servletSecurityInfos.add(ssi);
	}

	public ServletSecurityInfo[] findAllServletSecurityInfos() {
		return servletSecurityInfos.toArray(new ServletSecurityInfo[servletSecurityInfos.size()]);
	}
}
