package pku.as.web.tomcat5;

import pku.as.common.mbean.DeployerMBean;

/**
 * Management interface of the virtual host wrapper.
 */

public interface HostWrapperMBean extends DeployerMBean {
}
