package pku.as.web.tomcat5;

import java.io.File;

import org.apache.catalina.startup.HostConfig;

/**
 * The deployer of a HostWrapper: Tomcat's HostConfig, which deploys a directory as a context
 * whose web application loader has the given parent class loader.
 */
public class PkuasHostConfig extends HostConfig {

	/**
	 * The context takes its parent loader from the host when it starts, which it does inside
	 * addChild: the host holds the given loader for that time.
	 */
	public void deployDirectory(String contextPath, File dir, String file, ClassLoader parent) {
		ClassLoader hostLoader = host.getParentClassLoader();
		host.setParentClassLoader(parent);
		try {
			deployDirectory(contextPath, dir, file);
		} finally {
			host.setParentClassLoader(hostLoader);
		}
	}
}
