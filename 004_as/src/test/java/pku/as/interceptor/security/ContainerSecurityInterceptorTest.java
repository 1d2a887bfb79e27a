/*
 * Tests ContainerSecurityInterceptor and the session context's role check in realm "r", which is
 * served by one shared PkuasSecurityManager. The static block installs the JACC policy
 * configuration factory and PkuasPolicy once. Each container is a StatefulContainer over a cglib
 * proxy of BeanDeploymentInfo for a bean of module calc.jar, and its security manager factory
 * returns sm only for realm "r". The interceptor's next step is a stub that returns "done", so a
 * result of "done" means the call was authorized. An audit call carries the caller's principal and
 * a token as service contexts.
 */
package pku.as.interceptor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Policy;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.ejb.EJBAccessException;
import javax.transaction.TransactionManager;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonEJBContext;
import pku.as.container.invocation.InvocationRequest;
import pku.as.ejb.stateful.StatefulContainer;
import pku.as.ejb.stateful.StatefulEJBContext;
import pku.as.interceptor.tx.TxFactory;
import pku.as.invocation.InvocationRequestImpl;
import pku.as.invocation.server.ContainerAwareInterceptor;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.impl.ApplicationInfoImpl;
import pku.as.security.PkuasSecurityManager;
import pku.as.security.jacc.provider.PkuasPolicy;
import pku.as.services.security.SecurityContext;
import pku.as.services.security.SecurityManagerFactory;
import pku.as.services.security.SimplePrincipal;
import pku.as.services.transaction.TransactionServiceInterface;

/**
 * Authorization of bean calls and role checks in a module of a secured application (realm "r",
 * where admin has the role manager).
 */
public class ContainerSecurityInterceptorTest {

	public interface Calc {
		int add(int a, int b);

		String audit();
	}

	/**
	 * Accepts every token, so the outcome of a call depends on authorization alone.
	 */
	private static final PkuasSecurityManager sm = new PkuasSecurityManager("r") {
		public boolean authenticateByToken(Principal principal, Object token, String calleeName) {
			return true;
		}
	};

