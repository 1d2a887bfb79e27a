/*
 * Management interface of a pooled data source: read its service and data source names, driver,
 * URL, credentials, capacities and expiration time; set those plus keep-alive and poll time; and
 * attach or detach pool listeners.
 */
package pku.as.datasvc;

import pku.as.common.mbean.ServiceMBean;
import pku.as.datasvc.stat.PoolListener;

public interface PoolDataSourceMBean extends ServiceMBean {
	
	String getServiceName();
	String getDataSourceName();
	String getDriverClassName();
	int getExpirationTime();
	int getMaxCapacity();
	int getMinCapacity();
	String getPassword();
	String getURL();
	String getUser();
	
	void setDriverClassName(String driverName);
	void setExpirationTime(int maxAgeValue);
	void setKeepAliveTime(int keepAliveValue);
	void setPollTime(int checkValue);
	void setMaxCapacity(int maxCapacity);
	void setMinCapacity(int minCapacity);
	void setPassword(String password);
	void setURL(String url);
	void setUser(String username);

	void addPoolListener(PoolListener pl);
	void removePoolListener(PoolListener pl);
	
		
}
