/*
 * Management bean that deploys one EJB as an Axis2 service archive on request, removes such
 * archives and lists the services Axis2 finds in its repository. deployWebService builds a single
 * service description from its arguments, checks that every derived path stays inside the Axis2
 * services directory or the deployed-applications directory, then writes services.xml, copies the
 * interfaces' top-level packages from the unpacked jar and packs them as <serviceName>.aar.
 * undeployWebService deletes that archive, and the listing loads a fresh Axis2 configuration from
 * the same WEB-INF tree. All paths derive from the pkuas.application and pkuas.deployed properties
 * of ConfigManager.
 */
package pku.as.webservices.mbean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.common.ConfigManager;
import pku.as.common.ServiceBase;
import pku.as.metadata.ApplicationInfo;
import pku.as.metadata.MetaDataFacade;
import pku.as.utility.FileUtil;
import pku.as.utility.JarMaker;
import pku.as.webservices.metadata.deploy.services.ServiceDescription;
import pku.as.webservices.metadata.deploy.services.ServiceXmlGenerator;
import pku.as.webservices.util.WsFileUtil;

/**
 * General Perpose WebService Deployer/Undeployer used by all.  
 * just provide necessary input data according to the WebService deployer MBean's
 * API definition, the WebService Deployer MBean will do the job for you.
 */
public class WebService extends ServiceBase implements WebServiceMBean{
	private static Log log = LogFactory.getLog(WebService.class);
	/**
	 * Exposed as the Engine MBean attribute; starts as an empty string.
	 */
	private String engine = ""; 
	public String getServiceName() {
		return "WebService";
	}
	
	/**
	 * Starting needs no setup, since all work happens inside the MBean operations.
	 */
	protected void startService() throws Exception {
		
	}

	@Override
	protected void stopService() throws Exception {
		super.stopService();
	}

	public String getEngine() {
		return engine;
	}
	
	public void setEngine(String engine) {
		this.engine = engine ;
	}

