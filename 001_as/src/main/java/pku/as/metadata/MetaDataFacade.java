package pku.as.metadata;

import pku.as.metadata.impl.ApplicationInfoImpl;

/**
 * Creates the deployment information of an application.
 */
public class MetaDataFacade {

	public static ApplicationInfo createApplicationInfo(String appPath) {
		return new ApplicationInfoImpl(appPath);
	}
}
