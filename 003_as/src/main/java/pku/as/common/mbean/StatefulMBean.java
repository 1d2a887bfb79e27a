package pku.as.common.mbean;

/**
 * A managed bean that can also report its state as a number and a name.
 */
public interface StatefulMBean extends ManageableBean {

	/**
	 * Return the state of MBean
	 */
	int getState();

	/**
	 * Return the state name of MBean
	 */
	String getStateString();

}
