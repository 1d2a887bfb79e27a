package pku.as.interceptor.security;

import java.security.Principal;

import pku.as.container.invocation.Interceptor;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.ServiceContext;
import pku.as.services.security.SecurityContext;

/**
 * Attaches the caller's principal under service context id PRINCIPAL_ID and the credential under
 * CREDENTIAL_ID. ContainerSecurityInterceptor reads them back by the same ids. Null values are not
 * attached.
 */
public class ClientSecurityInterceptor extends Interceptor {

	private static final long serialVersionUID = 1024658124180212168L;

	public Object intercept(InvocationRequest request) throws Exception {
		
		/* add principal and credential to service contexts of the request */
		Principal principal = SecurityContext.getPrincipal();

		if (principal != null)
			request.addServiceContext(ServiceContext.PRINCIPAL_ID, principal);

		Object credential = SecurityContext.getCredential();

		if (credential != null)
			request.addServiceContext(ServiceContext.CREDENTIAL_ID, credential);
		
		return getNext().intercept(request);
	}
	
	public String getName()
	{
		return "Security Client Interceptor";
	}

}
