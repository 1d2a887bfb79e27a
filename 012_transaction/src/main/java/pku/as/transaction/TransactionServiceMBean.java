package pku.as.transaction;

import javax.transaction.SystemException;

import pku.as.common.mbean.ServiceMBean;

/**
 * This is the management interface for Transaction manager service.
 * 
 * 
 */
public interface TransactionServiceMBean extends ServiceMBean {

	/**
	 * Return the transaction timeout in seconds.
	 */
	int getDefaultTimeout();

	/**
	 * Set the transaction timeout in seconds
	 */
	void setDefaultTimeout(int seconds) throws SystemException;

	
    /**
     * Return the service name
     * @return service name
     */
    public String getServiceName();
}
