package pku.as.container.ejb;

import java.net.URL;
import java.net.URLClassLoader;

import pku.as.container.app.AppClassLoader;

/**
 * Delegates to its AppClassLoader parent first. Classes it defines itself are registered in the
 * parent, so other loaders sharing that parent can find them through the parent's findClass.
 */
public class EJBClassLoader extends URLClassLoader {
    private AppClassLoader parentCL;
    

    public AppClassLoader getParentCL() {
        return parentCL;
    }

    public void addURL(URL url) {
        super.addURL(url);
    }

    public EJBClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        // The parent must be an AppClassLoader, or a ClassCastException is thrown. This loader's
        // URLs are recorded in the parent's EJB class path.
        parentCL = (AppClassLoader) parent;
        parentCL.addEJBClassPath(urls);
    }

    public URL[] getURL()
    {
        return super.getURLs();
    }


    public synchronized Class loadClass(String className)
        throws ClassNotFoundException {
        return loadClass(className, false);
    }

    protected synchronized Class loadClass(String className, boolean resolveIt)
        throws ClassNotFoundException {
        Class result;

        try {

            result = parentCL.loadClass(className);
            return (result);

        } catch (ClassNotFoundException e) {
            // resolveIt is ignored. A class found nowhere raises ClassNotFoundException here.
            result = findClass(className);
            parentCL.storeClass(className, result);
            return (result);
        }

    }

    /**
     * Skips the parent, defines the class from this loader's URLs (a class this loader already
     * defined is taken as it is, since a loader defines a name once) and overwrites the parent's
     * entry.
     */
    public synchronized Class reloadClass(String name) throws Exception {
        Class result = findLoadedClass(name);
        if (result == null)
            result = super.findClass(name);
        parentCL.storeClass(name, result);
        return result;
    }
}
