package pku.as.naming;

import pku.as.common.mbean.ServiceMBean;

/**
 * MBean interface for NamingService iPojo component.
 * 
 * @see ServiceMBean
 */
public interface NamingServiceMBean extends ServiceMBean {
	/**
	 * Get the port number for naming server data service
	 * ( the port through which can fetch the data of naming server).
	 * @return Listen port num.
	 */
	public int getDataPort();
	
	/**
	 * Set the data-port number for the naming service.
	 * @param port the port number
	 */
	public void setDataPort(int port);
	
	/**
	 * Get the port number for the naming server.
	 * @return Listen port num.
	 */
	public int getNamingPort();
	
	/**
	 * Set the port number for naming service.
	 * @param port the port number
	 */
	public void setNamingPort(int port);
	
	/**
	 * Get the bindings from the NamingServer.
	 * <p>It returns a two dimensional string array.
	 * Each row holds the name in namespace, the class name and the toString
	 * of an object bound to the NamingServer.
	 * </p>
	 * 
	 * @return Naming information
	 */
	public String[][] listBindings();
}
