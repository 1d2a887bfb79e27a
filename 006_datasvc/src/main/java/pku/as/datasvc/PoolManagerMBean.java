/*
 * Management interface for the pool manager; adds nothing to ServiceMBean.
 */
package pku.as.datasvc;

import pku.as.common.mbean.ServiceMBean;

public interface PoolManagerMBean extends ServiceMBean {
  
}
