/*
 * Management interface for an instance manager service: it reads and writes three long timing
 * settings and triggers memory reclamation.
 */
package pku.as.ejb.im;

import pku.as.common.mbean.ServiceMBean;

public interface InstanceMgrServiceMBean extends ServiceMBean {
	public void setTaskInterval(long interval);

	public long getTaskInterval();

	public void setBeanInterval(long interval);

	public long getBeanInterval();

	public void setDelayTime(long delay);

	public long getDelayTime();

	public void reclaimMem();
}
