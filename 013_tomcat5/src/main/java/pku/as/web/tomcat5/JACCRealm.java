/*
 * Tomcat realm that sends both login and access decisions to the server's security service.
 * authenticate logs in through LoginClient, confirms the returned token with the security manager,
 * and caches principal, password and token by user name for getPrincipal and getPassword. The
 * three request checks and hasRole ask the WarAuthorizationManager found under this realm name and
 * policyId. The three request-level methods store the current request in a thread-local first,
 * because hasRole receives no request and must read it from there to find the servlet name.
 */
package pku.as.web.tomcat5;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.LoginConfig;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.security.SecurityManagerProxy;
import pku.as.security.login.LoginClient;
import pku.as.services.security.SecurityManagerRemote;

public class JACCRealm extends RealmBase {
	private static Log logger = LogFactory.getLog(JACCRealm.class);
	
	SecurityManagerRemote smr;

    /**
     * Descriptive information about this Realm implementation.
     */
    protected static final String info = "pku.as.web.tomcat5.JACCRealm/1.0";

    /**
     * Name of this Realm implementation.
     */
    protected static final String name = "PkuasJACCRealm";

    /**
     * Keyed by user name and written only after a successful authenticate; a later login by the
     * same name replaces all three entries.
     */
    private Map<String, Principal> principals;
    private Map<String, String> passwords;
    private Map<String, Object> tokens;
    
    private String realm = null;
    private String policyId = null;
    private AppWrapper app = null;
    /**
     * Holds the request last set on this thread; it stays until the next findSecurityConstraints
     * or permission check on the same thread replaces it.
     */
    private ThreadLocal<Request> tls = new ThreadLocal<Request>();
    
    public JACCRealm(String realm, String id, AppWrapper aw) {
    	this.realm = realm;
    	this.app = aw;
    	this.policyId = id;
		// The realm runs in the server: the security service's own object, not its remote proxy,
		// which would copy the principal and the authorization manager.
		smr = SecurityManagerProxy.getInstance();

		// Users log in on several request threads at once.
		principals = Collections.synchronizedMap(new HashMap<String, Principal>());
		passwords = Collections.synchronizedMap(new HashMap<String, String>());
		tokens = Collections.synchronizedMap(new HashMap<String, Object>());
    }

	@Override
	public String getName() {
		return name;
	}

	@Override
	protected String getPassword(String username) {
		// Null for any user who has not yet authenticated through this realm.
		return passwords.get(username);
	}

	@Override
	protected Principal getPrincipal(String username) {
		return principals.get(username);
	}

	@Override
	public Principal authenticate(String username, String credentials) {

		// Without the security service no one can log in, so every attempt fails with null.
		if (smr == null) {
			logger.error("Security Manager not set!");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("authenticate, user: " + username + ".");
		}

		try {
			// Authenticate our username and credentials
			Object token = LoginClient.login(realm, username, credentials);

			PkuasPrincipal principal = new PkuasPrincipal(this, username,
					credentials, token);
			
			// The login token is checked a second time by the security manager; on false nothing
			// is cached and null is returned.
			boolean result = smr.authenticateByToken(realm, principal, token);

			if (!result)
				return null;
			else {
				tokens.put(username, token);
				principals.put(username, principal);
				passwords.put(username, credentials);

				if (logger.isDebugEnabled())
					logger.debug("returning principal:" + principal);

				return principal;
			}
		} catch (LoginException le) {
			logger.error("Login failed for user " + username);
			return null;
		} catch (RemoteException re) {
			logger.error("Remote Exception when login " + re.toString());
			return null;
		}
	}

	/**
	 * Every request of the context comes here first, constrained or not, so hasRole sees the
	 * request of its own thread.
	 */
	@Override
	public SecurityConstraint[] findSecurityConstraints(Request request,
			org.apache.catalina.Context context) {
		// Set before delegating so the request is in place before any later role check on this
		// thread.
		tls.set(request);
		return super.findSecurityConstraints(request, context);
	}

	@Override
    public boolean hasUserDataPermission(Request request,
                                         Response response,
                                         SecurityConstraint[] constraints)
        throws IOException {
		
		// 设定现场变量
		tls.set(request);

        // Is there a relevant security constraint?
        if (constraints == null || constraints.length == 0) {
        	logger.debug("  No applicable security constraint defined");
            return true;
        }
        
        // Validate the request against the user data constraint
        for (int i = 0; i < constraints.length; i++) {
        	SecurityConstraint constraint = constraints[i];
            String userConstraint = constraint.getUserConstraint();
            
            if (userConstraint == null) {
            	logger.debug("  No applicable user data constraint defined");
                return true;
            } else if (userConstraint.equals(HttpMethodInfo.NONE)) {
            	logger.debug("  User data constraint has no restrictions");
                return true;
            }
        }

        // Validate the request against the user data constraint
        if (request.getRequest().isSecure()) {
        	logger.debug("  User data constraint already satisfied");
            return true;
        }

        // The first INTEGRAL or CONFIDENTIAL constraint decides: either a 403 or a redirect to
        // HTTPS, both returning false.
        for (int i = 0; i < constraints.length; i++) {
        	SecurityConstraint constraint = constraints[i];
            String userConstraint = constraint.getUserConstraint();

            if (userConstraint != null
                    && (userConstraint.equals(HttpMethodInfo.INTEGRAL) || userConstraint.equals(HttpMethodInfo.CONFIDENTIAL))) {
                int redirectPort = request.getConnector().getRedirectPort();

                // Is redirecting disabled?
                if (redirectPort <= 0) {
                	logger.debug("  SSL redirect is disabled");
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, request.getRequestURI());
                    return false;
                }

                // Redirect to the corresponding SSL port
                StringBuffer file = new StringBuffer();
                String protocol = "https";
                String host = request.getServerName();
                file.append(protocol).append("://").append(host);
                if (redirectPort != 443) {
                    file.append(":").append(redirectPort);
                }
                file.append(request.getRequestURI());
                String requestedSessionId = request.getRequestedSessionId();
                // A session id that arrived in the URL is carried over as ;jsessionid=..., placed
                // before the query string.
                if ((requestedSessionId != null) &&
                    request.isRequestedSessionIdFromURL()) {
                    file.append(";jsessionid=");
                    file.append(requestedSessionId);
                }
                String queryString = request.getQueryString();
                if (queryString != null) {
                    file.append('?');
                    file.append(queryString);
                }
                
                logger.debug("  Redirecting to " + file.toString());
                response.sendRedirect(file.toString());
                return false;
            }
        }

