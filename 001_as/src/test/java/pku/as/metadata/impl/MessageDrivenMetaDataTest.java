/*
 * Builds message-driven beans in two ways, from XML via ejb20Log and from annotations via
 * buildBMI, and reads their destination and transaction metadata through MessageDrivenAware. For
 * EJB 2.0 the destination name is the pkuas-ejb.xml jndi-name, and the type comes from
 * message-driven-destination, with javax.jms.Queue expected when it is missing. For EJB 3.0 the
 * activation config destination is expected to win over mappedName. The onMessage transaction
 * attribute comes from container-transaction or TransactionAttribute, and transaction management
 * decides isBeanManagedTx.
 */
package pku.as.metadata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.Test;

import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.MessageDrivenAware;
import pku.as.metadata.TransactionType;

/**
 * The metadata of message-driven beans: the destination (its JNDI name and type) and the
 * transaction attribute of onMessage, from an EJB 2.0 module (ejb-jar.xml and pkuas-ejb.xml) and
 * from EJB 3.0 annotations.
 */
public class MessageDrivenMetaDataTest implements TransactionType {

	/**
	 * Has no annotations, so everything about Log comes from the XML that ejb20Log writes.
	 */
	public static class LogBean implements MessageListener {
		public void onMessage(Message message) {
		}
	}

	/**
	 * Sets both mappedName and an activation config destination; the test expects jms/Orders and
	 * javax.jms.Topic from the activation config.
	 */
	@MessageDriven(mappedName = "jms/Ignored", activationConfig = {
			@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/Orders"),
			@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
	public static class OrderBean implements MessageListener {
		@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
		public void onMessage(Message message) {
		}
	}

	/**
	 * Without an activation config, mappedName jms/Audit is expected as the destination and
	 * javax.jms.Queue as its type. The name Audit is the key getComponent uses, while OrderBean,
	 * which has no name, is looked up by its simple class name.
	 */
	@MessageDriven(name = "Audit", mappedName = "jms/Audit")
	@TransactionManagement(TransactionManagementType.BEAN)
	public static class AuditBean implements MessageListener {
		public void onMessage(Message message) {
		}
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	/**
	 * Registers the module without loading any descriptor, so each test chooses the EJB 2.0 or the
	 * EJB 3.0 path.
	 */
	private static ApplicationInfoImpl newApp() throws Exception {
		ApplicationInfoImpl info = new ApplicationInfoImpl("target/apps/demo.ear");
		info.addEjbCL("m.jar", MessageDrivenMetaDataTest.class.getClassLoader());
		info.buildApplication(in("<application><module><ejb>m.jar</ejb></module></application>"));
		return info;
	}

	/**
	 * The message-driven bean Log (LogBean) of an EJB 2.0 module: its jndi-name in pkuas-ejb.xml,
	 * the rest of its message-driven element and what follows enterprise-beans in ejb-jar.xml.
	 */
	private static BeanDeploymentInfo ejb20Log(ApplicationInfoImpl info, String jndiName, String messageDriven,
			String assemblyDescriptor) throws Exception {
		// jndiName becomes the destination name; the messageDriven fragment goes after ejb-class,
		// and assemblyDescriptor, which may be empty, goes after enterprise-beans.
		info.buildPkuas("m.jar", in("<pkuas-ejb-jar><ejb><ejb-name>Log</ejb-name>"
				+ "<jndi-name>" + jndiName + "</jndi-name></ejb></pkuas-ejb-jar>"));
		info.buildEjbJar("m.jar", in("<ejb-jar><enterprise-beans><message-driven><ejb-name>Log</ejb-name>"
				+ "<ejb-class>" + LogBean.class.getName() + "</ejb-class>" + messageDriven
				+ "</message-driven></enterprise-beans>" + assemblyDescriptor + "</ejb-jar>"));
		info.buildComponents();
		// Returned without init; the second test reads the destination type and transaction
		// attribute without ever calling init.
		return info.getComponentList().get(0);
	}

	@Test
	public void ejb20DestinationIsThePkuasJndiNameAndTheTypeOfMessageDrivenDestination() throws Exception {
		ApplicationInfoImpl info = newApp();
		BeanDeploymentInfo bdi = ejb20Log(info, "jms/LogTopic", "<transaction-type>Container</transaction-type>"
				+ "<message-driven-destination><destination-type>javax.jms.Topic</destination-type>"
				+ "</message-driven-destination>", "<assembly-descriptor>"
				+ "<container-transaction><method><ejb-name>Log</ejb-name><method-name>onMessage</method-name>"
				+ "</method><trans-attribute>Required</trans-attribute></container-transaction>"
				+ "</assembly-descriptor>");
		bdi.init();
		bdi.bind();

		assertTrue(bdi.isMessageDriven());
		assertEquals("jms/LogTopic", bdi.getJndiName());
		assertEquals("javax.jms.Topic", ((MessageDrivenAware) bdi).getDestinationType());
		// Required comes from the container-transaction entry for onMessage.
		assertEquals(REQUIRED, ((MessageDrivenAware) bdi).getOnMessageTransactionAttri());
		assertFalse(((MessageDrivenAware) bdi).isBeanManagedTx());
		// the destination's name is no bean name to link to
		assertNull(info.getEjbName2Jndi().get("Log"));
	}

	@Test
	public void ejb20WithoutDestinationTypeOrAssemblyDescriptor() throws Exception {
		// Neither message-driven-destination nor an assembly descriptor is given, so the expected
		// defaults are javax.jms.Queue and NONE.
		MessageDrivenAware mdb = (MessageDrivenAware) ejb20Log(newApp(), "jms/LogQueue",
				"<transaction-type>Bean</transaction-type>", "");
		assertEquals("javax.jms.Queue", mdb.getDestinationType());
		assertEquals(NONE, mdb.getOnMessageTransactionAttri());
		// transaction-type Bean gives bean-managed transactions.
		assertTrue(mdb.isBeanManagedTx());
	}

	@Test
	public void ejb30DestinationIsTheActivationConfigElseTheMappedName() throws Exception {
		ApplicationInfoImpl info = newApp();
		info.buildBMI("m.jar", Arrays.asList(new Class[] { OrderBean.class, AuditBean.class }), null);
		info.buildComponents();
		// Components are looked up by module name and bean name.
		BeanDeploymentInfo order = info.getComponent("m.jar", "OrderBean");
		BeanDeploymentInfo audit = info.getComponent("m.jar", "Audit");
		order.init();
		audit.init();

		assertTrue(order.isMessageDriven());
		assertEquals("jms/Orders", order.getJndiName());
		// A message-driven bean is expected to have no local JNDI name.
		assertNull(order.getLocalJndiName());
		assertEquals("javax.jms.Topic", ((MessageDrivenAware) order).getDestinationType());
		assertEquals(NOT_SUPPORTED, ((MessageDrivenAware) order).getOnMessageTransactionAttri());

		assertEquals("jms/Audit", audit.getJndiName());
		assertEquals("javax.jms.Queue", ((MessageDrivenAware) audit).getDestinationType());
		// without @TransactionAttribute onMessage gets Required
		assertEquals(REQUIRED, ((MessageDrivenAware) audit).getOnMessageTransactionAttri());
		// Bean-managed transactions are expected here, even though onMessage still reports
		// REQUIRED.
		assertTrue(((MessageDrivenAware) audit).isBeanManagedTx());
	}
}
