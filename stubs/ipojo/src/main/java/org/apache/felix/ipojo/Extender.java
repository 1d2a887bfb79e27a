/*
 * Stand-in for the iPOJO 0.7 component runtime, written for this project (see README.md,
 * "Stand-ins"): the bundle activator that reads each bundle's /metadata.xml.
 */
package org.apache.felix.ipojo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;

/**
 * The extender: for every started bundle with a /metadata.xml it registers one factory per
 * `component` element and creates the `instance` elements; it disposes of them all when the
 * bundle stops or this bundle stops.
 */
public class Extender implements BundleActivator, SynchronousBundleListener {

	private static Log logger = LogFactory.getLog(Extender.class);

	/** What was made for one bundle. */
	private static class Managed {
		final List<ComponentFactory> factories = new ArrayList<ComponentFactory>();
		final List<InstanceManager> instances = new ArrayList<InstanceManager>();
	}

	/** Bundle id -> what was made for it, in start order. */
	private final Map<Long, Managed> bundles = new LinkedHashMap<Long, Managed>();
	/** Factory name and class name -> factory, for the `instance` elements. */
	private final Map<String, ComponentFactory> factories = new HashMap<String, ComponentFactory>();

	/**
	 * Stops the framework when the JVM ends (Ctrl-C, SIGTERM, System.exit) in place of Felix's own
	 * hook (felix.shutdown.hook=false), but waits for it at most STOP_WAIT ms: a component that
	 * calls System.exit while it starts holds the framework's start-level thread, and Felix's hook
	 * would wait for it forever.
	 */
	private static final long STOP_WAIT = 10000;

	private Thread shutdownHook;

	public void start(BundleContext bc) {
		final Framework framework = (Framework) bc.getBundle(0);
		shutdownHook = new Thread("Framework shutdown") {
			public void run() {
				try {
					framework.stop();
					framework.waitForStop(STOP_WAIT);
				} catch (Exception e) {
					logger.error("Cannot stop the framework", e);
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		bc.addBundleListener(this);
		for (Bundle b : bc.getBundles()) {
			if (b.getState() == Bundle.ACTIVE) {
				started(b);
			}
		}
	}

	public void stop(BundleContext bc) {
		try {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// the JVM is ending: the hook itself stops the framework
		}
		bc.removeBundleListener(this);
		List<Long> ids;
		synchronized (this) {
			ids = new ArrayList<Long>(bundles.keySet());
		}
		for (int i = ids.size() - 1; i >= 0; i--) {
			stopped(ids.get(i));
		}
	}

	public void bundleChanged(BundleEvent event) {
		if (event.getType() == BundleEvent.STARTED) {
			started(event.getBundle());
		} else if (event.getType() == BundleEvent.STOPPING) {
			stopped(event.getBundle().getBundleId());
		}
	}

	private void started(Bundle bundle) {
		URL url = bundle.getEntry("/metadata.xml");
		if (url == null) {
			return;
		}
		Managed managed = new Managed();
		synchronized (this) {
			if (bundles.containsKey(bundle.getBundleId())) {
				return;
			}
			bundles.put(bundle.getBundleId(), managed);
		}
		Element root;
		try (InputStream in = url.openStream()) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			logger.error("Cannot read the metadata.xml of bundle " + bundle.getSymbolicName(), e);
			return;
		}
		BundleContext bc = bundle.getBundleContext();
		for (Element e : ComponentFactory.children(root, "component")) {
			try {
				ComponentFactory f = new ComponentFactory(bc, e);
				synchronized (this) {
					managed.factories.add(f);
					factories.put(f.name, f);
					factories.put(f.clazz.getName(), f);
				}
				f.start();
			} catch (Throwable t) {
				logger.error("Cannot create component type " + e.getAttribute("className") + " of bundle "
						+ bundle.getSymbolicName(), t);
			}
		}
		for (Element e : ComponentFactory.children(root, "instance")) {
			ComponentFactory f;
			synchronized (this) {
				f = factories.get(e.getAttribute("component"));
			}
			if (f == null) {
				logger.error("No component type " + e.getAttribute("component") + " for an instance in bundle "
						+ bundle.getSymbolicName());
				continue;
			}
			InstanceManager im = f.createInstance(e.getAttribute("name"));
			synchronized (this) {
				managed.instances.add(im);
			}
		}
	}

	private void stopped(long bundleId) {
		Managed managed;
		synchronized (this) {
			managed = bundles.remove(bundleId);
			if (managed == null) {
				return;
			}
			for (ComponentFactory f : managed.factories) {
				factories.remove(f.name);
				factories.remove(f.clazz.getName());
			}
		}
		for (InstanceManager im : managed.instances) {
			im.dispose();
		}
		for (ComponentFactory f : managed.factories) {
			try {
				f.stop();
			} catch (Throwable t) {
				logger.error("Error while stopping component type " + f.name, t);
			}
		}
	}
}
