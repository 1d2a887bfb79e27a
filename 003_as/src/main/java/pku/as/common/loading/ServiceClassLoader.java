/*
 * Class loader that, after its parent, searches a changeable list of ChildServiceLoader modules
 * before its own URLs. loadClass and getResource ask the parent, then each child's own jars in the
 * order the children were added, and finally fall back to URLClassLoader's usual lookup. getURLs
 * reports this loader's URLs followed by every child's. Children can be added at runtime and
 * removed by module name.
 */
package pku.as.common.loading;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A wrapper class around URLClassLoader, which enables us to dynamically add delegates loaders
 * to a regular URLClassLoader.
 *
 */
public class ServiceClassLoader extends URLClassLoader implements ServiceClassLoaderMBean{
	private ClassLoader parent = null;
	private ClassLoader system = null;
	// Iterators see a snapshot, so a class load never fails while a child is added or removed.
	private CopyOnWriteArrayList<ChildServiceLoader> children = new CopyOnWriteArrayList<ChildServiceLoader>();

	public ServiceClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
		this.parent = parent;
		system = getSystemClassLoader();
	}
	
	public ServiceClassLoader(URL[] repositories, ClassLoader parent) {
		super(repositories, parent);
		this.parent = parent;
		system = getSystemClassLoader();
	}

	/**
	 * With no parent given, this.parent stays null, so loadClass skips its first step;
	 * URLClassLoader itself still delegates to the system class loader.
	 */
	public ServiceClassLoader( URL[] repositories ) {
		super( repositories );
		this.parent = null ;
		this.system = getSystemClassLoader();
	}

	/**
	 * Children are searched with findClass rather than loadClass, so each child's own parent and
	 * filters play no part here, and the first child holding the name wins.
	 */
	public Class loadClass(String name, boolean resolve)
			throws ClassNotFoundException {
		Class result = null;
		if (parent != null) {
			try {
				result = parent.loadClass(name);
			} catch (ClassNotFoundException ex) {
				result = null;
			}
		}
		if( result != null ) {
			return result;
		}
		
		Iterator<ChildServiceLoader> iter = children.iterator();
		while(iter.hasNext()) {
			ChildServiceLoader loader = iter.next();
			try{
				result = loader.findClass(name);
				if( result != null ) {
					if( resolve ) {
						resolveClass(result);
					}
					return result;
				}
			} catch (ClassNotFoundException ex) {
				result = null;
			}
		}
		
		// The standard lookup checks loaded classes, asks the parent again, then this loader's own
		// URLs.
		return super.loadClass(name,resolve);
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, false);
	}
	
	public URL getResource( String resName ) {
		URL result = null ;
		
		if (parent != null) {
			result = parent.getResource( resName );
		}
		if( result != null ) {
			return result ;
		}
		
		Iterator<ChildServiceLoader> iter = children.iterator();
		while(iter.hasNext()) {
			ChildServiceLoader loader = iter.next();
			result = loader.findResource( resName );
			if( result != null ) {
				return result;
			}
		}
		return super.getResource( resName );
	}

	public void addChildLoader(ChildServiceLoader child) {
		children.add(child);
	}

	/**
	 * Removes every child with the given name and returns true if any matched; the snapshot
	 * iterator lets removal happen inside the loop.
	 */
	public boolean removeChildLoader(String name) {
		boolean result = false;
		Iterator<ChildServiceLoader> iter = children.iterator();
		while (iter.hasNext()) {
			ChildServiceLoader csl = iter.next();
			if (csl.getName().equals(name)) {
				children.remove(csl);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Own URL u1 plus one child with jars j1 and j2 gives u1, j1, j2.
	 */
	public URL[] getURLs() {
		URL[] own = super.getURLs();
		ArrayList<URL> array = new ArrayList<URL>();
		addArrayToList(array, own);

		Iterator<ChildServiceLoader> iter = children.iterator();

		while (iter.hasNext()) {
			ChildServiceLoader csl = iter.next();
			addArrayToList(array, csl.getURLs());
		}
		return array.toArray(new URL[0]);
	}

	private static final void addArrayToList(ArrayList<URL> list, URL[] array) {
		for (int i = 0; i < array.length; i++) {
			list.add(array[i]);
		}
	}
	
}
