/*
 * Turns the EJBs of one deployed module into a single Axis2 service archive, placed in the Axis2
 * services directory. deploy first builds a service description for each bean of the module
 * carrying @WebService. When the module ships both META-INF/webservices.xml and
 * META-INF/pkuas-ws.xml, it then builds one description per described port, replacing any earlier
 * one for the same EJB name. All descriptions feed one ServiceXmlGenerator, whose services.xml
 * goes into a temporary tree with the top-level packages of the beans' interfaces copied from the
 * unpacked module jar; that tree is packed as <Module>Service.aar. Nothing is written when the
 * services directory is absent or no service was described.
 */
package pku.as.webservices.deployer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.container.ejb.EJBClassLoader;
import pku.as.container.spi.InjectionDeployer;
import pku.as.metadata.ApplicationInfo;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.utility.FileUtil;
import pku.as.utility.JarMaker;
import pku.as.webservices.metadata.deploy.services.ServiceDescription;
import pku.as.webservices.metadata.deploy.services.ServiceXmlGenerator;
import pku.as.webservices.metadata.server.pkuaswebservices.PkuasWsXmlParser;
import pku.as.webservices.metadata.server.pkuaswebservices.Webservice;
import pku.as.webservices.metadata.server.pkuaswebservices.WebserviceGroup;
import pku.as.webservices.metadata.server.webservices.WebserviceDescriptionMetaData;
import pku.as.webservices.metadata.server.webservices.WebservicesMetaData;
import pku.as.webservices.metadata.server.webservices.WebservicesXmlParser;
import pku.as.webservices.util.WsFileUtil;

/**
 * Keeps no state besides the logger, so each deploy call starts from an empty generator and only
 * sees the module it is given.
 */
public class PKUASWSDeployer implements InjectionDeployer {
	public static final String WEBSERVICES_XML_FILENAME = "META-INF/webservices.xml";

	public static final String PKUAS_WS_XML_FILENAME = "META-INF/pkuas-ws.xml";

	private static Log log = LogFactory.getLog(PKUASWSDeployer.class);

