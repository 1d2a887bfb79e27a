/*
 * Tomcat principal that carries the login token and a SimplePrincipal of the same name. Its role
 * checks go back to the realm's hasRole, so the realm's authorization manager answers them instead
 * of a role list held by the principal.
 */
package pku.as.web.tomcat5;

import org.apache.catalina.Realm;
import org.apache.catalina.realm.GenericPrincipal;

import pku.as.services.security.SimplePrincipal;

public class PkuasPrincipal extends GenericPrincipal {

	private Object token = null;
    private SimplePrincipal m_simplePrincipal = null;

	public PkuasPrincipal(Realm realm, String name, String password, Object token) {
		super(realm, name, password);
		this.token = token;
	    this.m_simplePrincipal = new SimplePrincipal(name);
		}
	
	public Object getToken() {
		return token;
	}
	
    public boolean hasRole(String role) {
        return realm.hasRole(this, role);

    }

    public SimplePrincipal getSimplePrincipal() {
    	return m_simplePrincipal;
    }
    
	/**
	 * Prints as SecurityManagerPrincipal[name], with no password or token.
	 */
	public String toString() {
        StringBuffer sb = new StringBuffer("SecurityManagerPrincipal[");
        sb.append(this.name);
        sb.append("]");
        return (sb.toString());
    }
}