	/**
	 * Returns true only after the archive is written; a missing services directory, a path leaving
	 * its base or any exception gives false. allowMethods must be non-null because its entries are
	 * logged before anything else.
	 */
	public boolean deployWebService(
			String serviceName, 
			String earName,
			String jarName, 
			boolean isLocal, 
			String jndiName,
			String homeInterface, 
			String remoteInterface,
			double ejbVersion,
			String[] allowMethods) throws Exception{	
		
		log.debug("serviceName:" + serviceName);
		log.debug("earName:" + earName);
		log.debug("jarName:" + jarName);
		log.debug("isLocal:" + isLocal);
		log.debug("homeInterface:" + homeInterface);
		log.debug("remoteInterface:" + remoteInterface);
		for(int i =0; i< allowMethods.length; i++){
			log.debug("method[" + (i+1) +"]:" + allowMethods[i]);
		}
		
		String axis2ServicesHome = ConfigManager.getInstance().getProperty("pkuas.application") + 
			File.separator + "axis2" + File.separator + "WEB-INF" + File.separator + "services";
		File axis2ServiceHomeDir = new File(axis2ServicesHome);
		/** the Axis2 services directory must exist */
		if(!axis2ServiceHomeDir.exists()){
			log.error("Axis2 application has not been deployed properly, make sure " + axis2ServicesHome +" exists");
			return false ;
		}
		
		List<String> classesPack = new ArrayList(); 
		
		/** generate standard services.xml for Axis2 */
		ServiceXmlGenerator gen = new ServiceXmlGenerator();
		ServiceDescription srvcDesc = new ServiceDescription(serviceName);
		srvcDesc.setEjbBeanJndiName(jndiName);
		srvcDesc.setEjbRemoteInterface(remoteInterface);
		srvcDesc.setServiceClass(remoteInterface);
		// Only exactly 2.0 selects the home-interface path, and homeInterface must then contain a
		// dot; any other value, e.g. 2.1, is recorded as 3.0 and homeInterface is not used.
		if(ejbVersion == 2.0D){
			srvcDesc.setEjbVersion(2.0D);
			srvcDesc.setEjbHomeInterface(homeInterface);
			classesPack.add(homeInterface.substring(0, homeInterface.indexOf(".")));
		}else{
			srvcDesc.setEjbVersion(3.0D);
		}
		
		// Operation names are taken verbatim; unlike the module deployer there is no fallback to
		// the remote interface's methods, so an empty array adds no operation.
		for(int i=0;i<allowMethods.length;i++){
			srvcDesc.addOperation(allowMethods[i]);
		}
		
		classesPack.add(remoteInterface.substring(0, remoteInterface.indexOf(".")));
		gen.getServices().addServiceDesc(srvcDesc);
		
		try{
			String deployedHome = ConfigManager.getInstance().getProperty("pkuas.deployed");
			String earDir = deployedHome + File.separator + earName;
			// Canonical-path checks reject names that leave their base, e.g. serviceName '../x'
			// resolves beside the services directory and fails; a jarName under four characters
			// makes substring throw, which the catch turns into false.
			if (!isInside(axis2ServiceHomeDir, new File(axis2ServicesHome + File.separator + serviceName + ".jar"))
					|| !isInside(axis2ServiceHomeDir, new File(axis2ServicesHome + File.separator + serviceName + ".aar"))
					|| !isInside(new File(deployedHome), new File(earDir + File.separator + jarName))
					|| !isInside(new File(deployedHome), new File(earDir + File.separator + jarName.substring(0, jarName.length() - 4)))) {
				log.error("Invalid service, ear or jar name: " + serviceName + ", " + earName + ", " + jarName);
				return false ;
			}
			// The realm is read from the deployed application folder's security.xml before any
			// file is written.
			srvcDesc.setSecurityRealm(getRealm(earDir));

			/* create tmp dir beside the hot-deployed services directory, where Axis2 does not look */
			File tmp = new File(axis2ServiceHomeDir.getParentFile(), "tmp" + serviceName);
			if(tmp.exists()){
				FileUtil.deleteFile(tmp.getPath());
			}
			tmp.mkdir();		
			
			/* create META-INF dir */
			File metainf = new File(tmp,"META-INF");
			metainf.mkdir();
			StringWriter buffer = new StringWriter(1024);
			PrintWriter out = new PrintWriter(buffer);
			gen.generateDeployment(out);
			File srvcXml = new File(metainf,"services.xml");
			out = new PrintWriter(new FileWriter(srvcXml));
			out.println(buffer.toString());
			out.close();			
	
			/** copy class packages to tmp */
			String deployDir = ConfigManager.getInstance().getProperty("pkuas.deployed") + File.separator + earName;
			JarMaker.unpackJar(deployDir + File.separator + jarName, //source jar  file 
					deployDir + File.separator + jarName.substring(0, jarName.length() - 4));  //target unpacked directory
			String classDir = deployDir + File.separator + jarName.substring(0, jarName.length() - 4); //target directory for searching class 
			
			for (Iterator<String> itcp = classesPack.iterator(); itcp.hasNext();) {
				String packFrom = itcp.next();
				File packTo = new File(tmp, packFrom);
				if (!packTo.exists()) {
					packTo.mkdir();
				}
				// Each recorded package root is copied whole from the unpacked folder, so the
				// archive holds every class under it.
				WsFileUtil.copyAbsoluteTo(new File(classDir + File.separator + packFrom), packTo, true);
			}
			
			/** generate aar archive */
			WsFileUtil.packArchive(tmp, new File(axis2ServiceHomeDir, serviceName + ".aar"));
			/** delete the extracted directory */
			FileUtil.deleteFile(tmp.getPath());
			
			log.info(serviceName + " WebService has been deployed!");
			return true ;
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, which is printed rather than rethrown.
		return false ;
	}

	/**
	 * Deletes the service's .aar; Axis2's hot deployment then takes the service down. Returns true
	 * only when the file existed inside the services directory and was deleted.
	 */
	public boolean undeployWebService(String serviceName) {
		log.debug("Undeploy " + serviceName);
		try {
			String axis2WebinfDirStr = ConfigManager.getInstance().getProperty("pkuas.application") + 
				File.separator + "axis2" + File.separator + "WEB-INF";
			/** delete the web service file: Axis2's hot deployment then removes the service */
			File file = new File(axis2WebinfDirStr + File.separator + "services",serviceName+".aar");
			// Rejects a name whose archive would resolve outside the services directory, e.g.
			// '../conf/axis2'.
			if(!isInside(new File(axis2WebinfDirStr + File.separator + "services"), file)){
				log.debug("Web service:" + serviceName + " is not a valid service name!");
				return false ;
			}
			if(file.exists()){
				FileUtil.deleteFile(file.getPath());
				log.debug("Web Service:" + serviceName + " undeployed!");
				return true;
			}else{
				log.debug("Web service:" + serviceName + ".aar file is not found!");
				return false ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false ;
		}	
	}

	/**
	 * The realm of META-INF/security.xml in the deployed application's folder, null without one:
	 * the bean then takes calls without a login.
	 */
	private static String getRealm(String earDir) {
		File xml = new File(earDir, "META-INF" + File.separator + "security.xml");
		if (!xml.exists()) {
			return null;
		}
		try {
			ApplicationInfo info = MetaDataFacade.createApplicationInfo(earDir);
			InputStream in = new FileInputStream(xml);
			try {
				// The stream is closed even when parsing fails; any failure is logged and yields
				// null, as if no realm were set.
				info.buildPkuApp(in);
			} finally {
				in.close();
			}
			return info.getRealm();
		} catch (Exception e) {
			log.error("Cannot read " + xml, e);
			return null;
		}
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first; the
	 * appended separator stops base '/x/services' from matching '/x/services2/a', and base itself
	 * counts as outside.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public HashMap<String, ArrayList<String>> getAvailableWebServices() {
		HashMap<String,ArrayList<String>> axisSrvcs = new HashMap();
		try {
			log.debug("Get All Web Services");
			String axis2WebinfDirStr = ConfigManager.getInstance().getProperty("pkuas.application") + 
				File.separator + "axis2" + File.separator + "WEB-INF";
			File confDir = new File(axis2WebinfDirStr,"conf");
			// Builds a new configuration context from the repository on disk, WEB-INF with
			// conf/axis2.xml, so each call reloads every service from the files there.
			AxisConfiguration axisConfig = ConfigurationContextFactory.createConfigurationContextFromFileSystem(
					axis2WebinfDirStr, confDir.getAbsolutePath() + File.separator + "axis2.xml").getAxisConfiguration();
			
			HashMap services = axisConfig.getServices();		
			Iterator it = services.values().iterator();
			AxisService axisSrvc = null;
			String srvcName = null;
			ArrayList<String> operList = null ; 
			while (it.hasNext()) {
				axisSrvc = (AxisService) it.next();
				srvcName = axisSrvc.getName();
				log.debug("ServiceName:" + srvcName);
				String operName = null;
				AxisOperation axisOper = null;
				QName qname = null;
				operList = new ArrayList();
				// Each operation is listed by the local part of its QName, e.g. 'getBalance'.
				for (Iterator itop = axisSrvc.getChildren(); itop.hasNext();) {
					axisOper = (AxisOperation) itop.next();
					qname = axisOper.getName();
					operName = qname.getLocalPart();
					operList.add(operName);
					log.debug("Operation:" + operName);
				}
				axisSrvcs.put(srvcName, operList);				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.debug("Get All Web Services success!");
		return axisSrvcs ;
	}
}
