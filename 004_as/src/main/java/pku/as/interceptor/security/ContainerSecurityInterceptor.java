package pku.as.interceptor.security;

import java.rmi.AccessException;
import java.security.Policy;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.AccessLocalException;
import javax.ejb.EJBAccessException;
import javax.ejb.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonContainer;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.services.security.PkuasAuthorizationManager;
import pku.as.services.security.SecurityContext;
import pku.as.services.security.SimplePrincipal;

/**
 * Server side of the security check. It authenticates and authorizes each call when the
 * application names a realm, then applies the bean's run-as role.
 */
public class ContainerSecurityInterceptor extends ContainerAwareInterceptor
{
	private static final Log logger = LogFactory
			.getLog(ContainerSecurityInterceptor.class);

	private static final long serialVersionUID = 3836354782077789055L;

	/** The beans of each shared authorization manager that have not shut down yet. */
	private static final Map<PkuasAuthorizationManager, Integer> beansOfManager = 
		new HashMap<PkuasAuthorizationManager, Integer>();

	/** associate to the security manager of the domain to which this container belongs */
	private pku.as.services.security.SecurityManager securityManager;
	
	protected Principal runAsRole;

	public ContainerSecurityInterceptor()
	{
		/* nothing need to do here */
	}

	public void setContainer(CommonContainer con)
	{
		super.setContainer(con);
	}

	public void init()
	{
		
		// A null or empty realm leaves securityManager null. intercept then only records the
		// caller identity and performs no checks.
		String realm = container.getBDI().getAppInfo().getRealm();
		
		if (realm != null && !realm.equals("")) {
			/* only the application asks for the security service enabled, we can
			 * initialize the securityManager
			 */
			securityManager = container.getSecurityManagerFactory()
				.getSecurityManager(realm);
			
			String policyContextIdentifier = container.getBDI().getModuleName();
			
			/* load the policy statements from the beans' deployment into policy context */
			JarAuthorizationManager authorizationManager = null;
			
			// Authorization managers are keyed by module name inside a security manager. Beans of
			// one module share a manager, and each bean adds its own statements to it.
			if (!securityManager.containsAuthorizationManager(policyContextIdentifier)) {
				
				authorizationManager = 
					new JarAuthorizationManager(policyContextIdentifier, securityManager);
				
				securityManager.putAuthorizationManager(policyContextIdentifier,
						authorizationManager);

			} else {
				
				authorizationManager = (JarAuthorizationManager) 
					securityManager.getAuthorizationManager(policyContextIdentifier);
				
			}
			
			authorizationManager.translatePolicyStatements(container.getBDI());
			synchronized (beansOfManager) {
				Integer beans = beansOfManager.get(authorizationManager);
				beansOfManager.put(authorizationManager, beans == null ? 1 : beans + 1);
			}
			
		} else {
			securityManager = null;
		}
		
		
		// runAsRole stays null unless the deployment names a run-as role.
		String roleName = container.getBDI().getRunasRoleName();
	    if (roleName != null) {
	    	runAsRole = new SimplePrincipal(container.getBDI().getRunasRoleName());
	    }

	}

	/**
	 * Called when the container is shutting down.
	 * 
	 */
	public void shutdown()
	{
		if (securityManager != null) {
			
			String policyContextIdentifier = container.getBDI().getModuleName();
			
			// The manager is shared by every bean of the module: the last bean to shut down
			// removes it.
			PkuasAuthorizationManager authorizationManager = 
				securityManager.getAuthorizationManager(policyContextIdentifier);
			synchronized (beansOfManager) {
				Integer beans = beansOfManager.remove(authorizationManager);
				if (beans != null && beans > 1) {
					beansOfManager.put(authorizationManager, beans - 1);
					return;
				}
			}
			securityManager.removeAuthorizationManager(policyContextIdentifier);
			
			/* policy is changed, need to notify the runtime */
			Policy.getPolicy().refresh();
		}
	}

	public String getName()
	{
		return "Security Server Interceptor";
	}

