/*
 * Builds a one-bean EJB 2.0 module with the entity Item through the same descriptor steps as the
 * session tests, changing only persistence-type. With Bean the entity deploys, and its home
 * methods create and findByName are expected to map to ItemBean's ejbCreate and ejbFindByName.
 * With Container, buildComponents itself is expected to throw a DeploymentException whose message
 * says CMP entity beans are not converted.
 */
package pku.as.metadata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

import org.junit.Test;

import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.DeploymentException;

/**
 * EJB 2.0 entity descriptors: a BMP bean is deployed with its home methods mapped to ejbCreate and
 * ejbFind methods; a CMP bean is refused, as nothing converts it.
 */
public class EntityMetaDataTest {

	/**
	 * Home methods pair with bean methods by name and parameters: create(String) with
	 * ejbCreate(String) and findByName(String) with ejbFindByName(String).
	 */
	public interface ItemHome extends EJBHome {
		Item create(String id) throws CreateException, RemoteException;

		Collection findByName(String name) throws FinderException, RemoteException;
	}

	public interface Item extends EJBObject {
	}

	public static class ItemBean implements EntityBean {
		public String ejbCreate(String id) {
			return id;
		}

		public void ejbPostCreate(String id) {
		}

		public Collection ejbFindByName(String name) {
			return null;
		}

		public void setEntityContext(EntityContext ctx) {
		}

		public void unsetEntityContext() {
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}

		public void ejbLoad() {
		}

		public void ejbStore() {
		}
	}

	/**
	 * Stops before buildComponents so that each test decides when it runs; the CMP test needs its
	 * refusal to come from that call, before any init.
	 */
	private static ApplicationInfoImpl app(String persistenceType) throws Exception {
		ApplicationInfoImpl info = new ApplicationInfoImpl("target/apps/demo.ear");
		info.addEjbCL("m.jar", EntityMetaDataTest.class.getClassLoader());
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		info.buildPkuas("m.jar", in("<pkuas-ejb-jar><ejb><ejb-name>Item</ejb-name><jndi-name>ItemHome</jndi-name>"
				+ "</ejb></pkuas-ejb-jar>"));
		info.buildEjbJar("m.jar", in("<ejb-jar><enterprise-beans><entity><ejb-name>Item</ejb-name>"
				+ "<home>" + ItemHome.class.getName() + "</home><remote>" + Item.class.getName() + "</remote>"
				+ "<ejb-class>" + ItemBean.class.getName() + "</ejb-class>"
				+ "<persistence-type>" + persistenceType + "</persistence-type>"
				+ "<prim-key-class>java.lang.String</prim-key-class></entity></enterprise-beans></ejb-jar>"));
		return info;
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void bmpEntityMapsHomeMethodsToCreateAndFinders() throws Exception {
		ApplicationInfoImpl info = app("Bean");
		info.buildComponents();
		BeanDeploymentInfo bdi = info.getComponentList().get(0);
		bdi.init();

		// 2 is the type expected for an entity bean; the session tests expect 0.
		assertEquals(2, bdi.getEjbType());
		assertTrue(bdi.isEntity() && bdi.isRemote());
		assertEquals(ItemBean.class.getMethod("ejbCreate", String.class),
				bdi.getMethodMapping().get(ItemHome.class.getMethod("create", String.class)));
		assertEquals(ItemBean.class.getMethod("ejbFindByName", String.class),
				bdi.getMethodMapping().get(ItemHome.class.getMethod("findByName", String.class)));
	}

	@Test
	public void cmpEntityIsRefused() throws Exception {
		try {
			app("Container").buildComponents();
			fail("deployed");
		} catch (DeploymentException e) {
			// The message is passed as the assertion text so a mismatch shows what was actually
			// thrown.
			assertTrue(e.getMessage(), e.getMessage().contains("CMP entity beans are not converted"));
		}
	}
}
