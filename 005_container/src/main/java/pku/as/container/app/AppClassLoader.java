/*
 * Loads an EJB module's classes into an EJBClassLoader and acts as that loader's parent, caching
 * classes the child defines. loadPackage first follows the jar manifest's Class-Path: each listed
 * jar found under appPath is copied to a uniquely named temporary file, added to the child loader
 * and loaded recursively. It then loads each .class entry of the jar itself. loadPackagefromFile
 * walks an unpacked file tree instead. storeClass fills a cache that findClass checks before its
 * own URLs, and addEJBClassPath keeps a duplicate-free list of child URLs.
 */
package pku.as.container.app;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import pku.as.container.ejb.EJBClassLoader;
import pku.as.utility.FileUtil;
import pku.as.utility.IDGenerator;

public class AppClassLoader extends URLClassLoader {
    /**
     * Filled by EJBClassLoader through storeClass when the child defines a class this loader could
     * not find. Later lookups through this loader then return that child-defined class instead of
     * failing.
     */
    private Hashtable<String, Class> classes = new Hashtable<String, Class>();
    /**
     * Kept in insertion order without duplicates by addEJBClassPath.
     */
    private ArrayList<URL> ejbClassPath = new ArrayList<URL>();
    private String appPath = null;


    public AppClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        // urls must hold at least one URL. Its path as a file ("/apps/a/" gives "/apps/a", and
        // "/C:/apps/a/" gives "C:\apps\a" on Windows) is the base for Class-Path lookups.
        appPath = new File(urls[0].getFile()).getPath();
    }

    
    /**
     * Only urls[0] is read, and it must name a jar file. Manifest libraries are resolved before
     * the jar's own entries, so the child loader can already see them. The first class that cannot
     * be found stops the scan, and every failure surfaces as a RuntimeException.
     */
    public List<Class> loadPackage(EJBClassLoader ecl, URL[] urls) {
        String jarPath = urls[0].getFile(), className = null;
        List<Class> classList = new LinkedList<Class>();

        try {
            resolveEJBLib(ecl, jarPath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to resolve ejb libs!", e);
        }

        JarFile jarfile = null;
        try {
            jarfile = new JarFile(jarPath);
            Enumeration fileList = jarfile.entries();

            while (fileList.hasMoreElements()) {
                String entryName = fileList.nextElement().toString();

                if (entryName.endsWith(".class")) {
                    // Drops the six characters of ".class", so "com/x/Foo.class" becomes
                    // "com/x/Foo" and then "com.x.Foo".
                    className = entryName.substring(0, entryName.length() - 6);
                    className = className.replace('/', '.');
                    classList.add(ecl.loadClass(className));
                }
            }
            return classList;
        } catch (IOException e) {
            throw new RuntimeException("Failed to deal with JarFile: " + jarPath, e);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("Class " + className + " is not found!", ex);
        } finally {
            // Closing is done in finally so the jar is released on success and on failure; an
            // error while closing is ignored.
            try {
                if (jarfile != null)
                    jarfile.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads each .class file under the path of urls[0]. The URL's string form is the prefix
     * stripped from each file URL to form the class name.
     */
    public void loadPackagefromFile(EJBClassLoader ecl, URL[] urls)
        throws ClassNotFoundException {
        String jarPath = urls[0].getFile();
        File jarfile = new File(jarPath);

        loadOneByOne(ecl, jarfile, urls[0].toString());
    }

    public void loadOneByOne(EJBClassLoader EJBcl, File file, String appPath)
        throws ClassNotFoundException {
        String className = null;
        try {
            if (file.isFile() && file.getAbsolutePath().endsWith(".class")) {
                // With appPath "file:/apps/a/" and a file URL "file:/apps/a/com/x/Foo.class", the
                // substring is "com/x/Foo", which becomes "com.x.Foo".
                className = file.toURL().toString().substring(appPath.length(),
                        file.toURL().toString().length() - 6);
                className = className.replace('/', '.');
                EJBcl.loadClass(className);
            }

            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();

                // Recurses depth-first, so each nested package directory is visited with the same
                // prefix.
                for (int i = 0; i < subFiles.length; i++)
                    loadOneByOne(EJBcl, subFiles[i], appPath);
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL!", e);
        } catch (ClassNotFoundException ex) {
            throw ex;
        }
    }

    /**
     * The manifest is read and the jar closed before any library is processed; a missing manifest
     * or Class-Path entry means nothing to do. Whitespace-separated tokens ending in ".jar" are
     * resolved against appPath, not the jar's own directory, and missing files are skipped
     * silently. Each copy is named appPath, separator, "tmp", the first 10 characters of a new
     * object id, then the file name, for example "/apps/a/tmp" + id + "lib.jar". Loading the copy
     * through loadPackage resolves its own Class-Path in turn.
     */
    private void resolveEJBLib(EJBClassLoader ejbClassLoader, String jar)
        throws IOException {
        JarFile ejbJar = new JarFile(jar);
        Manifest ejbMf = ejbJar.getManifest();
        ejbJar.close();
        if (ejbMf == null) {
            return;
        }

        Attributes mainAttributes = ejbMf.getMainAttributes();
        String ejbLib = mainAttributes.getValue(Attributes.Name.CLASS_PATH);
        if (ejbLib != null) {
            StringTokenizer st = new StringTokenizer(ejbLib);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (token.endsWith(".jar")) {
                    String from = appPath + File.separator + token;
                    File file = new File(from);
                    if (file.exists()) {
                        from = file.getAbsolutePath();
                        String moduleName = from.substring(from
                                .lastIndexOf(File.separator) + 1);
                        String to = appPath + File.separator + "tmp"
                                + IDGenerator.newObjectId().toString().substring(
                                        0, 10) + moduleName;
                        FileUtil.copyFile(from, to, true);
                        File jarFile = new File(to);
                        if (jarFile.exists()) {
                            // The copy must be on the child's URLs before loadPackage, or its
                            // classes could not be found by the child.
                            ejbClassLoader.addURL(jarFile.toURL());
                            loadPackage(ejbClassLoader, new URL[] { jarFile
                                    .toURL() });
                        }
                    }
                }
            }
        }
    }



    /**
     * Widened to public so URLs can be added after construction.
     */
    public void addURL(URL url) {
        super.addURL(url);
    }

    public void storeClass(String name, Class c) {
        classes.put(name, c);
    }

    /**
     * Classes stored by the child take precedence over this loader's own URLs.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        if (classes.get(name) != null) {
            return classes.get(name);
        }
        return super.findClass(name);
    }

    /**
     * Prints each stored name with the loader that defined it to standard output.
     */
    public void listClass() {
        Enumeration e = classes.keys();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            System.out.println(o.toString() + "--"
                    + classes.get(o).getClassLoader().toString());
        }
    }


    public void addEJBClassPath(URL[] urls) {
        for (int i = 0; i < urls.length; i++) {
            if (!(ejbClassPath.contains(urls[i]))) {
                ejbClassPath.add(urls[i]);
            }
        }
    }


    /**
     * Returns a new array in insertion order, empty when nothing was added.
     */
    public URL[] getEJBClassPath() {
        URL ret[] = new URL[ejbClassPath.size()];
        for (int i = 0; i < ejbClassPath.size(); i++) {
            ret[i] = ejbClassPath.get(i);
        }
        return ret;
    }
}
