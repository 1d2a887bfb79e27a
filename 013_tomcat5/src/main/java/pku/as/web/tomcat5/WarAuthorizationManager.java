/*
 * Turns a web application's security constraints and servlet role references into JACC policy
 * statements, and answers the container's runtime access checks against the resulting policy.
 * translatePolicyStatements is the deployment entry point: it gathers URL patterns and roles into
 * the shared sets, qualifies each pattern against the others, folds every constraint into
 * per-method flags and roles, and writes excluded, unchecked and per-role permissions to the
 * policy configuration. Role references are translated after that, because they read the roles
 * collected by the constraint step. At request time each check sets the thread's policy context,
 * wraps the caller's roles as principals in a protection domain, and asks the policy whether it
 * implies a permission built from the request or servlet.
 */
package pku.as.web.tomcat5;

import java.io.File;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.security.jacc.WebResourcePermission;
import javax.security.jacc.WebRoleRefPermission;
import javax.security.jacc.WebUserDataPermission;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.metadata.ServletSecurityInfo;
import pku.as.metadata.WebAppSecurityInfo;
import pku.as.metadata.WebResourceCollection;
import pku.as.metadata.WebSecurityMetaData;
import pku.as.security.AuthorizationManager;
import pku.as.security.jacc.PolicyContextHandlerData;
import pku.as.security.jacc.PolicyContextHandlerDataFactory;
import pku.as.services.security.SimplePrincipal;

public class WarAuthorizationManager extends AuthorizationManager {
	private static Log log = LogFactory.getLog(WarAuthorizationManager.class);

	/**
	 * Kinds of URL pattern as classified by fixPatternType; the kind decides which other patterns
	 * qualifyingURLPattern appends to a pattern.
	 */
	private static final int EXACT = 0;
	private static final int PATHPREFIX = 1;
	private static final int EXTENSIOIN = 2;
	private static final int DEFAULT = 3;

	private Set<String> urlPatternSet;
	private Map<String, URLPatternInfo> urlPatternInfoMap;
	/**
	 * Roles named in auth-constraints; used to expand a "*" role and to give each servlet a role
	 * reference for every role.
	 */
	private Set<String> roleSet;

	public WarAuthorizationManager(String pci,
			pku.as.services.security.SecurityManager sm) {
		super(pci, sm);

		urlPatternSet = new HashSet<String>();
		urlPatternInfoMap = new HashMap<String, URLPatternInfo>();

		roleSet = new HashSet<String>();
	}

	/**
	 * Order matters here: the role-reference step iterates roleSet, which only the constraint step
	 * fills.
	 */
	public void translatePolicyStatements(WebAppSecurityInfo wasi) {
		WebSecurityMetaData[] wsmd = wasi.getSecurityMetaDatas();
		ServletSecurityInfo[] ssi = wasi.findAllServletSecurityInfos();

		translateSecurityConstraintElements(wsmd);
		translateServletSecurityRoleReference(ssi);
	}

	/**
	 * The JACC user-data permission is built from the request's path, method and connection
	 * security, so this tells whether a transport guarantee is met.
	 */
	public boolean evaluateTransportGuarantees(
			HttpServletRequest httpServletRequest, Principal principal) {
		ProtectionDomain protectionDomain = prepare4PolicyEnforcement(
				httpServletRequest, principal);
		WebUserDataPermission permission = new WebUserDataPermission(
				httpServletRequest);

		return policy.implies(protectionDomain, permission);
	}

	/**
	 * The resource permission carries the request's path and method; the result reflects excluded,
	 * unchecked and role statements for the caller's roles.
	 */
	public boolean preDispatchDecision(HttpServletRequest httpServletRequest,
			Principal principal) {
		ProtectionDomain protectionDomain = prepare4PolicyEnforcement(
				httpServletRequest, principal);
		WebResourcePermission permission = new WebResourcePermission(
				httpServletRequest);

		return policy.implies(protectionDomain, permission);
	}

	/**
	 * Holds when one of the caller's roles was granted this servlet/reference pair by
	 * translateServletSecurityRoleReference.
	 */
	public boolean isCallerInRole(String servletName, String role,
			Principal principal, HttpServletRequest httpServletRequest) {
		ProtectionDomain protectionDomain = prepare4PolicyEnforcement(
				httpServletRequest, principal);
		WebRoleRefPermission permission = new WebRoleRefPermission(servletName,
				role);

		return policy.implies(protectionDomain, permission);
	}

