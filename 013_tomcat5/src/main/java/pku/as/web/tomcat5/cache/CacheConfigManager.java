package pku.as.web.tomcat5.cache;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the page cache of the web container, whose webcache.xml the Server names when its
 * UseCache is on. No component of this container caches pages: the file is only checked.
 */
public class CacheConfigManager {

	private static Log log = LogFactory.getLog(CacheConfigManager.class);

	public static void initInstance(File configFile) {
		if (configFile.isFile()) {
			log.info("Web cache configuration: " + configFile);
		} else {
			log.warn("Web cache configuration " + configFile + " not found.");
		}
	}
}
