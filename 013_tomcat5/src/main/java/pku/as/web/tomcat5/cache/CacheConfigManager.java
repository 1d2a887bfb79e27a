package pku.as.web.tomcat5.cache;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The page-cache configuration of the web container, its webcache.xml, named when the Server's
 * UseCache is on. No component of this container caches pages: the file is only checked.
 */
public class CacheConfigManager {

	private static Log log = LogFactory.getLog(CacheConfigManager.class);

	private CacheConfigManager() {
	}

	public static void initInstance(File configFile) {
		if (configFile.isFile()) {
			log.info("Web cache configuration: " + configFile);
		} else {
			log.warn("Web cache configuration " + configFile + " not found.");
		}
	}
}
