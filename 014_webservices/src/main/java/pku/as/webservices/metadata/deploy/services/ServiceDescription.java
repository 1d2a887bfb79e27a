/*
 * Holds the settings of one generated service as plain fields, filled through setters and read
 * back through getters by ServiceXmlGenerator, which writes them into services.xml. Only the
 * service name is fixed at construction. Every other String field stays null until set, ejbVersion
 * starts at 3.0, and operations starts empty.
 */
package pku.as.webservices.metadata.deploy.services;

import java.util.ArrayList;
import java.util.List;

/**
 * One Axis2 service of a services.xml: the EJB it calls and the operations it offers.
 */
public class ServiceDescription {
	private String serviceName;

	private String ejbName;

	private String moduleName;

	private String ejbBeanJndiName;

	private String ejbBeanClass;

	private String ejbRemoteInterface;

	private String ejbHomeInterface;

	private String serviceClass;

	/**
	 * The default is 3.0. The generator compares this value exactly with 2.0 to choose the
	 * home-interface path, so any other value, such as 2.1, is written without the home parameter
	 * and without the excludeOperations block.
	 */
	private double ejbVersion = 3.0D;

	/**
	 * Realm of the bean's application; null when its beans take calls without a login.
	 */
	private String securityRealm;

	/**
	 * Operation names are kept in insertion order, and each becomes one operation element of the
	 * service.
	 */
	private List<String> operations = new ArrayList<String>();

	public ServiceDescription(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getEjbName() {
		return ejbName;
	}

	public void setEjbName(String ejbName) {
		this.ejbName = ejbName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getEjbBeanJndiName() {
		return ejbBeanJndiName;
	}

	public void setEjbBeanJndiName(String ejbBeanJndiName) {
		this.ejbBeanJndiName = ejbBeanJndiName;
	}

	public void setEjbBeanClass(String ejbBeanClass) {
		this.ejbBeanClass = ejbBeanClass;
	}

	public String getEjbRemoteInterface() {
		return ejbRemoteInterface;
	}

	public void setEjbRemoteInterface(String ejbRemoteInterface) {
		this.ejbRemoteInterface = ejbRemoteInterface;
	}

	public String getEjbHomeInterface() {
		return ejbHomeInterface;
	}

	public void setEjbHomeInterface(String ejbHomeInterface) {
		this.ejbHomeInterface = ejbHomeInterface;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public double getEjbVersion() {
		return ejbVersion;
	}

	public void setEjbVersion(double ejbVersion) {
		this.ejbVersion = ejbVersion;
	}

	public String getSecurityRealm() {
		return securityRealm;
	}

	public void setSecurityRealm(String securityRealm) {
		this.securityRealm = securityRealm;
	}

	/**
	 * Returns the live list, so names added to it directly skip the duplicate check of
	 * addOperation.
	 */
	public List<String> getOperations() {
		return operations;
	}

	/**
	 * A name already listed is not added twice.
	 */
	public void addOperation(String operation) {
		// contains compares with equals, so a repeated name keeps its first position: adding add,
		// sub, add leaves [add, sub].
		if (!operations.contains(operation)) {
			operations.add(operation);
		}
	}
}
