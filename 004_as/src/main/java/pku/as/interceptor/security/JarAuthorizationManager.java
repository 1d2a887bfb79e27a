/*
 * Turns a bean's deployment security settings into JACC policy statements and answers access
 * questions against that policy. translatePolicyStatements writes role or unchecked method
 * permissions, the exclude list and role references into the policy configuration of this
 * manager's context id. It then marks as unchecked every interface method that none of those
 * settings mention. preDispatchDecision and isCallerInRole later build a permission and a
 * protection domain whose principals are the caller's roles, and ask the policy whether the domain
 * implies it.
 */
package pku.as.interceptor.security;

import java.io.File;
import java.lang.reflect.Method;
import java.security.CodeSource;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.jacc.EJBMethodPermission;
import javax.security.jacc.EJBRoleRefPermission;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.invocation.InvocationRequest;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.security.AuthorizationManager;
import pku.as.security.jacc.PolicyContextHandlerData;
import pku.as.security.jacc.PolicyContextHandlerDataFactory;
import pku.as.services.security.SimplePrincipal;

public class JarAuthorizationManager extends AuthorizationManager
{

	private static Log log = LogFactory.getLog(JarAuthorizationManager.class);

	/**
	 * Interface names used in EJBMethodPermission, indexed by the four int constants below; for
	 * example, INTERFACETYPES[LOCAL_HOME_INTERFACE] is "LocalHome".
	 */
	public static String[] INTERFACETYPES =
		{ "Remote", "Local", "Home", "LocalHome" };

	public static int REMOTE_INTERFACE = 0;

	public static int LOCAL_INTERFACE = 1;

	public static int HOME_INTERFACE = 2;

	public static int LOCAL_HOME_INTERFACE = 3;

	/**
	 * Copies of the request type codes, compared with request.getType() in preDispatchDecision.
	 */
	public static final byte BEAN_TYPE = InvocationRequest.BEAN_TYPE;

	public static final byte HOME_TYPE = InvocationRequest.HOME_TYPE;

	public JarAuthorizationManager(String pci,
			pku.as.services.security.SecurityManager sm) {
		
		super(pci, sm);
	}

	/**
	 * translate policy statements from jar to JACC policy statements format
	 * @param bdi the deployment information
	 */
	public void translatePolicyStatements(BeanDeploymentInfo bdi)
	{
		/*
		 * 1. EJBMethodPermission: (1) grant EJBMethodPermission to roles; (2)
		 * grant EJBMethodPermission to unchecked (EJSUncheckedPolicy).
		 */
		translateEJBMethodPermission(bdi);

		/* 2. grant EJBMethodPermission to the ecxcludeList (EJSExcludePolicy). */
		translateExcludeList(bdi);

		/*
		 * 3. translate security role reference in bean's implementation to
		 * EJBRoleRefPermission of the jacc api
		 */
		translateSecurityRoleReference(bdi);

		/*
		 * 4. grant EJBMethodPermission to unchecked if there is a method
		 * permission that is not specified in 1) and 2)
		 */
		translateUnspecifiedMethodPermissions(bdi);
	}

	/**
	 * Decides whether the principal is permitted to invoke the requested
	 * method on the bean.
	 */
	public boolean preDispatchDecision(Object ejb, String ejbName,
			Principal principal, InvocationRequest request)
	{
		Method method = request.getMethod();
		String interfaceType = null;
		byte type = request.getType();
		boolean isRemote = request.isRemote();

		// Request type and locality pick the interface name: a remote bean call is checked as
		// "Remote" and a local home call as "LocalHome". A type matching neither code leaves
		// interfaceType null.
		if (type == BEAN_TYPE && isRemote)
			interfaceType = INTERFACETYPES[REMOTE_INTERFACE];
		else if (type == BEAN_TYPE && !isRemote)
			interfaceType = INTERFACETYPES[LOCAL_INTERFACE];
		else if (type == HOME_TYPE && isRemote)
			interfaceType = INTERFACETYPES[HOME_INTERFACE];
		else if (type == HOME_TYPE && !isRemote)
			interfaceType = INTERFACETYPES[LOCAL_HOME_INTERFACE];

		EJBMethodPermission ejbMethodPermission = new EJBMethodPermission(
				ejbName, interfaceType, method);

		// This also sets the thread's policy context id, which the policy uses when deciding
		// below.
		ProtectionDomain protectionDomain = prepare4PolicyEnforcement(principal);
	    
		/*
		 * add PolicyContextHandlerData so that the policy may query it
		 */
		Object[] arguments = request.getArguments();

		// The call arguments and bean instance are stored in the current handler data and
		// registered with PolicyContext, so policy rules evaluated during implies can read them.
		PolicyContextHandlerData policyContextHandlerData = PolicyContextHandlerDataFactory
				.getCurrent().getPolicyContextHandlerData();

		policyContextHandlerData.setEJBArguments(arguments);

		policyContextHandlerData.setEnterpriseBean(ejb);

		PolicyContext.setHandlerData(policyContextHandlerData);

		// Returns true only if the policy grants the method permission to a domain holding the
		// caller's roles; ContainerSecurityInterceptor refuses the call on false.
		return policy.implies(protectionDomain, ejbMethodPermission);
	}