	private void translateSecurityConstraintElements(WebSecurityMetaData[] wsmd) {
		// Adding "/" before the constraint patterns ensures the default pattern is qualified and
		// given its own statements.
		urlPatternSet.add("/");
		for (int i = 0; i < wsmd.length; i++) {
			String[] roles = wsmd[i].getAuthRoles();
			for (int m = 0; m < roles.length; m++) {
				roleSet.add(roles[m]);
			}
			WebResourceCollection[] wrc = wsmd[i].getCollections();
			for (int j = 0; j < wrc.length; j++) {
				String[] patterns = wrc[j].getPatterns();
				for (int k = 0; k < patterns.length; k++) {
					urlPatternSet.add(patterns[k]);
				}
			}
		}

		// Each step needs the previous one's output: qualifying creates the map entries,
		// collecting fills their per-method data, and the last step turns that data into
		// permissions.
		qualifyingURLPatterns();
		collectInfo4URLPattern(wsmd);
		makeSecurityConstraintPemissions();
	}

	private void translateServletSecurityRoleReference(ServletSecurityInfo[] ssi) {
		for (int i = 0; i < ssi.length; i++) {
			String[] roleNames = ssi[i].findRoleNames();
			String servletName = ssi[i].getServletName();
			Set<String> roleNameSet = new HashSet<String>();
			for (int m = 0; m < roleNames.length; m++) {
				roleNameSet.add(roleNames[m]);
				// Each declared reference name is granted to the role it links to, so
				// isCallerInRole(servlet, refName) holds for callers in the linked role.
				String roleLink = ssi[i].findRoleLink(roleNames[m]);
				try {
					getPolicyConfiguration().addToRole(roleLink,
							new WebRoleRefPermission(servletName, roleNames[m]));
				} catch (PolicyContextException pce) {
					log.error("Cannot add WebRoleRefPermission to the policy statements",
							pce);
				}
			}

			// Every collected role not already used as a reference name for this servlet is
			// granted under its own name, so the servlet can test a role without declaring a
			// reference for it.
			Iterator<String> roleIt = roleSet.iterator();
			while (roleIt.hasNext()) {
				String securityRole = roleIt.next();
				if (!roleNameSet.contains(securityRole)) {
					try {
						getPolicyConfiguration().addToRole(
								securityRole,
								new WebRoleRefPermission(servletName,
										securityRole));
					} catch (PolicyContextException pce) {
						log.error("Cannot add WebRoleRefPermission to the policy statements",
								pce);
					}
				}
			}
		}
	}

	/**
	 * The thread context ID selects this module's policy statements, and the handler data exposes
	 * the current request to policy code through PolicyContext.
	 */
	private ProtectionDomain prepare4PolicyEnforcement(
			HttpServletRequest httpServletRequest, Principal principal) {
		// set the thread policy context and handler data
		PolicyContext.setContextID(policyContextIdentifier);

		PolicyContextHandlerData policyContextHandlerData = PolicyContextHandlerDataFactory
				.getCurrent().getPolicyContextHandlerData();
		policyContextHandlerData.setHttpServletRequest(httpServletRequest);
		PolicyContext.setHandlerData(policyContextHandlerData);

		// If the context identifier cannot be turned into a URL, the error is logged and the
		// domain gets a null code source.
		CodeSource codesource = null;
		try {
			File file = new File(policyContextIdentifier);
			codesource = new CodeSource(file.toURL(), (Certificate[]) null);
		} catch (Exception e) {
			log.error(e);
		}

		// The caller is represented by its role names, one SimplePrincipal each, rather than by
		// the given principal; a null role collection leaves the domain with no principals.
		Collection roles = getSecurityManager().getRolesOfUser(principal);
		SimplePrincipal[] principals = null;
		if (roles != null) {
			principals = new SimplePrincipal[roles.size()];
			int i = 0;
			for (Iterator it = roles.iterator(); it.hasNext();) {
				principals[i++] = new SimplePrincipal((String) it.next());
			}
		} else {
			principals = new SimplePrincipal[0];
		}

		// No static permissions are given, so the outcome rests entirely on policy.implies.
		return new ProtectionDomain(codesource, null, null, principals);
	}

