/*
 * Management interface for the timer service; it adds nothing to the base service interface.
 */
package pku.as.timer;

import pku.as.common.mbean.ServiceMBean;

public interface JavaTimerServiceMBean extends ServiceMBean {
}
