package pku.as.metadata;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * Deployment information of one application, built from its descriptors and classes and handed
 * to the application, its containers and the injection deployers.
 */
public interface ApplicationInfo {

	public String getAppName();

	public String getAppPath();

	public String getRealm();

	public HashMap<String, java.util.Collection<String>> getRealmMapping();

	public List<BeanDeploymentInfo> getComponentList();

	public List<WebMetaData> getWebCompList();

	public HashMap getEjbName2Jndi();

	public HashMap getEjbName2LocalJndi();

	/**
	 * The module names (jar file names) of the EJB modules.
	 */
	public List getEjbJarModule();

	/**
	 * One list [web-uri, context-root] per web module.
	 */
	public List getWebJarModule();

	public void buildApplication(InputStream in) throws Exception;

	public void buildApplication() throws Exception;

	public void buildPkuApp(InputStream in) throws Exception;

	public void buildProtocol(InputStream in) throws Exception;

	public void buildPkuas(String moduleName, InputStream in) throws Exception;

	public void buildEjbJar(String moduleName, InputStream in) throws Exception;

	public void buildBMI(String moduleName, List<Class> classList, URL ejbJarUrl) throws Exception;

	public void buildComponents() throws Exception;

	public void buildWebComponents() throws Exception;

	public void addEjbCL(String moduleName, ClassLoader cl);

	public ClassLoader getEjbCL(String moduleName);

	public void addEjbClassMap(String moduleName, List<Class> classList);

	public List<Class> getEjbClassMap(String moduleName);
}