	private void qualifyingURLPatterns() {
		Iterator<String> urlPatternIt = urlPatternSet.iterator();
		while (urlPatternIt.hasNext()) {
			String urlPattern = urlPatternIt.next();
			String qualifiedURLPattern = qualifyingURLPattern(urlPattern);
			// qualifyingURLPattern returns null only for the patterns that "/*" makes irrelevant;
			// every other pattern in urlPatternSet gets an entry.
			if (qualifiedURLPattern != null) {
				urlPatternInfoMap.put(urlPattern, new URLPatternInfo(
						urlPattern, qualifiedURLPattern));
			}
		}
	}

	private String qualifyingURLPattern(String urlPattern) {
		// "/*" takes every request that the default and the extension patterns would take: they
		// are irrelevant then and get no entry
		int type = fixPatternType(urlPattern);
		if ((type == DEFAULT || type == EXTENSIOIN) && urlPatternSet.contains("/*")) {
			return null;
		}
		StringBuffer qualifiedURLPattern = new StringBuffer(urlPattern);

		Iterator<String> urlPatternIt = urlPatternSet.iterator();
		while (urlPatternIt.hasNext()) {
			String anotherURLPattern = urlPatternIt.next();
			// if "anotherURLPattern" matches "urlPattern", skip it
			boolean match = doesThisPatternMatchAnotherPattern(anotherURLPattern,
					urlPattern);
			if (match) {
				continue;
			}

			int patternType = fixPatternType(urlPattern);
			int anotherPatternType = fixPatternType(anotherURLPattern);
			switch (patternType) {
			// A path prefix is qualified by longer prefixes and by exact paths beneath it.
			case PATHPREFIX:
				if ((anotherPatternType == PATHPREFIX)
						|| (anotherPatternType == EXACT)) {
					match = doesThisPatternMatchAnotherPattern(urlPattern,
							anotherURLPattern);
					if (match) {
						qualifiedURLPattern.append(":" + anotherURLPattern);
					}
				}
				break;
			// An extension pattern is qualified by every path prefix and by exact paths ending in
			// the same extension, e.g. "*.jsp" takes "/a/x.jsp" but not "/a/x.html".
			case EXTENSIOIN:
				if ((anotherPatternType == PATHPREFIX)
						|| ((anotherPatternType == EXACT) && doesThisPatternMatchAnotherPattern(
								urlPattern, anotherURLPattern))) {
					qualifiedURLPattern.append(":" + anotherURLPattern);
				}
				break;
			case DEFAULT:
				qualifiedURLPattern.append(":" + anotherURLPattern);
				break;
			// Exact patterns take no qualifiers.
			default:
				break;
			}
		}
		return qualifiedURLPattern.toString();
	}

