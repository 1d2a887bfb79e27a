/*
 * Marker MBean interface that exposes ServiceManager through the ManageableBean contract.
 */
package pku.as.sm;

import pku.as.common.mbean.ManageableBean;

public interface ServiceManagerMBean extends ManageableBean{

}