		// Reached only when no constraint named NONE, INTEGRAL or CONFIDENTIAL; the manager's
		// transport rules then decide, and with no manager access is allowed.
		WarAuthorizationManager wam = (WarAuthorizationManager) smr
				.getAuthorizationManager(realm, policyId);

		if (wam != null) {
			return wam.evaluateTransportGuarantees(request, request.getUserPrincipal());
		}
		return true;
	}

	@Override
	public boolean hasResourcePermission(Request request, Response response,
			SecurityConstraint[] constraints, org.apache.catalina.Context context)
			throws IOException {
		// 设定现场变量
		tls.set(request);

        // Is there a relevant security constraint?
        if (constraints == null || constraints.length == 0) {
        	return true;
        }

        // Validate the request against the login configuration
        LoginConfig config = context.getLoginConfig();

        // Special handling for form-based logins to deal with the case
        // where the login form (and therefore the "j_security_check" URI
        // to which it submits) might be outside the secured area
        if (config != null
            && "FORM".equals(config.getAuthMethod())) {
            String requestURI = request.getRequestPathMB().toString();
            String loginPage = config.getLoginPage();

            if (loginPage.equals(requestURI)) {
            	logger.debug(" Allow access to login page " + loginPage);
                return true;
            }
            String errorPage = config.getErrorPage();
            if (errorPage.equals(requestURI)) {
            	logger.debug(" Allow access to error page " + errorPage);
                return true;
            }
            if (requestURI.endsWith("/j_security_check")) {
            	logger.debug(" Allow access to username/password submission");
                return true;
            }
        }

		// With no manager for this realm and policy, result stays true and the request passes.
		WarAuthorizationManager wam = (WarAuthorizationManager) smr
				.getAuthorizationManager(realm, policyId);

		boolean result = true;

		if (wam != null) {
			result = wam
					.preDispatchDecision(request, request.getUserPrincipal());
		}

		// On denial the 403 is sent here, so the caller only has to stop processing.
		if (!result)
			response.sendError(HttpServletResponse.SC_FORBIDDEN, sm
					.getString("realmBase.forbidden"));
		return result;
	}

	@Override
	public boolean hasRole(Principal principal, String role) {

        // Only GenericPrincipal instances, such as PkuasPrincipal, are checked; any other
        // principal or a null role is refused.
        if ((principal == null) || (role == null) ||
            !(principal instanceof GenericPrincipal)) {
            return (false);
        }

        // If no request was stored on this thread the servlet name is empty and the manager
        // receives a null request.
        Request request = tls.get();
        String servletName = request == null ? "" : findServletName(request);
        
        boolean result = false;

        if (app == null) {
			logger.error("No AppWrapper associated with this Realm!");
        }

        if (request == null) {
			logger.error("No Request object found!");
		}
        
        try {
			WarAuthorizationManager wam = (WarAuthorizationManager) smr
					.getAuthorizationManager(realm, policyId);

			if (wam != null)
				result = wam.isCallerInRole(servletName, role, principal, request);
			else
				result = false;
		} catch (RemoteException e) {
			return false;
		}

        return result;

	}
	
	private String findServletName(Request request) {
		
		// Determine the servlet mapped to this request
        String userPattern = request.getRequestURI();
        userPattern = userPattern.substring(request.getContextPath().length());
        
        logger.debug(realm + "User Pattern = " + userPattern);
        String wrapperName = "";
        boolean found = false;
        String[] patterns = app.findServletMappings();
        String patt = "";

        for (int index = 0; index < patterns.length && !found; index++) {
            patt = patterns[index];
            logger.debug(realm + "Pattern found = " + patt);
            logger.debug(realm + "Servlet name for pattern = " + 
			   app.findServletMapping(patt));
            if (patt.startsWith("*.") && userPattern.endsWith(patt.substring(1)))
            {
                found = true;
            }
            else if (patt.equals(userPattern)) {
                found = true;
            }
        }
        if (found) {
            wrapperName = app.findServletMapping(patt);
            // A match on the servlet named jsp yields the same empty name as no match at all.
            if (wrapperName.equals("jsp")) wrapperName = "";
			logger.debug(realm + "Found servlet name = " + wrapperName);
        }
		
		return wrapperName;
	}
}
