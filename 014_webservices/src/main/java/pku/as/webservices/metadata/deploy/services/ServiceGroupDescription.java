package pku.as.webservices.metadata.deploy.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The services of one services.xml (an Axis2 service group), in the order they were added.
 */
public class ServiceGroupDescription {
	private List<ServiceDescription> serviceGroup = new ArrayList<ServiceDescription>();

	public List<ServiceDescription> getServiceGroup() {
		return serviceGroup;
	}

	public void addServiceDesc(ServiceDescription desc) {
		serviceGroup.add(desc);
	}

	/**
	 * True when a service of the group calls the bean named ejbName.
	 */
	public boolean containEJBService(String ejbName) {
		for (ServiceDescription desc : serviceGroup) {
			if (ejbName.equals(desc.getEjbName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every service of the group that calls the bean named ejbName.
	 */
	public void removeServiceDesc(String ejbName) {
		for (Iterator<ServiceDescription> it = serviceGroup.iterator(); it.hasNext();) {
			if (ejbName.equals(it.next().getEjbName())) {
				it.remove();
			}
		}
	}
}
