package pku.as.security;

import pku.as.common.mbean.ServiceMBean;

/** 
 * <p>Title: SecurityServiceMBean</p>
 *
 */
public interface SecurityServiceMBean extends ServiceMBean{

}
