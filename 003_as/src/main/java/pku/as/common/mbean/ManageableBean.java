package pku.as.common.mbean;

/**
 * Lifecycle contract shared by every managed bean; start and stop may throw.
 */
public interface ManageableBean {

	/**
	 * start service
	 * 
	 * @throws Exception
	 */
	void start() throws Exception;

	/**
	 * stop service
	 * 
	 * @throws Exception
	 */
	void stop() throws Exception;

	/**
	 * Return the name of MBean
	 */
	String getBeanName();
}
