/*
 * Checks ApplicationInfoImpl's descriptor parsers by feeding them XML strings and annotated nested
 * classes, then reading back the BeanDeploymentInfo they build. Each bean test keeps the same
 * order: buildApplication names module m.jar, buildPkuas and buildEjbJar (or buildBMI for
 * annotations) load that module's metadata, buildComponents creates the bean infos, and init (with
 * bind in some tests) runs before anything is read. The class loader registered for m.jar through
 * addEjbCL is the one the descriptors' class names are resolved with. Implementing TransactionType
 * lets the tests use the transaction constants unqualified.
 */
package pku.as.metadata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.CreateException;
import javax.ejb.EJB;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.mail.Session;
import javax.naming.LinkRef;
import javax.sql.DataSource;

import org.junit.Test;

import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.DeploymentException;
import pku.as.metadata.SessionAware;
import pku.as.metadata.TransactionType;

/**
 * The descriptor parsers: an EJB 2.0 module (ejb-jar.xml and pkuas-ejb.xml), an EJB 3.0 module
 * (annotations) and the application's security.xml and application.xml.
 */
public class ApplicationInfoImplTest implements TransactionType {

	/**
	 * The EJB 2.0 bean Calc: add is overloaded so that container-transaction entries can be told
	 * apart by their method-params.
	 */
	public interface CalcHome extends EJBHome {
		Calc create() throws CreateException, RemoteException;
	}

	public interface Calc extends EJBObject {
		int add(int a, int b) throws RemoteException;

		String add(String a, String b) throws RemoteException;

		int sub(int a, int b) throws RemoteException;
	}

	/**
	 * The local views are used only by the method-intf test, which needs a bean with the same
	 * method names on both its remote and local interfaces.
	 */
	public interface CalcLocalHome extends EJBLocalHome {
		CalcLocal create() throws CreateException;
	}

	public interface CalcLocal extends EJBLocalObject {
		int sub(int a, int b);
	}

	/**
	 * The first test expects Calc.add(int, int) to map to this class's add(int, int), so the
	 * overloads must keep matching signatures.
	 */
	public static class CalcBean implements SessionBean {
		public void ejbCreate() {
		}

		public int add(int a, int b) {
			return a + b;
		}

		public String add(String a, String b) {
			return a + b;
		}

		public int sub(int a, int b) {
			return a - b;
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}

		public void ejbRemove() {
		}

		public void setSessionContext(SessionContext ctx) {
		}
	}

	/**
	 * The EJB 3.0 bean has no descriptor: its annotations are all the metadata buildBMI gets.
	 */
	@Remote
	public interface Greeter {
		String greet(String name);

		void audit();
	}

	@Local
	public interface GreeterLocal {
		String greet(String name);
	}

	/**
	 * The name Greeter is what getEjbName returns and the base of the expected JNDI names
	 * Greeter@Remote and Greeter@Local.
	 */
	@Stateless(name = "Greeter")
	@TransactionManagement(TransactionManagementType.CONTAINER)
	public static class GreeterBean implements Greeter, GreeterLocal {
		@EJB
		GreeterLocal self;

		/**
		 * The test expects ds linked to jdbc_1 and mail, a mail Session, linked to java:Mail.
		 */
		@Resource
		DataSource ds;

		@Resource
		Session mail;

		/**
		 * greet expects REQUIRES_NEW from this annotation, while audit, which has none, expects
		 * REQUIRED; audit's RolesAllowed gives it the set {auditor} and greet gets no permission
		 * entry.
		 */
		@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
		public String greet(String name) {
			return "hello " + name;
		}

		@RolesAllowed("auditor")
		public void audit() {
		}
	}

