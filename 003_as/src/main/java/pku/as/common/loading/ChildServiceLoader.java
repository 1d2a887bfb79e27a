/*
 * Class loader for one module directory under the pkuas.lib system property; the constructor adds
 * every jar found recursively below that directory to its URL path. A lookup goes to the parent
 * first only for names matching a preFilter prefix (java. by default). It then searches the
 * module's own jars, and finally the parent again unless the name matches a postFilter prefix.
 * findClass caches what it defines by name, and ServiceClassLoader calls it directly when
 * searching its children.
 */
package pku.as.common.loading;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChildServiceLoader extends URLClassLoader {

	/**
	 * Classes returned by findClass, keyed by name; only findClass touches it, under that method's
	 * lock.
	 */
	private HashMap<String, Class> cache = null;
	/**
	 * Jar files placed on the URL path, in the order getAllJars found them.
	 */
	private ArrayList<File> loadedJars = null;
	private String moduleName = null;
	private ArrayList<String> preFilter = null;
	private ArrayList<String> postFilter = null;

	public ChildServiceLoader(String name, ClassLoader parent) {
		super(new URL[0], parent);
		final String libPath = System.getProperty("pkuas.lib");
		File libDir = new File(libPath, name);
		if ( !libDir.isDirectory() ) {
			throw new IllegalArgumentException(libPath+"/"+name+"is not a directory.");
		}
		moduleName = name ;
		cache      = new HashMap<String , Class>();
		preFilter  = new ArrayList<String>();
		postFilter = new ArrayList<String>();

		loadedJars = new ArrayList<File>();
		
		// Names starting with java. go to the parent first, because a URLClassLoader cannot define
		// classes in java packages.
		preFilter.add("java.");
		addAllJars( libDir );
	}
	
	public String getName() {
		return moduleName;
	}

	/**
	 * Lookup order is: already loaded, then parent if preFilter matches, then own jars, then
	 * parent unless postFilter matches. With the default filters, java.lang.String comes from the
	 * parent, while a class present in both this module's jars and the parent comes from the jars.
	 */
	public Class loadClass(String className, boolean resolve)
			throws ClassNotFoundException {
		Class result = findLoadedClass(className);
		if( result != null ) {
			return result;
		}
		ClassLoader parent = getParent();

		if (parent != null && filterName(className, preFilter)) {
			try {
				result = parent.loadClass(className);
			} catch (ClassNotFoundException ex) {
				result = null;
			}
		}

		if (result == null) {
			try {
				result = findClass(className);
			} catch (ClassNotFoundException ex) {
				result = null;
			}
		}
		if (result == null && parent != null) {
			if (!filterName(className, postFilter)) {
				try {
					result = parent.loadClass(className);
				} catch (ClassNotFoundException ex) {
					result = null;
				}
			}
		}
		if (result != null) {
			if (resolve) {
				resolveClass(result);
			}
			return result;
		}
		throw new ClassNotFoundException();
	}

	public Class loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, false);
	}

	/**
	 * Same three-step order as loadClass, with findResource searching only this loader's jars.
	 */
	public URL getResource(String resName) {
		URL result = null;
		ClassLoader parent = getParent();

		if (parent != null && filterName(resName, preFilter)) {
			result = parent.getResource(resName);
		}

		if (result == null) {
			result = findResource(resName);
		}
		if (result == null && parent != null) {
			if (!filterName(resName, postFilter)) {
				result = parent.getResource(resName);
			}
		}
		return result;
	}

	/**
	 * Plain prefix test: java. matches java.util.List but not javax.swing.JButton.
	 */
	private boolean filterName(String name, ArrayList<String> filter) {
		Iterator<String> iter = filter.iterator();
		while (iter.hasNext()) {
			String prefix = iter.next();
			if (name.startsWith(prefix, 0)) {
				return true;
			}
		}
		return false;
	}

	public void addPreFilter(String prefix) {
		preFilter.add(prefix);
	}

	public void addPostFilter(String prefix) {
		postFilter.add(prefix);
	}

	/**
	 * Checks the cache before defining a class from the jars. Synchronized so that concurrent
	 * requests for one name share a single cached Class instead of defining it twice.
	 */
	public synchronized Class findClass(String className)
			throws ClassNotFoundException {
		Class result = cache.get(className);
		if (result == null) {
			result = super.findClass(className);
		}
		if (result == null) {
			throw new ClassNotFoundException();
		}
		cache.put(className, result);
		return result;
	}

	private void addAllJars(File dir) {

		FileFilter filter = new JarFilter();
		ArrayList<URL> jarList = getAllJars(dir, filter);

		Iterator<URL> iter = jarList.iterator();

		while (iter.hasNext()) {
			addURL(iter.next());
		}
	}

	/**
	 * Recurses into the subdirectories that JarFilter lets through and collects URLs only for .jar
	 * files, recording each in loadedJars as well. The null return is unreachable from the
	 * constructor, which has already checked the top directory; nested calls are made only for
	 * directories.
	 */
	private ArrayList<URL> getAllJars(File dir, FileFilter filter) {
		if (!dir.isDirectory()) {
			return null;
		}

		ArrayList<URL> result = new ArrayList<URL>();
		File[] files = dir.listFiles(filter);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				result.addAll(getAllJars(files[i], filter));
			} else {
				try {
					result.add(files[i].toURI().toURL());
					loadedJars.add(files[i]);
				} catch (MalformedURLException ex) {
					System.out.println("MalformedURLException occured: "
							+ files[i]);
				}
			}
		}
		return result;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n***pku.as.common.loading.ChildServiceLoader:\n");
		sb.append("\tRepository: "+getName());
		sb.append("\n******\n");
		return sb.toString();
	}

	/**
	 * Accepts directories so the walk can descend, and files whose names end in .jar, with case
	 * significant.
	 */
	private class JarFilter implements FileFilter {
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return true;
			}
			String name = pathname.getName();
			if (name.endsWith(".jar")) {
				return true;
			} else {
				return false;
			}
		}
	}
}