	private void collectInfo4URLPattern(WebSecurityMetaData[] wsmd) {
		for (int i = 0; i < wsmd.length; i++) {
			WebResourceCollection[] wrc = wsmd[i].getCollections();
			// The guarantee is upper-cased so the comparisons below ignore the case used in the
			// metadata.
			String transportGuarantee = wsmd[i].getUserConstraint()
					.toUpperCase();
			// No auth-constraint means unchecked; an auth-constraint naming no roles means
			// excluded; otherwise the listed roles are granted access.
			boolean unchecked = !wsmd[i].isAuthConstraint();
			boolean excluded = wsmd[i].isAuthConstraint()
					&& (wsmd[i].getAuthRoles().length == 0);
			String[] roles = wsmd[i].getAuthRoles();

			for (int j = 0; j < wrc.length; j++) {
				String[] urlPatterns = wrc[j].getPatterns();
				String[] httpMethods = wrc[j].getMethods();

				for (int m = 0; m < urlPatterns.length; m++) {
					if (urlPatternInfoMap.containsKey(urlPatterns[m])) {
						URLPatternInfo urlPatternInfo = urlPatternInfoMap
								.get(urlPatterns[m]);
						// A collection naming no methods applies to every method in
						// HttpMethodInfo.HTTPMETHODS; method names are upper-cased for the lookup
						// below.
						if (httpMethods.length == 0) {
							httpMethods = HttpMethodInfo.HTTPMETHODS;
						}
						for (int n = 0; n < httpMethods.length; n++) {
							HttpMethodInfo httpMethodInfo = urlPatternInfo.httpMethodMap
									.get(httpMethods[n].toUpperCase());

							// For the same method, a later constraint overwrites the unchecked flag,
							// while an exclusion stays and roles keep accumulating.
							httpMethodInfo.unchecked = unchecked;
							httpMethodInfo.excluded = httpMethodInfo.excluded || excluded;
							// Roles are recorded only for a constraint that grants them; unchecked
							// and excluded constraints add none.
							if (!unchecked && !excluded) {
								for (int r = 0; r < roles.length; r++) {
									httpMethodInfo.roleSet.add(roles[r]);
								}
							}

							if (transportGuarantee.equals(HttpMethodInfo.NONE)) {
								httpMethodInfo.none = true;
							} else if (transportGuarantee.equals(HttpMethodInfo.INTEGRAL)) {
								httpMethodInfo.integral = true;
								httpMethodInfo.none = false;
							} else if (transportGuarantee
									.equals(HttpMethodInfo.CONFIDENTIAL)) {
								httpMethodInfo.confidential = true;
								httpMethodInfo.none = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the per-method data into JACC permissions. For each pattern, the methods of each kind
	 * are joined with commas: excluded GET and POST become a WebResourcePermission and a
	 * WebUserDataPermission on the qualified pattern with "GET,POST", in map iteration order. Role
	 * permissions are grouped per role across all patterns and written at the end, together with
	 * the excluded and unchecked collections.
	 */
	private void makeSecurityConstraintPemissions() {
		PermissionCollection excludedPermissions = new Permissions();
		PermissionCollection uncheckedPermissions = new Permissions();
		Map<String, PermissionCollection> rolePermissionsMap = new HashMap<String, PermissionCollection>();

		Iterator<URLPatternInfo> urlPatternInfoIt = urlPatternInfoMap.values().iterator();
		while (urlPatternInfoIt.hasNext()) {
			URLPatternInfo urlPatternInfo = urlPatternInfoIt
					.next();
			StringBuffer excludedMethods = new StringBuffer();
			StringBuffer uncheckedMethods = new StringBuffer();
			Map<String, StringBuffer> roleMethodMap = new HashMap<String, StringBuffer>();
			StringBuffer none = new StringBuffer();
			StringBuffer integral = new StringBuffer();
			StringBuffer confidential = new StringBuffer();

			Iterator<HttpMethodInfo> httpMethodInfoIt = urlPatternInfo.httpMethodMap.values()
					.iterator();
			while (httpMethodInfoIt.hasNext()) {
				HttpMethodInfo httpMethodInfo = httpMethodInfoIt
						.next();
				if (httpMethodInfo.excluded) {
					if (excludedMethods.length() == 0) {
						excludedMethods.append(httpMethodInfo.methodName);
					} else {
						excludedMethods
								.append("," + httpMethodInfo.methodName);
					}
				}

				if (httpMethodInfo.unchecked) {
					if (uncheckedMethods.length() == 0) {
						uncheckedMethods.append(httpMethodInfo.methodName);
					} else {
						uncheckedMethods.append("," + httpMethodInfo.methodName);
					}
				}

				if (httpMethodInfo.roleSet.size() >= 0) {
					if (httpMethodInfo.roleSet.contains("*")) {
						// A "*" role stands for every role gathered from the constraints, so the
						// method is granted to each of them.
						httpMethodInfo.roleSet = roleSet;
					}
					Iterator<String> rolesIt = httpMethodInfo.roleSet.iterator();
					while (rolesIt.hasNext()) {
						String role = rolesIt.next();
						if (roleMethodMap.containsKey(role)) {
							roleMethodMap.get(role).append(","
									+ httpMethodInfo.methodName);
						} else {
							roleMethodMap.put(role, new StringBuffer(
									httpMethodInfo.methodName));
						}
					}
				}

				// Transport guarantees are recorded only for methods that are not excluded,
				// because excluded methods already receive a user-data permission in the excluded
				// policy.
				if (!httpMethodInfo.excluded) {
					if (httpMethodInfo.none) {
						if (none.length() == 0) {
							none.append(httpMethodInfo.methodName);
						} else {
							none.append("," + httpMethodInfo.methodName);
						}
					}

					if (httpMethodInfo.confidential) {
						if (confidential.length() == 0) {
							confidential.append(httpMethodInfo.methodName);
						} else {
							confidential.append("," + httpMethodInfo.methodName);
						}
					}

					if (httpMethodInfo.integral) {
						if (integral.length() == 0) {
							integral.append(httpMethodInfo.methodName);
						} else {
							integral.append("," + httpMethodInfo.methodName);
						}
					}
				}
			}

			if (excludedMethods.length() != 0) {
				excludedPermissions.add(new WebResourcePermission(
						urlPatternInfo.qualifiedURLPattern, excludedMethods
								.toString()));
				excludedPermissions.add(new WebUserDataPermission(
						urlPatternInfo.qualifiedURLPattern, excludedMethods
								.toString()));
			}

			if (uncheckedMethods.length() != 0) {
				uncheckedPermissions.add(new WebResourcePermission(
						urlPatternInfo.qualifiedURLPattern, uncheckedMethods
								.toString()));
			}

			if (none.length() != 0) {
				uncheckedPermissions.add(new WebUserDataPermission(
						urlPatternInfo.qualifiedURLPattern, none.toString()));
			}

			// The guarantee follows the method list, e.g. "GET,POST:CONFIDENTIAL"; these user-data
			// permissions go to the unchecked policy because a transport guarantee does not depend
			// on the caller's roles.
			if (confidential.length() != 0) {
				uncheckedPermissions
						.add(new WebUserDataPermission(
								urlPatternInfo.qualifiedURLPattern,
								confidential + ":CONFIDENTIAL"));
			}

			if (integral.length() != 0) {
				uncheckedPermissions.add(new WebUserDataPermission(
						urlPatternInfo.qualifiedURLPattern, integral
								+ ":INTEGRAL"));
			}

			Set<Map.Entry<String, StringBuffer>> rolePermissionsSet = roleMethodMap.entrySet();
			Iterator<Map.Entry<String, StringBuffer>> rolePermissionsIt = rolePermissionsSet.iterator();
			while (rolePermissionsIt.hasNext()) {
				Map.Entry<String, StringBuffer> roleMethodEntry = rolePermissionsIt.next();
				String role = roleMethodEntry.getKey();
				WebResourcePermission p = new WebResourcePermission(
						urlPatternInfo.qualifiedURLPattern, roleMethodEntry
								.getValue().toString());
				// One collection per role gathers that role's resource permissions from every URL
				// pattern.
				if (rolePermissionsMap.containsKey(role)) {
					rolePermissionsMap.get(role).add(p);
				} else {
					PermissionCollection pc = new Permissions();
					pc.add(p);
					rolePermissionsMap.put(role, pc);
				}
			}
		}

		// All policy writes share one try block: if one fails, the error is logged and the writes
		// after it are skipped.
		try {
			getPolicyConfiguration().addToExcludedPolicy(excludedPermissions);
			getPolicyConfiguration().addToUncheckedPolicy(uncheckedPermissions);

			Set<Map.Entry<String, PermissionCollection>> rolePermissionsSet = rolePermissionsMap.entrySet();
			Iterator<Map.Entry<String, PermissionCollection>> rolePermissionsIt = rolePermissionsSet.iterator();
			while (rolePermissionsIt.hasNext()) {
				Map.Entry<String, PermissionCollection> entry = rolePermissionsIt.next();
				getPolicyConfiguration().addToRole(entry.getKey(),
						entry.getValue());
			}
		} catch (PolicyContextException pce) {
			log.error("Cannot add EJBMethodPermission to the policy statmenets",
					pce);
		}

	}

	private boolean doesThisPatternMatchAnotherPattern(String thisPattern,
			String anotherPattern) {
		if (thisPattern.equals(anotherPattern)) {
			return true;
		}

		if (thisPattern.equals("/*")) {
			return true;
		}
		int patternType = fixPatternType(thisPattern);
		// startsWith ensures anotherPattern is at least as long as the stripped prefix, and the
		// length test comes first, so charAt reads the character just after the prefix only when
		// one exists.
		if ((patternType == PATHPREFIX)
				&& (anotherPattern.startsWith(thisPattern.substring(0,
						thisPattern.length() - 2)))
				&& ((anotherPattern.length() == thisPattern.length() - 2) || (anotherPattern
						.charAt(thisPattern.length() - 2) == '/'))) {
			return true;
		}

		if ((patternType == EXTENSIOIN)
				&& (anotherPattern.endsWith(thisPattern.substring(1)))) {
			return true;
		}

		if (patternType == DEFAULT) {
			return true;
		}

		return false;
	}

	private int fixPatternType(String pattern) {
		int patternType = EXACT;
		if (pattern.equals("/")) {
			patternType = DEFAULT;
		} else if (pattern.startsWith("*.")) {
			patternType = EXTENSIOIN;
		} else if (pattern.startsWith("/") && pattern.endsWith("/*")) {
			patternType = PATHPREFIX;
		} else {
			patternType = EXACT;
		}

		return patternType;
	}
}
