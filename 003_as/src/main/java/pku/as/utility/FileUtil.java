package pku.as.utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copies and deletes for deployment.
 */
public class FileUtil {

	/**
	 * Copies the file from into to, creating to's folder; an existing to is replaced only when
	 * overwrite is set.
	 */
	public static void copyFile(String from, String to, boolean overwrite) throws IOException {
		File target = new File(to);
		if (target.exists() && !overwrite)
			return;
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteFile(children[i].getPath());
		file.delete();
	}
}