	public boolean isCallerInRole(String ejbName, String role, Principal principal)
	{
		ProtectionDomain protectionDomain = prepare4PolicyEnforcement(principal);

		// Checked by ejb name and the role name used in the bean's code;
		// translateSecurityRoleReference granted this permission to the linked role.
		EJBRoleRefPermission permission = new EJBRoleRefPermission(ejbName,role);

		return policy.implies(protectionDomain, permission);
	}

	/**
	 * translate EJBMethodPermission in the enterprise bean's jar file
	 * 
	 * @param bdi
	 *            bean's deployment information
	 */
	private void translateEJBMethodPermission(BeanDeploymentInfo bdi)
	{
		Iterator it = bdi.getMethodPermissions().entrySet().iterator();

		while (it.hasNext())
		{

			Map.Entry permissionEntry = (Map.Entry) it.next();

			Method method = (Method) permissionEntry.getKey();

			Set roles = (Set) permissionEntry.getValue();

			// A method exposed on both remote and local interfaces is reported as "Remote_Local"
			// and gets one permission per interface. Any other value is used as the interface name
			// directly.
			String interfaceType = bdi.getInterfaceTypeOfMethod(method);
			
			EJBMethodPermission ejbMethodPermission1 = null;

			EJBMethodPermission ejbMethodPermission2 = null;

			if (interfaceType.equals("Remote_Local"))
			{
				ejbMethodPermission1 = new EJBMethodPermission(bdi.getEjbName(),
						INTERFACETYPES[REMOTE_INTERFACE], method);

				ejbMethodPermission2 = new EJBMethodPermission(bdi.getEjbName(),
						INTERFACETYPES[LOCAL_INTERFACE], method);

			}
			else
				ejbMethodPermission1 = new EJBMethodPermission(bdi.getEjbName(),
						interfaceType, method);

			try
			{
				Iterator rolesIt = roles.iterator();

				while (rolesIt.hasNext())
				{

					String role = (String) rolesIt.next();

					// The reserved name unchecked puts the permission in the unchecked policy,
					// open to any caller; every other name grants it to that role only.
					if (role.equals("unchecked"))
					{

						getPolicyConfiguration().addToUncheckedPolicy(
								ejbMethodPermission1);

						if (ejbMethodPermission2 != null)
							getPolicyConfiguration().addToUncheckedPolicy(
									ejbMethodPermission2);

					}
					else
					{

						getPolicyConfiguration().addToRole(role,
								ejbMethodPermission1);

						if (ejbMethodPermission2 != null)
							getPolicyConfiguration().addToRole(role,
									ejbMethodPermission2);

					}
				}
			}
			catch (PolicyContextException pce)
			{
				// A configuration failure skips the remaining roles of this method, and the loop
				// goes on with the next method.
				log.error("Cannot add EJBMethodPermission to the policy statmenets", pce);
			}

		}
	}

	private void translateExcludeList(BeanDeploymentInfo bdi)
	{
		Set excludeList = bdi.getExcludeList();

		Iterator it = excludeList.iterator();

		while (it.hasNext())
		{
			Method method = (Method) it.next();

			String interfaceType = bdi.getInterfaceTypeOfMethod(method);

			EJBMethodPermission ejbMethodPermission1 = null;
			EJBMethodPermission ejbMethodPermission2 = null;

			// Uses the same Remote_Local split as method permissions, so an excluded method is
			// denied on both interfaces.
			if (interfaceType.equals("Remote_Local"))
			{
				ejbMethodPermission1 = new EJBMethodPermission(bdi.getEjbName(),
						INTERFACETYPES[REMOTE_INTERFACE], method);

				ejbMethodPermission2 = new EJBMethodPermission(bdi.getEjbName(),
						INTERFACETYPES[LOCAL_INTERFACE], method);

			}
			else
				ejbMethodPermission1 = new EJBMethodPermission(bdi.getEjbName(),
						interfaceType, method);

			try
			{

				getPolicyConfiguration().addToExcludedPolicy(
						ejbMethodPermission1);

				if (ejbMethodPermission2 != null)
					getPolicyConfiguration().addToExcludedPolicy(
							ejbMethodPermission2);

			}
			catch (PolicyContextException pce)
			{

				log.error("Cannot add EJBMethodPermission to the exclude policy", pce);
			}
		}

	}

