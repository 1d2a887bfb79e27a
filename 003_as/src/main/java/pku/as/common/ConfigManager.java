/*
 * Process-wide holder of a Properties table, created by init and fetched through getInstance.
 * setProperty writes each key both to the table and to the JVM system properties, while
 * getProperty reads only the table.
 */
package pku.as.common;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public final class ConfigManager {
	private Properties config = null;
	private File configDir = null;

	private static ConfigManager manager = null;

	private ConfigManager(File dir) throws IOException {
		config = new Properties();
		configDir = dir;
	}

	public static void init(File confDir) {
		try {
			manager = new ConfigManager(confDir);
		} catch (IOException e) {
			manager = null;
		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static ConfigManager getInstance() {
		return manager;
	}

	public String getProperty(String key) {
		return config.getProperty(key);
	}

	public void setProperty(String key, String value) {
		config.setProperty(key, value);
		System.setProperty(key, value);
	}
}