	/**
	 * One stateless, container-managed session bean Calc. Without method-params, the permission
	 * for add covers both overloads with {admin, clerk}; sub gets {admin}; Home "*" is unchecked.
	 * The transactions set Required for every method, RequiresNew for Remote add(String, String),
	 * whose params are written once short and once fully qualified and are both expected to match
	 * String, and NotSupported for Home create.
	 */
	private static final String EJB_JAR = "<ejb-jar><enterprise-beans><session>"
			+ "<ejb-name>Calc</ejb-name>"
			+ "<home>" + CalcHome.class.getName() + "</home>"
			+ "<remote>" + Calc.class.getName() + "</remote>"
			+ "<ejb-class>" + CalcBean.class.getName() + "</ejb-class>"
			+ "<session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
			+ "<resource-ref><res-ref-name>jdbc/calc</res-ref-name><res-type>javax.sql.DataSource</res-type></resource-ref>"
			+ "</session></enterprise-beans><assembly-descriptor>"
			+ "<method-permission><role-name>admin</role-name><role-name>clerk</role-name>"
			+ "<method><ejb-name>Calc</ejb-name><method-name>add</method-name></method></method-permission>"
			+ "<method-permission><role-name>admin</role-name>"
			+ "<method><ejb-name>Calc</ejb-name><method-name>sub</method-name></method></method-permission>"
			+ "<method-permission><unchecked/>"
			+ "<method><ejb-name>Calc</ejb-name><method-intf>Home</method-intf><method-name>*</method-name></method></method-permission>"
			+ "<container-transaction><method><ejb-name>Calc</ejb-name><method-name>*</method-name></method>"
			+ "<trans-attribute>Required</trans-attribute></container-transaction>"
			+ "<container-transaction><method><ejb-name>Calc</ejb-name><method-intf>Remote</method-intf>"
			+ "<method-name>add</method-name><method-params><method-param>String</method-param>"
			+ "<method-param>java.lang.String</method-param></method-params></method>"
			+ "<trans-attribute>RequiresNew</trans-attribute></container-transaction>"
			+ "<container-transaction><method><ejb-name>Calc</ejb-name><method-intf>Home</method-intf>"
			+ "<method-name>create</method-name></method>"
			+ "<trans-attribute>NotSupported</trans-attribute></container-transaction>"
			+ "</assembly-descriptor></ejb-jar>";

	/**
	 * Gives Calc the JNDI name CalcHome and maps its resource reference jdbc/calc to jdbc_1;
	 * initEjb20 reuses it, so its beans must also be named Calc.
	 */
	private static final String PKUAS_EJB = "<pkuas-ejb-jar><ejb><ejb-name>Calc</ejb-name>"
			+ "<jndi-name>CalcHome</jndi-name>"
			+ "<resource-ref><res-ref-name>jdbc/calc</res-ref-name><jndi-name>jdbc_1</jndi-name></resource-ref>"
			+ "</ejb></pkuas-ejb-jar>";

	/**
	 * getBytes uses the platform's default charset; the XML here is plain ASCII.
	 */
	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	/**
	 * The module name m.jar must match the ejb element given to buildApplication, and this test's
	 * class loader is what finds the nested classes named in the XML.
	 */
	private static ApplicationInfoImpl newApp() {
		ApplicationInfoImpl info = new ApplicationInfoImpl("target/apps/demo.ear");
		info.addEjbCL("m.jar", ApplicationInfoImplTest.class.getClassLoader());
		return info;
	}

