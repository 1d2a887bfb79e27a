/*
 * Creates one shared factory on the first call; getApplication then wraps a class loader and a
 * built ApplicationInfo in a new Application.
 */
package pku.as.application;

import javax.management.MBeanServer;

import pku.as.container.app.AppClassLoader;
import pku.as.metadata.ApplicationInfo;

/**
 * Makes the Application of a built ApplicationInfo.
 */
public class ApplicationFactory {

	private static ApplicationFactory instance;

	/**
	 * One factory per server.
	 */
	public static synchronized ApplicationFactory getInstance(MBeanServer mbServer,
			ApplicationManager manager) {
		// The check runs under the class lock, so concurrent first calls still create only one
		// factory.
		if (instance == null)
			instance = new ApplicationFactory();
		return instance;
	}

	public Application getApplication(AppClassLoader loader, ApplicationInfo info) {
		return new Application(loader, info);
	}
}