	static {
		// Set in the static initializer, before any test builds a container or interceptor, so
		// that the policy configuration factory named here is in place from the first use.
		System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
				"pku.as.security.jacc.provider.PkuasPolicyConfigurationFactory");
		Policy.setPolicy(new PkuasPolicy());
		// Gives user admin the role manager; alice has no entry and so holds no role.
		sm.setUser2RolesMapping(new HashMap<String, Collection<String>>(Collections.singletonMap("admin",
				(Collection<String>) Arrays.asList("manager"))));
	}

	/**
	 * A bean of module calc.jar whose audit() needs the role manager; realm null means an
	 * application without security.
	 */
	private static StatefulContainer container(final String ejbName, final String realm) throws Exception {
		// Only audit is restricted, to role manager; add has no entry in the permissions.
		final HashMap<Method, Object> permissions = new HashMap<Method, Object>();
		permissions.put(Calc.class.getMethod("audit"), new HashSet<String>(Arrays.asList("manager")));
		BeanDeploymentInfo bdi = (BeanDeploymentInfo) Enhancer.create(BeanDeploymentInfo.class,
				new MethodInterceptor() {
					public Object intercept(Object o, Method m, Object[] a, MethodProxy p) {
						String n = m.getName();
						if (n.equals("getAppInfo"))
							return new ApplicationInfoImpl("app") {
								public String getRealm() {
									return realm;
								}
							};
						if (n.equals("getEjbName"))
							return ejbName;
						if (n.equals("getModuleName"))
							return "calc.jar";
						if (n.equals("getBeanClass"))
							return Object.class;
						if (n.equals("getRemoteInterface"))
							return Calc.class;
						if (n.equals("getInterfaceTypeOfMethod"))
							return "Remote";
						if (n.equals("getMethodPermissions"))
							return permissions;
						if (n.equals("getExcludeList"))
							return new HashSet<Object>();
						if (n.equals("getSecurityRoleMapping"))
							return new HashMap<Object, Object>();
						if (n.equals("getVersion"))
							return EJBVersion.V3_0;
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		StatefulContainer container = new StatefulContainer(null, bdi);
		container.setSecurityManagerFactory((SecurityManagerFactory) Proxy.newProxyInstance(
				Calc.class.getClassLoader(), new Class[] { SecurityManagerFactory.class },
				(p, m, a) -> "r".equals(a[0]) ? sm : null));
		return container;
	}

	private static ContainerSecurityInterceptor interceptor(String ejbName) throws Exception {
		ContainerSecurityInterceptor interceptor = new ContainerSecurityInterceptor();
		interceptor.setContainer(container(ejbName, "r"));
		interceptor.init();
		// The stub stands for the bean and ends the chain, so any call the interceptor lets
		// through returns "done".
		interceptor.setNext(new ContainerAwareInterceptor() {
			public void init() {
			}

			public void shutdown() {
			}

			public String getName() {
				return "bean";
			}

			public Object intercept(InvocationRequest request) {
				return "done";
			}
		});
		return interceptor;
	}

	private static Object audit(ContainerSecurityInterceptor interceptor, String user) throws Exception {
		// A remote call of audit with no arguments. The instance is a proxy that answers every
		// call with null, and the principal and token are added under service context keys 1001
		// and 1002.
		InvocationRequest request = new InvocationRequestImpl(null, Calc.class.getMethod("audit"), new Object[0]);
		request.setIsRemote(true);
		request.setInstance((CommonEJBContext) Proxy.newProxyInstance(Calc.class.getClassLoader(),
				new Class[] { CommonEJBContext.class }, (p, m, a) -> null));
		request.addServiceContext(1001, new SimplePrincipal(user));
		request.addServiceContext(1002, "token");
		return interceptor.intercept(request);
	}

	/**
	 * Another bean of the module shuts down: the module's permissions still decide the calls of
	 * this one, and a refused caller's identity does not stay on the thread.
	 */
	@Test
	public void permissionsOfAModuleOutliveOneOfItsBeans() throws Exception {
		ContainerSecurityInterceptor calc = interceptor("Calc");
		ContainerSecurityInterceptor other = interceptor("Other");
		// Disposes the policy configurations and shuts down Other, so Calc's calls are decided
		// after another bean of the same module is gone.
		sm.policyConfigurationsPostDispose();
		other.shutdown();

		// Saves the thread's principal so the test can check that the refused call leaves it
		// unchanged.
		Principal before = SecurityContext.getPrincipal();
		try {
			audit(calc, "alice");
			fail();
		} catch (EJBAccessException expected) {
		}
		assertEquals(before, SecurityContext.getPrincipal());
		// admin holds manager, so the same call now reaches the stub.
		assertEquals("done", audit(calc, "admin"));
		calc.shutdown();
	}

	/**
	 * Without a security manager (an application without a realm) or without the module's
	 * authorization manager, the caller holds no role.
	 */
	@Test
	public void noRoleWithoutAuthorization() throws Exception {
		// The same transaction service as in StatefulInstanceManagerTest, whose TransactionManager
		// answers every call with null; it is installed before any StatefulEJBContext is created.
		TxFactory.setTransactionService((TransactionServiceInterface) Proxy.newProxyInstance(
				Calc.class.getClassLoader(), new Class[] { TransactionServiceInterface.class },
				(p, m, a) -> m.getName().equals("getTransactionManager") ? Proxy.newProxyInstance(
						Calc.class.getClassLoader(), new Class[] { TransactionManager.class },
						(p2, m2, a2) -> null) : null));
		// With realm null the factory gives no security manager, so the context reports no role.
		assertFalse(new StatefulEJBContext(container("Calc", null)).getEJBContext().isCallerInRole("manager"));
		// Even with sm for realm "r", isCallerInRole answers false here, as the test description
		// expects when the module has no authorization manager.
		assertFalse(new StatefulEJBContext(container("Calc", "r")).getEJBContext().isCallerInRole("manager"));
	}
}
