package pku.as.webservices.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pku.as.utility.FileUtil;
import pku.as.utility.JarMaker;

/**
 * Copies of folder trees for service archives and their packing; single files:
 * pku.as.utility.FileUtil.
 */
public class WsFileUtil {

	/**
	 * Copies everything inside the folder from into the folder to, keeping the relative paths; an
	 * existing file is replaced only when overwrite is set. A missing from copies nothing.
	 */
	public static void copyAbsoluteTo(File from, File to, boolean overwrite) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (int i = 0; i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				copyAbsoluteTo(files[i], target, overwrite);
			} else {
				FileUtil.copyFile(files[i].getPath(), target.getPath(), overwrite);
			}
		}
	}

	/**
	 * Packs the folder dir into dir.jar beside it, then moves that whole to archive, replacing it:
	 * Axis2's hot deployment never sees a half-written archive.
	 */
	public static void packArchive(File dir, File archive) throws IOException {
		File jarFile = new File(dir.getPath() + ".jar");
		JarMaker.pack(dir.getAbsolutePath(), jarFile.getPath());
		Files.move(jarFile.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
