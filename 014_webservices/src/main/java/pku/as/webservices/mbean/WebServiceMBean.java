/*
 * JMX interface of the WebService deployer: the Engine attribute plus operations that pack one EJB
 * into an Axis2 archive, delete a service's archive and map each service to its operations.
 */
package pku.as.webservices.mbean;

import java.util.ArrayList;
import java.util.HashMap;

import pku.as.common.mbean.ServiceMBean;

public interface WebServiceMBean extends ServiceMBean{	
	public String getEngine();

	public void setEngine(String engine);

	public boolean deployWebService(String srvcName,String earName, String jarName, boolean isLocal,
		String jndiName, String homeInter, String remoteInter, double ejbVer, String[] allowMethods) throws Exception;

	public boolean undeployWebService(String serviceName);
	
	public HashMap<String,ArrayList<String>> getAvailableWebServices();
}
