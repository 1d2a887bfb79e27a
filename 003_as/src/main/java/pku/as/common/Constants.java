/*
 * Server-wide fixed values: the shutdown port, the service configuration file name and the server
 * name.
 */
package pku.as.common;

public final class Constants {

	public static final int DEFAULT_SHUTDOWN_PORT = 8019;

	public static final String SERVICE_CONF_FILE = "pkuas.xml";

	public static final String SERVER_NAME = "PKUAS V2008";

}
