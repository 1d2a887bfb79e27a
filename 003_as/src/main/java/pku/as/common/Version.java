/*
 * Returns the manifest implementation version, or the server name when it is missing or empty.
 */
package pku.as.common;

public class Version {
	public static String getVersion() {
		String version = Version.class.getPackage()
				.getImplementationVersion();
		if (version == null || version.equals("")) {
			return Constants.SERVER_NAME;
		} else {
			return version;
		}
	}

}
