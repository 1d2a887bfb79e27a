/*
 * Adds a getter for the bean deployment info to the ServiceMBean interface.
 */
package pku.as.ejb;

import pku.as.common.mbean.ServiceMBean;
import pku.as.metadata.BeanDeploymentInfo;

public interface ContainerMBean extends ServiceMBean {
	public BeanDeploymentInfo getBDI();
}
