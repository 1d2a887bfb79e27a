package pku.as.application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the last-modified time of each deployed archive of the applications folder, so that
 * the auto-deploy scan finds new and changed archives.
 */
public class ApplicationStore {

	private String appDir;

	/**
	 * file name ==> lastModified of the archive when it was last deployed.
	 */
	private Map<String, Long> infos = new HashMap<String, Long>();

	public ApplicationStore(String appDir, String deployDir) {
		this.appDir = appDir;
	}

	/**
	 * True for an archive not recorded yet, or changed since it was recorded.
	 */
	public synchronized boolean isModified(String fileName) {
		Long last = infos.get(fileName);
		return last == null || last.longValue() != new File(appDir, fileName).lastModified();
	}

	public synchronized void saveInfo(String fileName) {
		infos.put(fileName, new Long(new File(appDir, fileName).lastModified()));
	}

	public synchronized void deleteInfo(String fileName) {
		infos.remove(fileName);
	}
}
