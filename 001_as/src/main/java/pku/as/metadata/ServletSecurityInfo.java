/*
 * Stores one servlet's role references as name-to-link pairs; findRoleLink returns null for a role
 * that was never added.
 */
package pku.as.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The security role references of one servlet: role name -> role link.
 */
public class ServletSecurityInfo {

	private String servletName;

	/**
	 * Insertion-ordered, so findRoleNames lists roles as they were added; adding a name again
	 * replaces its link without moving it.
	 */
	private Map<String, String> roleLinks = new LinkedHashMap<String, String>();

	public ServletSecurityInfo(String servletName) {
		this.servletName = servletName;
	}

	public String getServletName() {
		return servletName;
	}

	public void addRoleLink(String roleName, String roleLink) {
		roleLinks.put(roleName, roleLink);
	}

	public String[] findRoleNames() {
		return roleLinks.keySet().toArray(new String[roleLinks.size()]);
	}

	public String findRoleLink(String roleName) {
		return roleLinks.get(roleName);
	}
}
