package pku.as.web.tomcat5;

import org.apache.catalina.Container;
import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;

import pku.as.common.mbean.ManageableBean;
import pku.as.container.web.VirtualApp;
import pku.as.metadata.ServletSecurityInfo;
import pku.as.metadata.WebAppSecurityInfo;
import pku.as.metadata.WebResourceCollection;
import pku.as.metadata.WebSecurityMetaData;

/**
 * The context of one web module. HostConfig creates it by class name, so it keeps the public
 * no-argument constructor.
 */
@SuppressWarnings("serial")
public class AppWrapper extends StandardContext implements VirtualApp, ManageableBean {

	public String getContextPath() {
		return getPath();
	}

	public String getLocalPath() {
		return getDocBase();
	}

	public String getBeanName() {
		return getName();
	}

	/**
	 * The security constraints and servlet role references that Tomcat read from web.xml. Tomcat
	 * turns an auth role "*" into getAllRoles(); it goes back to the role "*" here.
	 */
	public WebAppSecurityInfo getSecurityInfo() {
		WebAppSecurityInfo info = new WebAppSecurityInfo();
		SecurityConstraint[] constraints = findConstraints();
		for (int i = 0; i < constraints.length; i++) {
			WebSecurityMetaData wsmd = new WebSecurityMetaData();
			wsmd.setAuthConstraint(constraints[i].getAuthConstraint());
			if (constraints[i].getAllRoles()) {
				wsmd.addAuthRole("*");
			}
			String[] roles = constraints[i].findAuthRoles();
			for (int j = 0; j < roles.length; j++) {
				wsmd.addAuthRole(roles[j]);
			}
			if (constraints[i].getUserConstraint() != null) {
				wsmd.setUserConstraint(constraints[i].getUserConstraint());
			}
			SecurityCollection[] collections = constraints[i].findCollections();
			for (int j = 0; j < collections.length; j++) {
				WebResourceCollection wrc = new WebResourceCollection();
				String[] patterns = collections[j].findPatterns();
				for (int k = 0; k < patterns.length; k++) {
					wrc.addPattern(patterns[k]);
				}
				String[] methods = collections[j].findMethods();
				for (int k = 0; k < methods.length; k++) {
					wrc.addMethod(methods[k]);
				}
				wsmd.addCollection(wrc);
			}
			info.addSecurityMetaData(wsmd);
		}
		Container[] servlets = findChildren();
		for (int i = 0; i < servlets.length; i++) {
			Wrapper wrapper = (Wrapper) servlets[i];
			ServletSecurityInfo ssi = new ServletSecurityInfo(wrapper.getName());
			String[] refs = wrapper.findSecurityReferences();
			for (int j = 0; j < refs.length; j++) {
				ssi.addRoleLink(refs[j], wrapper.findSecurityReference(refs[j]));
			}
			info.addServletSecurityInfo(ssi);
		}
		return info;
	}

	/**
	 * The name Tomcat gives this context's naming context: the names of the engine, the host and
	 * the context, as in "/PKUASWebContainer/localhost/shop".
	 */
	public String getNamingContextName() {
		StringBuffer name = new StringBuffer(getName());
		for (Container parent = getParent(); parent != null; parent = parent.getParent()) {
			name.insert(0, "/" + parent.getName());
		}
		return name.toString();
	}
}
