package pku.as.webservices.metadata.deploy.services;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.ejb.EJBObject;

/**
 * Writes the META-INF/services.xml of an Axis2 service archive: one serviceGroup with a service
 * per description. Each service is an RPC service on the bean's remote interface (ServiceClass),
 * whose object EJBServiceObjectSupplier looks up in JNDI.
 */
public class ServiceXmlGenerator {
	public static final String SUPPLIER_CLASS = "pku.as.webservices.receivers.EJBServiceObjectSupplier";

	private ServiceGroupDescription services = new ServiceGroupDescription();

	public ServiceGroupDescription getServices() {
		return services;
	}

	public void generateDeployment(PrintWriter out) {
		out.println("<serviceGroup>");
		for (ServiceDescription desc : services.getServiceGroup()) {
			out.println("\t<service name=\"" + desc.getServiceName() + "\">");
			out.println("\t\t<description>EJB " + desc.getEjbVersion() + " bean " + desc.getEjbBeanJndiName()
					+ "</description>");
			out.println("\t\t<messageReceivers>");
			out.println("\t\t\t<messageReceiver mep=\"http://www.w3.org/2004/08/wsdl/in-only\" "
					+ "class=\"org.apache.axis2.rpc.receivers.RPCInOnlyMessageReceiver\"/>");
			out.println("\t\t\t<messageReceiver mep=\"http://www.w3.org/2004/08/wsdl/in-out\" "
					+ "class=\"org.apache.axis2.rpc.receivers.RPCMessageReceiver\"/>");
			out.println("\t\t</messageReceivers>");
			parameter(out, "ServiceClass", desc.getServiceClass());
			parameter(out, "ServiceObjectSupplier", SUPPLIER_CLASS);
			// the bean's classes copied into the archive resolve the JNDI stubs of the call
			parameter(out, "ServiceTCCL", "composite");
			parameter(out, "beanJndiName", desc.getEjbBeanJndiName());
			parameter(out, "remoteInterfaceName", desc.getEjbRemoteInterface());
			// An EJB 2.0 bean is reached through its home's create(); the methods of EJBObject
			// are no operations of its service.
			if (desc.getEjbVersion() == 2.0D) {
				parameter(out, "homeInterfaceName", desc.getEjbHomeInterface());
				out.println("\t\t<excludeOperations>");
				for (Method m : EJBObject.class.getMethods()) {
					out.println("\t\t\t<operation>" + m.getName() + "</operation>");
				}
				out.println("\t\t</excludeOperations>");
			}
			if (desc.getSecurityRealm() != null) {
				parameter(out, "securityRealm", desc.getSecurityRealm());
			}
			for (String operation : desc.getOperations()) {
				out.println("\t\t<operation name=\"" + operation + "\"/>");
			}
			out.println("\t</service>");
		}
		out.println("</serviceGroup>");
		out.flush();
	}

	private static void parameter(PrintWriter out, String name, String value) {
		out.println("\t\t<parameter name=\"" + name + "\">" + value + "</parameter>");
	}
}
