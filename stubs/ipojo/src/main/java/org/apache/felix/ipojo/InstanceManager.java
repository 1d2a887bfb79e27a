/*
 * Stand-in for the iPOJO 0.7 component runtime, written for this project (see README.md,
 * "Stand-ins"): the members the hand-manipulated components call, and the
 * life cycle of one instance.
 */
package org.apache.felix.ipojo;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Manages one component instance: tracks its requirements, creates the component object once
 * every mandatory one is met, and drops it when one is lost or the instance is disposed of.
 */
public class InstanceManager implements ComponentInstance {

	private static Log logger = LogFactory.getLog(InstanceManager.class);

	private final ComponentFactory factory;
	private final String name;
	private Dictionary<String, ?> config;
	private final List<Dependency> dependencies = new ArrayList<Dependency>();
	/** Values of the registered fields other than requirements. */
	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());
	private final List<ServiceRegistration<?>> registrations = new ArrayList<ServiceRegistration<?>>();
	private volatile Object pojo;
	private boolean started;
	private boolean disposed;
	/** Set when creating the component failed: it stays invalid until reconfigured or its requirements change. */
	private boolean broken;

	InstanceManager(ComponentFactory factory, String name, Dictionary<String, ?> config) {
		this.factory = factory;
		this.name = name;
		this.config = config;
		for (ComponentFactory.Requirement r : factory.requirements) {
			dependencies.add(new Dependency(r));
		}
	}

	/* ---------------------------- members the components call ---------------------------- */

	public Object getterCallback(String field) {
		for (Dependency d : dependencies) {
			if (field.equals(d.req.field)) {
				return d.fieldValue();
			}
		}
		Object value = values.get(field);
		Class<?> type = factory.fields.get(field);
		if (value == null && type != null && type.isPrimitive()) {
			return Array.get(Array.newInstance(type, 1), 0);
		}
		return value;
	}

	public void setterCallback(String field, Object value) {
		for (Dependency d : dependencies) {
			if (field.equals(d.req.field)) {
				return;
			}
		}
		values.put(field, value);
	}

	/**
	 * Empty in this stub, so no handler sees method entries; iPOJO's InstanceManager hands them to
	 * the handlers registered for the method.
	 */
	public void entryCallback(String method) {
	}

	/**
	 * Empty in this stub; iPOJO passes each method exit and its returned value to the registered
	 * handlers.
	 */
	public void exitCallback(String method, Object returned) {
	}

	public Set getRegistredFields() {
		return factory.fields.keySet();
	}

	public Set getRegistredMethods() {
		// Always empty in this stub, so manipulated code reports no intercepted method; iPOJO
		// returns the methods its handlers registered.
		return Collections.EMPTY_SET;
	}

	public String getInstanceName() {
		return name;
	}

	/* --------------------------------------- life cycle --------------------------------------- */

	synchronized boolean isStarted() {
		return started;
	}

	synchronized void start() {
		for (Dependency d : dependencies) {
			d.tracker.open();
		}
		started = true;
		check();
	}

	synchronized void reconfigure(Dictionary<String, ?> props) {
		config = props;
		broken = false;
		if (pojo == null) {
			check();
			return;
		}
		try {
			configure();
			for (ServiceRegistration<?> reg : registrations) {
				reg.setProperties(serviceProperties());
			}
		} catch (Throwable t) {
			logger.error("Cannot reconfigure component instance " + name, cause(t));
		}
	}

	public void dispose() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
			if (pojo != null) {
				invalidate();
			}
		}
		for (Dependency d : dependencies) {
			d.tracker.close();
		}
		factory.remove(this);
	}

	/**
	 * Creates the component object when every mandatory requirement is met.
	 */
	private void check() {
		if (!started || disposed || broken || pojo != null) {
			return;
		}
		for (Dependency d : dependencies) {
			if (!d.req.optional && d.refs.isEmpty()) {
				return;
			}
		}
		try {
			values.clear();
			for (ComponentFactory.Property p : factory.properties) {
				Object v = config.get(p.name);
				if (p.field != null && v != null) {
					values.put(p.field.getName(), convert(v, p.field.getType()));
				}
			}
			// The object is built as soon as every mandatory requirement is met, and it is
			// registered directly as the service object; iPOJO normally waits to create the object
			// of a component that provides services until the service is first used, unless the
			// component is immediate.
			pojo = construct();
			configure();
			for (Dependency d : dependencies) {
				if (d.req.bind != null) {
					if (d.req.aggregate) {
						for (ServiceReference<?> ref : d.refs) {
							d.bind(ref);
						}
					} else {
						d.bind(d.best());
					}
				}
			}
			if (factory.validate != null) {
				factory.validate.invoke(pojo);
			}
			if (factory.provides != null) {
				registrations.add(factory.context.registerService(factory.provides, pojo, serviceProperties()));
			}
			logger.debug("Component instance " + name + " is valid");
		} catch (Throwable t) {
			logger.error("Cannot start component instance " + name + " of " + factory.name, cause(t));
			broken = true;
			unregister();
			pojo = null;
		}
	}

	/**
	 * Unregisters the provided services (so dependents stop first), calls the invalidate method and drops the object.
	 */
	private void invalidate() {
		unregister();
		try {
			if (factory.invalidate != null) {
				factory.invalidate.invoke(pojo);
			}
		} catch (Throwable t) {
			logger.error("Error while stopping component instance " + name, cause(t));
		}

		for (Dependency d : dependencies) {
			d.bound.clear();
		}
		pojo = null;
		logger.debug("Component instance " + name + " is invalid");
	}

	private void unregister() {
		for (ServiceRegistration<?> reg : registrations) {
			try {
				reg.unregister();
			} catch (IllegalStateException e) {
				// already unregistered
			}
		}
		registrations.clear();
	}

	private Object construct() throws Exception {
		Class<?> c = factory.clazz;
		Class<?>[][] signatures = { { InstanceManager.class, BundleContext.class }, { InstanceManager.class }, {} };
		Object[][] args = { { this, factory.context }, { this }, {} };
		for (int i = 0; i < signatures.length; i++) {
			Constructor<?> k;
			try {
				k = c.getDeclaredConstructor(signatures[i]);
			} catch (NoSuchMethodException e) {
				continue;
			}
			k.setAccessible(true);
			return k.newInstance(args[i]);
		}
		throw new NoSuchMethodException("no usable constructor in " + c.getName());
	}

	/**
	 * Sets the configured properties: field values and setter calls.
	 */
	private void configure() throws Exception {
		for (ComponentFactory.Property p : factory.properties) {
			Object v = config.get(p.name);
			if (v == null) {
				continue;
			}
			if (p.field != null) {
				values.put(p.field.getName(), convert(v, p.field.getType()));
			}
			if (p.method != null) {
				p.method.invoke(pojo, convert(v, p.method.getParameterTypes()[0]));
			}
		}
	}

	private Dictionary<String, Object> serviceProperties() {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		for (Enumeration<String> e = config.keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			props.put(key, config.get(key));
		}
		return props;
	}

	/**
	 * Converts a configuration value (usually a String) to the given type.
	 */
	static Object convert(Object value, Class<?> type) throws Exception {
		if (type.isPrimitive()) {
			type = Array.get(Array.newInstance(type, 1), 0).getClass();
		}
		if (type.isInstance(value)) {
			return value;
		} else if (type == String.class) {
			return value.toString();
		}
		try {
			return type.getMethod("valueOf", String.class).invoke(null, value.toString().trim());
		} catch (NoSuchMethodException e) {
			return type.getConstructor(String.class).newInstance(value.toString());
		}
	}

	private static Throwable cause(Throwable t) {
		return t instanceof InvocationTargetException ? t.getCause() : t;
	}

	/* -------------------------------------- requirements -------------------------------------- */

	/**
	 * Tracks the services of one requirement.
	 */
	private class Dependency implements ServiceTrackerCustomizer<Object, Object> {

		final ComponentFactory.Requirement req;
		final ServiceTracker<Object, Object> tracker;
		final List<ServiceReference<?>> refs = new CopyOnWriteArrayList<ServiceReference<?>>();
		final Map<ServiceReference<?>, Object> services = new ConcurrentHashMap<ServiceReference<?>, Object>();
		/** The services handed to the bind method. */
		final List<ServiceReference<?>> bound = new ArrayList<ServiceReference<?>>();

		Dependency(ComponentFactory.Requirement req) {
			this.req = req;
			tracker = new ServiceTracker<Object, Object>(factory.context, req.type.getName(), this);
		}

		public Object addingService(ServiceReference<Object> ref) {
			Object svc = factory.context.getService(ref);
			if (svc == null) {
				return null;
			}
			synchronized (InstanceManager.this) {
				services.put(ref, svc);
				refs.add(ref);
				if (pojo == null) {
					check();
				} else if (req.bind != null && (req.aggregate || bound.isEmpty())) {
					bind(ref);
				}
			}
			return svc;
		}

		public void modifiedService(ServiceReference<Object> ref, Object svc) {
		}

		public void removedService(ServiceReference<Object> ref, Object svc) {
			synchronized (InstanceManager.this) {
				refs.remove(ref);
				if (pojo != null && bound.remove(ref) && req.unbind != null) {
					call(req.unbind, svc);
				}
				if (pojo != null && !req.aggregate && req.bind != null && bound.isEmpty() && !refs.isEmpty()) {
					bind(best());
				}
				services.remove(ref);
				if (!req.optional && refs.isEmpty()) {
					broken = false;
					if (pojo != null && !disposed) {
						invalidate();
					}
				}
			}
			factory.context.ungetService(ref);
		}

		/** The service with the highest ranking, or null. */
		ServiceReference<?> best() {
			ServiceReference<?> best = null;
			for (ServiceReference<?> ref : refs) {
				if (best == null || ref.compareTo(best) > 0) {
					best = ref;
				}
			}
			return best;
		}

		void bind(ServiceReference<?> ref) {
			if (ref != null && call(req.bind, services.get(ref))) {
				bound.add(ref);
			}
		}

		/** The value of a requirement field: the service, or an array of them if aggregate. */
		Object fieldValue() {
			if (!req.aggregate) {
				ServiceReference<?> ref = best();
				return ref == null ? null : services.get(ref);
			}
			List<Object> list = new ArrayList<Object>();
			for (ServiceReference<?> ref : refs) {
				Object svc = services.get(ref);
				if (svc != null) {
					list.add(svc);
				}
			}
			return list.toArray((Object[]) Array.newInstance(req.type, list.size()));
		}

		private boolean call(Method m, Object svc) {
			try {
				m.invoke(pojo, svc);
				return true;
			} catch (Throwable t) {
				logger.error("Error in " + m.getName() + " of component instance " + name, cause(t));
				return false;
			}
		}
	}
}
