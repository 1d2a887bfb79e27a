package pku.as.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One security constraint of a web application: its web resource collections, its auth
 * constraint (the roles; present with no roles means no access) and its transport guarantee.
 */
public class WebSecurityMetaData {

	private List<WebResourceCollection> collections = new ArrayList<WebResourceCollection>();

	private boolean authConstraint = false;

	private List<String> authRoles = new ArrayList<String>();

	private String userConstraint = "NONE";

	public void addCollection(WebResourceCollection collection) {
		collections.add(collection);
	}

	public WebResourceCollection[] getCollections() {
		return collections.toArray(new WebResourceCollection[collections.size()]);
	}

	public boolean isAuthConstraint() {
		return authConstraint;
	}

	public void setAuthConstraint(boolean authConstraint) {
		this.authConstraint = authConstraint;
	}

	public void addAuthRole(String role) {
		authRoles.add(role);
	}

	public String[] getAuthRoles() {
		return authRoles.toArray(new String[authRoles.size()]);
	}

	public String getUserConstraint() {
		return userConstraint;
	}

	public void setUserConstraint(String userConstraint) {
		this.userConstraint = userConstraint;
	}
}
