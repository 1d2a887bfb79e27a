package pku.as.webservices.receivers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.AxisFault;
import org.apache.axis2.ServiceObjectSupplier;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.security.login.LoginClient;
import pku.as.services.security.SecurityContext;

/**
 * The object of an EJB service (services.xml of ServiceXmlGenerator): the bean of parameter
 * beanJndiName, looked up in the server's JNDI; with homeInterfaceName (EJB 2.0) the name is the
 * home, whose create() gives the bean. When the service names a securityRealm, each call logs in to
 * that realm as the user of the SOAP request's HTTP Basic credentials, and logs out after it.
 */
public class EJBServiceObjectSupplier implements ServiceObjectSupplier {
	private static Log log = LogFactory.getLog(EJBServiceObjectSupplier.class);

	public Object getServiceObject(AxisService service) throws AxisFault {
		String jndiName = parameter(service, "beanJndiName");
		try {
			Object bean = new InitialContext().lookup(jndiName);
			boolean home = parameter(service, "homeInterfaceName") != null;
			Class remote;
			if (home) {
				remote = bean.getClass().getMethod("create").getReturnType();
			} else {
				remote = remoteInterface(bean.getClass(), parameter(service, "remoteInterfaceName"));
			}
			Caller caller = new Caller(bean, home);
			String realm = parameter(service, "securityRealm");
			if (realm != null) {
				caller.login(realm, MessageContext.getCurrentMessageContext());
			}
			return Proxy.newProxyInstance(remote.getClassLoader(), new Class[] { remote }, caller);
		} catch (Exception e) {
			log.error("Cannot reach the bean " + jndiName + " of service " + service.getName(), e);
			throw AxisFault.makeFault(e);
		}
	}

	private static String parameter(AxisService service, String name) {
		Parameter p = service.getParameter(name);
		return p == null ? null : ((String) p.getValue()).trim();
	}

	/**
	 * The interface named name among those the looked-up object implements.
	 */
	private static Class remoteInterface(Class c, String name) throws ClassNotFoundException {
		for (; c != null; c = c.getSuperclass()) {
			for (Class i : c.getInterfaces()) {
				if (i.getName().equals(name)) {
					return i;
				}
			}
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Calls the bean, inside a login when the request carried credentials for the realm.
	 */
	private static class Caller implements InvocationHandler {
		private final Object bean;

		private final boolean home;

		private String realm;

		private String user;

		private String password;

		Caller(Object bean, boolean home) {
			this.bean = bean;
			this.home = home;
		}

		void login(String realm, MessageContext context) {
			HttpServletRequest request = context == null ? null
					: (HttpServletRequest) context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
			String auth = request == null ? null : request.getHeader("Authorization");
			if (auth == null || !auth.startsWith("Basic ")) {
				return;
			}
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			if (colon > 0) {
				this.realm = realm;
				this.user = pair.substring(0, colon);
				this.password = pair.substring(colon + 1);
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			Object token = realm == null ? null : LoginClient.login(realm, user, password.toCharArray());
			try {
				Object target = home ? bean.getClass().getMethod("create").invoke(bean) : bean;
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			} finally {
				if (realm != null) {
					LoginClient.logout(realm, user, token);
					// the pooled HTTP thread must not carry this identity into another request
					SecurityContext.setPrincipal(null);
					SecurityContext.setCredential(null);
				}
			}
		}
	}
}
