package pku.as.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Unpacks archives into folders and packs folders into archives.
 */
public class JarMaker {

	/**
	 * Unpacks the archive jarPath into the folder dir, creating it; existing files are replaced.
	 */
	public static void unpackJar(String jarPath, String dir) throws IOException {
		File target = new File(dir);
		target.mkdirs();
		JarFile jar = new JarFile(jarPath);
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = jar.getInputStream(entry);
				try {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
		} finally {
			jar.close();
		}
	}

	/**
	 * Packs everything under the folder dir into the archive jarPath; false when dir is no folder.
	 */
	public static boolean pack(String dir, String jarPath) throws IOException {
		File source = new File(dir);
		if (!source.isDirectory())
			return false;
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarPath));
		try {
			pack(source, "", jos);
		} finally {
			jos.close();
		}
		return true;
	}

	private static void pack(File dir, String prefix, JarOutputStream jos) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				jos.putNextEntry(new JarEntry(name + "/"));
				jos.closeEntry();
				pack(files[i], name + "/", jos);
			} else {
				jos.putNextEntry(new JarEntry(name));
				Files.copy(files[i].toPath(), jos);
				jos.closeEntry();
			}
		}
	}
}