	@Test
	public void ejb20ModuleGivesTransactionAttributesAndPermissionsPerMethod() throws Exception {
		ApplicationInfoImpl info = newApp();
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		info.buildPkuas("m.jar", in(PKUAS_EJB));
		info.buildEjbJar("m.jar", in(EJB_JAR));
		info.buildComponents();
		// Calc is the only bean, so it is the first component.
		BeanDeploymentInfo bdi = info.getComponentList().get(0);
		bdi.init();
		bdi.bind();

		assertEquals("CalcHome", bdi.getJndiName());
		assertEquals("CalcHome", info.getEjbName2Jndi().get("Calc"));
		// 0 is the type expected for this stateless session bean; the entity test expects 2.
		assertEquals(0, bdi.getEjbType());
		assertTrue(!((SessionAware) bdi).isBeanManagedTx());

		Method addInt = Calc.class.getMethod("add", int.class, int.class);
		Method addString = Calc.class.getMethod("add", String.class, String.class);
		Method sub = Calc.class.getMethod("sub", int.class, int.class);
		Method create = CalcHome.class.getMethod("create");
		// "*" gives Required; a named method with matching params and interface wins over it
		assertEquals(REQUIRED, bdi.getTransactionType(addInt));
		assertEquals(REQUIRES_NEW, bdi.getTransactionType(addString));
		// Home create takes NotSupported from its Home entry, not Required from "*".
		assertEquals(NOT_SUPPORTED, bdi.getTransactionType(create));
		assertEquals(CalcBean.class.getMethod("add", int.class, int.class), bdi.getMethodMapping().get(addInt));

		// Compared as sets, so the order of the role-name elements does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("admin", "clerk")), bdi.getMethodPermissions().get(addInt));
		assertEquals(Collections.singleton("admin"), bdi.getMethodPermissions().get(sub));
		// The unchecked element shows up as the role name "unchecked".
		assertEquals(Collections.singleton("unchecked"), bdi.getMethodPermissions().get(create));

		// The ejb-jar reference name jdbc/calc resolves through the pkuas-ejb.xml entry to its
		// jndi-name jdbc_1.
		assertEquals("jdbc_1", ((pku.as.metadata.ResourceRefMetaData) bdi.getResRefMapping().get("jdbc/calc"))
				.getResourceName());
	}

	/**
	 * With no "*" entry, only methods named with a matching method-intf get an attribute: Remote
	 * sub gives REQUIRES_NEW while the same sub on CalcLocal gives NONE, and LocalHome create
	 * gives MANDATORY while Home create gives NONE.
	 */
	@Test
	public void methodIntfSelectsTheInterfaceOfABeanWithLocalAndRemoteViews() throws Exception {
		BeanDeploymentInfo bdi = initEjb20("<home>" + CalcHome.class.getName() + "</home>"
				+ "<remote>" + Calc.class.getName() + "</remote>"
				+ "<local-home>" + CalcLocalHome.class.getName() + "</local-home>"
				+ "<local>" + CalcLocal.class.getName() + "</local>",
				"<container-transaction><method><ejb-name>Calc</ejb-name><method-intf>Remote</method-intf>"
						+ "<method-name>sub</method-name></method><trans-attribute>RequiresNew</trans-attribute></container-transaction>"
						+ "<container-transaction><method><ejb-name>Calc</ejb-name><method-intf>LocalHome</method-intf>"
						+ "<method-name>create</method-name></method><trans-attribute>Mandatory</trans-attribute></container-transaction>");
		assertEquals(REQUIRES_NEW, bdi.getTransactionType(Calc.class.getMethod("sub", int.class, int.class)));
		assertEquals(NONE, bdi.getTransactionType(CalcLocal.class.getMethod("sub", int.class, int.class)));
		assertEquals(MANDATORY, bdi.getTransactionType(CalcLocalHome.class.getMethod("create")));
		assertEquals(NONE, bdi.getTransactionType(CalcHome.class.getMethod("create")));
	}

