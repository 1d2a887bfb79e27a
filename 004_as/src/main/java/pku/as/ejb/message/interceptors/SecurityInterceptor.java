package pku.as.ejb.message.interceptors;

import java.security.Principal;

import javax.interceptor.InvocationContext;

import pku.as.ejb.message.MessageDrivenContainer;
import pku.as.services.security.SecurityContext;
import pku.as.services.security.SimplePrincipal;

/**
 * A message has no caller to check. When the deployment names a run-as role, the bean runs under
 * it, so its calls to other beans carry that role.
 */
public class SecurityInterceptor implements Interceptor {

	private Principal runAsRole;

	public void init(MessageDrivenContainer container) {
		String role = container.getBDI().getRunasRoleName();
		if (role != null) {
			runAsRole = new SimplePrincipal(role);
		}
	}

	public Object intercept(InvocationContext ctx) throws Exception {
		if (runAsRole == null) {
			return ctx.proceed();
		}
		SecurityContext.pushRunAsRole(runAsRole);
		try {
			return ctx.proceed();
		} finally {
			SecurityContext.popRunAsRole();
		}
	}
}
