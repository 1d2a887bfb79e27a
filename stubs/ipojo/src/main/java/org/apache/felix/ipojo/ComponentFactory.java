/*
 * Stand-in for the iPOJO 0.7 component runtime, written for this project (see README.md,
 * "Stand-ins"): one component type read from a bundle's metadata.xml.
 */
package org.apache.felix.ipojo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A component type: the parsed `component` element, registered as a ManagedServiceFactory whose
 * service.pid is the factory name. Each configuration PID is one instance.
 */
class ComponentFactory implements ManagedServiceFactory {

	/** A `requires` element. */
	static class Requirement {
		String field;
		Class<?> type;
		boolean optional;
		boolean aggregate;
		Method bind;
		Method unbind;
	}

	/** A `property` element. */
	static class Property {
		String name;
		Method method;
		Field field;
	}

	final String name;
	final Class<?> clazz;
	final BundleContext context;
	final List<Requirement> requirements = new ArrayList<Requirement>();
	final List<Property> properties = new ArrayList<Property>();
	/** Field name -> declared type, for every field the metadata names. */
	final Map<String, Class<?>> fields = new HashMap<String, Class<?>>();
	String[] provides;
	Method validate;
	Method invalidate;
	private final Map<String, InstanceManager> instances = new HashMap<String, InstanceManager>();
	private ServiceRegistration<?> registration;
	private int counter;

	ComponentFactory(BundleContext context, Element e) throws Exception {
		this.context = context;
		clazz = context.getBundle().loadClass(e.getAttribute("className"));
		name = e.hasAttribute("name") ? e.getAttribute("name") : clazz.getName();
		// Only the optional, aggregate, field, interface and callback settings of a requires
		// element are read in this stub; iPOJO also honours others, such as a filter.
		for (Element r : children(e, "requires")) {
			Requirement req = new Requirement();
			req.optional = "true".equalsIgnoreCase(r.getAttribute("optional"));
			req.aggregate = "true".equalsIgnoreCase(r.getAttribute("aggregate"));
			for (Element cb : children(r, "callback")) {
				if ("bind".equalsIgnoreCase(cb.getAttribute("type"))) {
					req.bind = method(cb.getAttribute("method"), 1);
				} else if ("unbind".equalsIgnoreCase(cb.getAttribute("type"))) {
					req.unbind = method(cb.getAttribute("method"), 1);
				}
			}
			if (r.hasAttribute("field")) {
				req.field = r.getAttribute("field");
				req.type = field(req.field).getType();
				if (req.type.isArray()) {
					req.type = req.type.getComponentType();
					req.aggregate = true;
				}
			} else if (req.bind != null) {
				req.type = req.bind.getParameterTypes()[0];
			}
			if (r.hasAttribute("interface")) {
				req.type = context.getBundle().loadClass(r.getAttribute("interface").trim());
			}
			if (req.type == null) {
				throw new IllegalArgumentException("requirement without interface, field or bind method");
			}
			requirements.add(req);
		}
		for (Element ps : children(e, "properties")) {
			for (Element p : children(ps, "property")) {
				Property prop = new Property();
				prop.name = p.hasAttribute("name") ? p.getAttribute("name") : p.getAttribute("field");
				if (p.hasAttribute("method")) {
					prop.method = method(p.getAttribute("method"), 1);
				}
				if (p.hasAttribute("field")) {
					prop.field = field(p.getAttribute("field"));
				}
				properties.add(prop);
			}
		}
		for (Element p : children(e, "provides")) {
			if (p.hasAttribute("interface")) {
				provides = p.getAttribute("interface").trim().split("\\s*,\\s*");
			} else {
				Set<String> names = new LinkedHashSet<String>();
				for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
					addInterfaces(c, names);
				}
				names.remove(Pojo.class.getName());
				provides = names.toArray(new String[names.size()]);
			}
		}
		for (Element cb : children(e, "callback")) {
			if ("validate".equalsIgnoreCase(cb.getAttribute("transition"))) {
				validate = method(cb.getAttribute("method"), 0);
			} else if ("invalidate".equalsIgnoreCase(cb.getAttribute("transition"))) {
				invalidate = method(cb.getAttribute("method"), 0);
			}
		}
	}

	void start() {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put(Constants.SERVICE_PID, name);
		// This stub publishes the factory only as a ManagedServiceFactory; iPOJO also registers
		// each factory as an org.apache.felix.ipojo.Factory service.
		registration = context.registerService(ManagedServiceFactory.class.getName(), this, props);
	}

	/**
	 * Unregisters the factory and disposes of all its instances.
	 */
	void stop() {
		try {
			registration.unregister();
		} catch (IllegalStateException e) {
			// already gone with the bundle
		}
		List<InstanceManager> all;
		synchronized (this) {
			all = new ArrayList<InstanceManager>(instances.values());
			instances.clear();
		}
		for (InstanceManager im : all) {
			im.dispose();
		}
	}

	/**
	 * Creates an instance without configuration (an `instance` element).
	 */
	synchronized InstanceManager createInstance(String instanceName) {
		if (instanceName == null || instanceName.length() == 0) {
			instanceName = name + "-" + (counter++);
		}
		InstanceManager im = new InstanceManager(this, instanceName, new Hashtable<String, Object>());
		instances.put(instanceName, im);
		im.start();
		return im;
	}

	synchronized void remove(InstanceManager im) {
		instances.remove(im.getInstanceName());
	}

	public String getName() {
		return name;
	}

	public void updated(String pid, Dictionary<String, ?> props) {
		InstanceManager im;
		synchronized (this) {
			im = instances.get(pid);
			if (im == null) {
				im = new InstanceManager(this, pid, props);
				instances.put(pid, im);
			}
		}
		if (im.isStarted()) {
			im.reconfigure(props);
		} else {
			im.start();
		}
	}

	public void deleted(String pid) {
		InstanceManager im;
		synchronized (this) {
			im = instances.remove(pid);
		}
		if (im != null) {
			im.dispose();
		}
	}

	/**
	 * Finds a method by name and parameter count in the class and its superclasses.
	 */
	Method method(String methodName, int params) throws NoSuchMethodException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(methodName) && m.getParameterTypes().length == params) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + methodName);
	}

	private Field field(String fieldName) throws NoSuchFieldException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				fields.put(fieldName, f.getType());
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(clazz.getName() + "." + fieldName);
	}

	private static void addInterfaces(Class<?> c, Set<String> names) {
		for (Class<?> i : c.getInterfaces()) {
			names.add(i.getName());
			addInterfaces(i, names);
		}
	}

	/**
	 * Returns the direct child elements with the given tag name.
	 */
	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equalsIgnoreCase(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
