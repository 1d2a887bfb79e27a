/*
 * JMX management interface exposing the codebase service's worker count and port setters.
 */
package pku.as.codebase;

import pku.as.common.mbean.ServiceMBean;

public interface CodeBaseServiceMBean extends ServiceMBean {

	public void setWorkerNumber(int num);

	public void setPort(int port);
}