	@Test
	public void unknownTransAttributeFailsTheDeployment() throws Exception {
		try {
			// The misspelled trans-attribute is expected to make init throw a RuntimeException
			// naming the bad value; fail throws an AssertionError, which this catch does not take,
			// so a deployment that passes fails the test.
			initEjb20("<home>" + CalcHome.class.getName() + "</home><remote>" + Calc.class.getName() + "</remote>",
					"<container-transaction><method><ejb-name>Calc</ejb-name><method-name>*</method-name></method>"
							+ "<trans-attribute>Requierd</trans-attribute></container-transaction>");
			fail("deployed with an unknown trans-attribute");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("Requierd"));
		}
	}

	/**
	 * Initializes the stateless session bean Calc (CalcBean) of an EJB 2.0 module with these
	 * interface elements and assembly descriptor.
	 */
	private static BeanDeploymentInfo initEjb20(String interfaces, String assembly) throws Exception {
		ApplicationInfoImpl info = newApp();
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		// bind is not called, so tests using this helper read only what init has set.
		info.buildPkuas("m.jar", in(PKUAS_EJB));
		info.buildEjbJar("m.jar", in("<ejb-jar><enterprise-beans><session><ejb-name>Calc</ejb-name>" + interfaces
				+ "<ejb-class>" + CalcBean.class.getName() + "</ejb-class><session-type>Stateless</session-type>"
				+ "<transaction-type>Container</transaction-type></session></enterprise-beans>"
				+ "<assembly-descriptor>" + assembly + "</assembly-descriptor></ejb-jar>"));
		info.buildComponents();
		BeanDeploymentInfo bdi = info.getComponentList().get(0);
		bdi.init();
		return bdi;
	}

	@Test
	public void ejb30ModuleIsReadFromAnnotations() throws Exception {
		ApplicationInfoImpl info = newApp();
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		// The classes take the place of ejb-jar.xml; GreeterLocal is left out of the list, yet the
		// bean is expected to get a local view through it.
		info.buildBMI("m.jar", Arrays.asList(new Class[] { Greeter.class, GreeterBean.class }), null);
		info.buildComponents();
		BeanDeploymentInfo bdi = info.getComponentList().get(0);
		bdi.init();
		bdi.bind();

		assertEquals("Greeter", bdi.getEjbName());
		assertEquals("Greeter@Remote", bdi.getJndiName());
		assertEquals("Greeter@Local", bdi.getLocalJndiName());
		// The remote JNDI name list holds the remote interface's class name.
		assertEquals(Arrays.asList(Greeter.class.getName()), bdi.getRemoteBeanJndiNames());

		Method greet = Greeter.class.getMethod("greet", String.class);
		Method audit = Greeter.class.getMethod("audit");
		assertEquals(REQUIRES_NEW, bdi.getTransactionType(greet));
		assertEquals(REQUIRED, bdi.getTransactionType(audit));
		assertEquals(Collections.singleton("auditor"), bdi.getMethodPermissions().get(audit));
		assertNull(bdi.getMethodPermissions().get(greet));

		String prefix = GreeterBean.class.getName() + "/";
		assertEquals(GreeterBean.class.getName() + "_" + GreeterLocal.class.getName() + "@Local",
				bdi.getEjbRefMapping().get(prefix + "self"));
		assertEquals("jdbc_1", ((LinkRef) bdi.getResourseMapping().get(prefix + "ds")).getLinkName());
		assertEquals("java:Mail", ((LinkRef) bdi.getResourseMapping().get(prefix + "mail")).getLinkName());
	}

	@Test
	public void ejb30BeanWhoseInterfaceCannotBeLoadedIsRefused() throws Exception {
		ApplicationInfoImpl info = new ApplicationInfoImpl("target/apps/demo.ear");
		// Refuses only GreeterLocal's name and delegates every other name to the test's loader, so
		// just the local interface cannot be loaded.
		info.addEjbCL("m.jar", new ClassLoader(ApplicationInfoImplTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.equals(GreeterLocal.class.getName()))
					throw new ClassNotFoundException(name);
				return super.loadClass(name, resolve);
			}
		});
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		info.buildBMI("m.jar", Arrays.asList(new Class[] { Greeter.class, GreeterBean.class }), null);
		info.buildComponents();
		try {
			// buildComponents is expected to pass and init to throw DeploymentException; any other
			// exception, or the AssertionError from fail, ends the test as failed.
			info.getComponentList().get(0).init();
			fail("deployed without its local interface");
		} catch (DeploymentException e) {
			// refused
		}
	}

	@Test
	public void securityXmlGivesRealmAndUserRoles() throws Exception {
		ApplicationInfoImpl info = newApp();
		// buildPkuApp reads security.xml: the realm element and, per user name, the role list,
		// which is compared as an ordered list.
		info.buildPkuApp(in("<security><realm>demo</realm><user name=\"alice\"><role>auditor</role>"
				+ "<role>clerk</role></user></security>"));
		assertEquals("demo", info.getRealm());
		assertEquals(Arrays.asList("auditor", "clerk"), info.getRealmMapping().get("alice"));
	}
}