	/**
	 * The Axis2 directory comes from the pkuas.application system property, e.g.
	 * <app>/axis2/WEB-INF/services; failures while building the archive are printed and swallowed,
	 * so the caller sees a normal return.
	 */
	public void deploy(ApplicationInfo appInfo, String moduleName, EJBClassLoader ejbCL, List ejbClassList) throws Throwable {
		String axis2ServicesHome = System.getProperty("pkuas.application") + File.separator + "axis2" + File.separator + "WEB-INF" + File.separator
				+ "services";
		File axis2ServiceHomeDir = new File(axis2ServicesHome);

		/** if the Axis2 services directory is missing, just do nothing */
		if (!axis2ServiceHomeDir.exists()) {
			return;
		}
		/** generate standard services.xml for Axis2 */
		ServiceXmlGenerator gen = new ServiceXmlGenerator();
		// the module jars lie in the application's folder
		String appPath = appInfo.getAppPath();
		// Collects the first package segment of every home and remote interface; entries may
		// repeat, and each root is later copied whole from the unpacked jar.
		List<String> classesPack = new ArrayList();
		for (Iterator<BeanDeploymentInfo> it = appInfo.getComponentList().iterator(); it.hasNext();) {
			BeanDeploymentInfo bdi = it.next();
			// Only this module's beans are described, because the archive is built from this
			// module's jar alone.
			if (!moduleName.equals(bdi.getModuleName())) {
				continue;
			}
			Class<?> ejbClass = bdi.getBeanClass();
			if (!ejbClass.isAnnotationPresent(WebService.class)) {
				continue;
			}
			WebService wsanno = ejbClass.getAnnotation(WebService.class);
			String srvcName = wsanno.serviceName();
			// An empty serviceName falls back to the EJB name, e.g. EJB 'Account' gives service
			// 'AccountService'.
			if (srvcName == null || srvcName.equals("")) {
				srvcName = bdi.getEjbName() + "Service";
			}
			ServiceDescription srvcDesc = new ServiceDescription(srvcName);
			srvcDesc.setEjbName(bdi.getEjbName());
			srvcDesc.setModuleName(moduleName);
			srvcDesc.setEjbBeanJndiName(bdi.getJndiName());
			srvcDesc.setEjbBeanClass(bdi.getBeanClass().getName());
			srvcDesc.setSecurityRealm(realm(appInfo));

			String remoteInterface = bdi.getRemoteInterface().getName();
			srvcDesc.setEjbRemoteInterface(remoteInterface);
			// The remote interface name serves as both the EJB remote interface and the service
			// class of the description.
			srvcDesc.setServiceClass(remoteInterface);

			// A home interface marks an EJB 2.x bean whose home package must also be packed; names
			// are cut at the first dot, e.g. 'pkg.sub.AccountHome' gives 'pkg', so the interface
			// must sit in a package.
			if (bdi.getHomeInterface() != null) {
				String homeInterface = bdi.getHomeInterface().getName();
				srvcDesc.setEjbHomeInterface(homeInterface);
				srvcDesc.setEjbVersion(2.0D);
				classesPack.add(homeInterface.substring(0, homeInterface.indexOf(".")));
			} else {
				srvcDesc.setEjbVersion(3.0D);
			}

			// getMethods lists public methods including inherited ones; each @WebMethod method
			// adds its Java method name as an operation.
			for (Method m : ejbClass.getMethods()) {
				if (m.isAnnotationPresent(WebMethod.class)) {
					WebMethod wm = m.getAnnotation(WebMethod.class);
					String methodName = wm.operationName();
					if (methodName == null || methodName.equals("")) {
						methodName = m.getName();
					}
					srvcDesc.addOperation(m.getName());
				}
			}

			// Without any @WebMethod, every public remote-interface method, inherited ones
			// included, becomes an operation.
			if (srvcDesc.getOperations().size() == 0) {
				for (Method m : bdi.getRemoteInterface().getMethods()) {
					srvcDesc.addOperation(m.getName());
				}
			}

			classesPack.add(remoteInterface.substring(0, remoteInterface.indexOf(".")));
			// Removing any description for the same EJB first keeps one service per bean.
			if (gen.getServices().containEJBService(bdi.getEjbName())) {
				gen.getServices().removeServiceDesc(bdi.getEjbName());
			}
			gen.getServices().addServiceDesc(srvcDesc);
		}

		/** do process for webservices and pkuas-ws xml file **/
		URL webservicesXmlUrl = ejbCL.findResource(WEBSERVICES_XML_FILENAME);
		URL pkuaswsXmlUrl = ejbCL.findResource(PKUAS_WS_XML_FILENAME);
		// Descriptor processing needs both files; with only one found, the beans keep their
		// annotation-based descriptions.
		if ((webservicesXmlUrl != null) && (pkuaswsXmlUrl != null)) {

			/** parse webservices.xml */
			WebservicesMetaData wsmd = WebservicesXmlParser.parse(ejbCL, webservicesXmlUrl);

			/** parse pkuas-ws.xml */
			WebserviceGroup wsg = PkuasWsXmlParser.parse(pkuaswsXmlUrl);

			/** select useful info from pkuas-ws.xml */
			HashMap<String, Webservice> ejb2ws = new HashMap();
			// Indexed by EJB name, so if pkuas-ws.xml lists an EJB twice its last entry wins.
			for (Iterator<Webservice> it = wsg.getWebservices().iterator(); it.hasNext();) {
				Webservice ws = it.next();
				ejb2ws.put(ws.getEjbName(), ws);
			}

			/** select useful info from appInfo */
			HashMap<String, BeanDeploymentInfo> ejb2bdi = new HashMap();
			for (Iterator<BeanDeploymentInfo> it = appInfo.getComponentList().iterator(); it.hasNext();) {
				BeanDeploymentInfo bdi = it.next();
				if (moduleName.equals(bdi.getModuleName())) {
					ejb2bdi.put(bdi.getEjbName(), bdi);
				}
			}

			// One service per webservice-description, named after it and bound to the bean in the
			// first port component's ejb-link.
			for (int i = 0; i < wsmd.getWebserviceDescriptions().length; i++) {
				WebserviceDescriptionMetaData wsDesc = wsmd.getWebserviceDescriptions()[i];
				ServiceDescription srvcDesc = new ServiceDescription(wsDesc.getWebserviceDescriptionName());
				String ejb = wsDesc.getPortComponents()[0].getEjbLink();
				BeanDeploymentInfo bdi = ejb2bdi.get(ejb);
				// An ejb-link naming no bean of this module is logged and skipped instead of
				// failing the whole deployment.
				if (bdi == null) {
					log.error("EJB:" + ejb + " has not been deployed yet");
					continue;
				}

				srvcDesc.setEjbName(ejb);
				srvcDesc.setModuleName(moduleName);
				srvcDesc.setEjbBeanJndiName(bdi.getJndiName());
				srvcDesc.setEjbBeanClass(bdi.getBeanClass().getName());
				srvcDesc.setSecurityRealm(realm(appInfo));

				String remoteInterface = bdi.getRemoteInterface().getName();
				srvcDesc.setEjbRemoteInterface(remoteInterface);
				srvcDesc.setServiceClass(remoteInterface);

				if (bdi.getHomeInterface() != null) {
					String homeInterface = bdi.getHomeInterface().getName();
					srvcDesc.setEjbHomeInterface(homeInterface);
					srvcDesc.setEjbVersion(2.0D);
					classesPack.add(homeInterface.substring(0, homeInterface.indexOf(".")));
				} else {
					srvcDesc.setEjbVersion(3.0D);
				}

				// Operation names from pkuas-ws.xml are added as written, without checking them
				// against the remote interface.
				Webservice ws = ejb2ws.containsKey(ejb) ? ejb2ws.get(ejb) : new Webservice();
				for (Iterator<String> itop = ws.getWsMethods().iterator(); itop.hasNext();) {
					String operation = itop.next();
					srvcDesc.addOperation(operation);
				}

				// A bean that pkuas-ws.xml does not list, or lists with no method, exposes every
				// remote-interface method.
				if (srvcDesc.getOperations().size() == 0) {
					for (Method m : bdi.getRemoteInterface().getMethods()) {
						srvcDesc.addOperation(m.getName());
					}
				}

				/** add the package of the EJB's remote interface **/
				classesPack.add(remoteInterface.substring(0, remoteInterface.indexOf(".")));

				// Replacing by EJB name lets a descriptor entry override the annotation-based one
				// built earlier for the same bean, even under a different service name.
				if (gen.getServices().containEJBService(ejb)) {
					gen.getServices().removeServiceDesc(ejb);
				}
				gen.getServices().addServiceDesc(srvcDesc);
			}
		}

		// No service means no archive, so no temporary directory is created.
		if (gen.getServices().getServiceGroup().size() == 0) {
			return;
		}

		/** generate aar archive */
		String srvcsName = moduleName.substring(0, 1);
		srvcsName = srvcsName.toUpperCase();
		srvcsName = srvcsName + moduleName.substring(1, moduleName.indexOf("."));

		try {
			/* create tmp dirs beside the hot-deployed services directory, where Axis2 does not look;
			 * leftovers of an earlier run are removed first, else stale classes would be packed */
			File tmp = new File(axis2ServiceHomeDir.getParentFile(), "tmp" + srvcsName);
			// E.g. 'tmpBank' and 'tmpBank-classes', both under WEB-INF next to the services
			// directory.
			File classes = new File(tmp.getPath() + "-classes");
			FileUtil.deleteFile(tmp.getPath());
			FileUtil.deleteFile(classes.getPath());
			tmp.mkdir();

			/* create META-INF dir */
			File metainf = new File(tmp, "META-INF");
			metainf.mkdir();
			StringWriter buffer = new StringWriter(1024);
			PrintWriter out = new PrintWriter(buffer);
			// services.xml is rendered into memory first, so the file is only created once
			// generation succeeds; println adds one trailing line separator.
			gen.generateDeployment(out);
			File srvcXml = new File(metainf, "services.xml");
			out = new PrintWriter(new FileWriter(srvcXml));
			out.println(buffer.toString());
			out.close();

			/** add packages to aar jar, from the module's jar unpacked */
			JarMaker.unpackJar(appPath + File.separator + moduleName, classes.getPath());
			// Each recorded root, e.g. 'pkg', is copied from tmpBank-classes/pkg into tmpBank/pkg,
			// so the archive holds every class under that root, not only the interfaces; a
			// repeated root is copied again.
			for (Iterator<String> itcp = classesPack.iterator(); itcp.hasNext();) {
				String packFrom = itcp.next();
				File packTo = new File(tmp, packFrom);
				if (!packTo.exists()) {
					packTo.mkdir();
				}
				WsFileUtil.copyAbsoluteTo(new File(classes, packFrom), packTo, true);
			}

			// Writing the archive into the services directory is the step that makes Axis2 pick
			// the service up.
			WsFileUtil.packArchive(tmp, new File(axis2ServiceHomeDir, srvcsName + "Service.aar"));
			/** delete the extracted directories */
			FileUtil.deleteFile(tmp.getPath());
			FileUtil.deleteFile(classes.getPath());

			log.info(srvcsName + "Service WebService deployed!");
		} catch (Exception e) {
			// Exceptions are only printed; temporary directories left behind are cleared by the
			// next deploy of the same module.
			e.printStackTrace();
		}
	}

	/**
	 * The application's realm, null when it has none: its beans then take calls without a login.
	 */
	private static String realm(ApplicationInfo appInfo) {
		String realm = appInfo.getRealm();
		// An empty realm string counts as no realm.
		return realm == null || realm.equals("") ? null : realm;
	}
}