	private void translateSecurityRoleReference(BeanDeploymentInfo bdi)
	{
		Iterator it = bdi.getSecurityRoleMapping().entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry roleRefEntry = (Map.Entry) it.next();

			String roleName = (String) roleRefEntry.getKey();

			String roleLink = (String) roleRefEntry.getValue();

			EJBRoleRefPermission ejbRoleRefPermission = new EJBRoleRefPermission(
					bdi.getEjbName(), roleName);

			try
			{

				// The key is the role name used in the bean's code and the value is the role it
				// links to. Granting the permission to the linked role lets isCallerInRole succeed
				// for users holding that role.
				getPolicyConfiguration().addToRole(roleLink,
						ejbRoleRefPermission);

			}
			catch (PolicyContextException pce)
			{

				log
						.error("Cannot add EJBRoleRefPermission to the policy statements", pce);
			}
		}

	}

	/**
	 * Must run after the other translation steps, because it reads the same method permission map
	 * and exclude list to find the methods neither of them covered.
	 */
	private void translateUnspecifiedMethodPermissions(BeanDeploymentInfo bdi)
	{
		Class homeInterface = bdi.getHomeInterface();

		if (homeInterface != null)
			createUnspecifiedMethodPermissions(homeInterface, bdi,
					HOME_INTERFACE);

		Class localHomeInterface = bdi.getLocalHomeInterface();

		if (localHomeInterface != null)
			createUnspecifiedMethodPermissions(localHomeInterface, bdi,
					LOCAL_HOME_INTERFACE);

		Class remoteInterface = bdi.getRemoteInterface();

		if (remoteInterface != null)
			createUnspecifiedMethodPermissions(remoteInterface, bdi,
					REMOTE_INTERFACE);

		Class localInterface = bdi.getLocalInterface();

		if (localInterface != null)
			createUnspecifiedMethodPermissions(localInterface, bdi,
					LOCAL_INTERFACE);

	}

	/**
	 * Every public method of the interface, inherited ones included, that is neither excluded nor
	 * a key of the method permission map becomes unchecked under this interface name. For example,
	 * a remote method with no permission entry becomes callable by anyone.
	 */
	private void createUnspecifiedMethodPermissions(Class iface,
			BeanDeploymentInfo bdi, int interfaceType)
	{

		Method[] methods = iface.getMethods();

		for (int i = 0; i < methods.length; i++)
		{

			Set excludeList = bdi.getExcludeList();

			if (!excludeList.contains(methods[i]))
			{
				HashMap methodPermissionsMap = bdi.getMethodPermissions();

				// Matching uses Method equality, which compares the declaring class, so a key
				// declared on another class than the reflected method does not match.
				if (!methodPermissionsMap.containsKey(methods[i]))
				{

					EJBMethodPermission ejbMethodPermission = new EJBMethodPermission(
							bdi.getEjbName(), INTERFACETYPES[interfaceType],
							methods[i]);

					try
					{

						getPolicyConfiguration().addToUncheckedPolicy(
								ejbMethodPermission);

					}
					catch (PolicyContextException pce)
					{

						log.error("Cannot add EJBMethodPermission to the policy statmenets", pce);
					}

				}
			}

		}
	}

	/**
	 * set the context id of the policy to be accessed, initialize the policy
	 * context and create the protection domain used for policy enforcement
	 */
	private ProtectionDomain prepare4PolicyEnforcement(Principal principal)
	{
		/* set the context id of the policy to be accessed */
		PolicyContext.setContextID(policyContextIdentifier);

		/* we do not concern of the authority that signs the bean */
		CodeSource codesource = null;

		try
		{
			// The code source URL is built by treating the context id as a file path, with no
			// certificates attached.
			File file = new File( policyContextIdentifier);
			codesource = new CodeSource( file.toURL(), (Certificate[] ) null);
		}
		catch (Exception e)
		{
			// If building the URL fails, the error is logged and the domain is created with a null
			// code source.
			log.error(e);
		}

	    /* get all roles that belongs to a give user */
	    Collection roles = getSecurityManager().getRolesOfUser(principal);
	        
	    /* create principals[] for a protection domain */
	    SimplePrincipal[] principals = new SimplePrincipal[roles.size()];
	        
	    // Adds one principal per role of the user; roles {admin, clerk} give a two-element array.
	    // The user's own principal is not added, so decisions depend on roles alone.
	    int i = 0;
	 
	    Iterator it = roles.iterator();
	    
	    while (it.hasNext()) {
	        principals[i++] = new SimplePrincipal((String)it.next());
	    }
	    
		/* create protection domain for a principal and its roles */
		return new ProtectionDomain(codesource,
				null, null, principals);
	}

}