	public Object intercept(InvocationRequest request) throws Exception
	{
		// The caller identity is set inside this pushed context. The finally pops it after the
		// rest of the chain returns.
		SecurityContext.push();
		
		if (securityManager == null) {
			/* no security realm for this ejb container, assume that
			 * it doesn't need to be protected, the security interceptor just
			 * store the user identity.
			 */
			SecurityContext.setPrincipal((Principal)request.getServiceContext(ServiceContext.PRINCIPAL_ID));
			SecurityContext.setCredential(request.getServiceContext(ServiceContext.CREDENTIAL_ID));
			
		} else if (isTimeout(request)) {
			/* the container calls the bean's timeout method for a timer: there is no caller
			 * to authenticate or authorize */
			
		} else { /* do security jobs as follows */
			
			try {
				/* authentication */
				securityAuthentication(request);
				
				/* authorization check */
				securityAuthorization(request);
			} catch (Exception e) {
				// the call goes no further: restore the identity pushed above
				SecurityContext.pop();
				throw e;
			}
		}	
		
	    /* take the given identity */
	    if (runAsRole != null) {
	    	// Pushed only after authentication and authorization have used the caller's own
	    	// identity, so only downstream calls run under the run-as role.
	    	SecurityContext.pushRunAsRole(runAsRole);
	    }
	    
		try {
			return getNext().intercept(request);
		} finally {
			SecurityContext.pop();
			
			if (runAsRole != null) {
				SecurityContext.popRunAsRole();
			}
		}

	}

	/**
	 * Failures map by EJB version. 3.0 throws EJBAccessException, while older versions throw
	 * java.rmi.AccessException for remote calls and AccessLocalException for local ones.
	 */
	private void securityAuthentication(InvocationRequest request) throws Exception 
	{
		Principal principal = (Principal)request.getServiceContext(ServiceContext.PRINCIPAL_ID);
		Object credential = request.getServiceContext(ServiceContext.CREDENTIAL_ID);
		
		try {
			
			securityManager.authenticateByToken(principal, credential, container.getBeanName());
			
			/* store the identity of the caller */
			SecurityContext.setPrincipal(principal);
			SecurityContext.setCredential(credential);
			
		} catch (Exception e) {
			String msg = "Authentication exception, domain="
					+ securityManager.getRealmName() + ",principal=" + principal
					+ ",info=" + e.toString();
			logger.info( msg );
			
			EJBVersion ejbVersion = container.getVersion();
			
			if (ejbVersion == EJBVersion.V3_0) {
				throw new EJBAccessException(msg);
			} else {
				if (request.isRemote()) {
					throw new AccessException(msg);
				} else {
					throw new AccessLocalException(msg);
				}
			}
		}

	}

	/**
	 * A timeout call names a method of the bean class itself that takes one javax.ejb.Timer; a
	 * client's call names a method of an interface.
	 */
	private boolean isTimeout(InvocationRequest request)
	{
		Class[] params = request.getMethod().getParameterTypes();
		Class declaring = request.getMethod().getDeclaringClass();
		return params.length == 1 && params[0] == Timer.class && !declaring.isInterface()
				&& declaring.isAssignableFrom(container.getBDI().getBeanClass());
	}

	private void securityAuthorization(InvocationRequest request) throws Exception
	{
	    Principal principal = (Principal)request.getServiceContext(ServiceContext.PRINCIPAL_ID);
	    
	    EJBVersion ejbVersion = null;
	    
	    String ejbName = null;
		Object ejb = null;
		try {
			CommonEJBContext ejbContext = request.getInstance();
			ejb = ejbContext.getBean();
			ejbName = container.getBDI().getEjbName();
			ejbVersion = container.getVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String policyContextIdentifier = container.getBDI().getModuleName();
		
		PkuasAuthorizationManager authorizationManager = 
			securityManager.getAuthorizationManager(policyContextIdentifier);
	    
		// When the module has no authorization manager, the call is refused.
		if (authorizationManager == null 
				|| !((JarAuthorizationManager)authorizationManager)
					.preDispatchDecision(ejb, ejbName, principal, request)) {
			String msg = "EJBMethodPermission(methodName ="
					+ request.getMethod().getName()
					+ ") has not been granted to the principal(principalName="
					+ principal + ").";
			logger.info(msg);
			
			if (ejbVersion == EJBVersion.V3_0) {
				throw new EJBAccessException(msg);
			} else {
				if (request.isRemote()) {
					throw new AccessException(msg);
				} else {
					throw new AccessLocalException(msg);
				}
			}
		}
	}
}
