/*
 * Collects the injection points of one bean class from its BeanMetaInfo. Each annotated field or
 * method carrying @EJB or @Resource is mapped to an EJBReference or ResourceReference built from
 * the annotation's attributes. The four maps are filled once in the constructor and handed out by
 * the getters. The persistence context and persistence unit getters return a new empty map on each
 * call, so no entry of those kinds is reported.
 */
package pku.as.metadata.ejb3.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;

import pku.as.aop.api.BeanTypeDI;
import pku.as.metadata.ejb3.BeanMetaInfo;
import pku.as.metadata.ejb3.EJBReference;
import pku.as.metadata.ejb3.PersistenceContextReference;
import pku.as.metadata.ejb3.PersistenceUnitReference;
import pku.as.metadata.ejb3.ResourceReference;

/**
 * The @EJB and @Resource injection points of an EJB 3.0 bean class.
 */
public class BeanTypeDIImpl implements BeanTypeDI {

	/**
	 * Filled only by the constructor; the getters return these maps themselves, so every caller
	 * shares the same instances.
	 */
	private Map<Field, ResourceReference> field2Resource = new HashMap<Field, ResourceReference>();

	private Map<Field, EJBReference> field2EJB = new HashMap<Field, EJBReference>();

	private Map<Method, ResourceReference> method2Resource = new HashMap<Method, ResourceReference>();

	private Map<Method, EJBReference> method2EJB = new HashMap<Method, EJBReference>();

	public BeanTypeDIImpl(BeanMetaInfo bmi) {
		// A member carrying both @EJB and @Resource is entered in both maps, and one carrying
		// neither is skipped.
		for (Field f : bmi.getAnnotatedFields()) {
			EJB ejb = f.getAnnotation(EJB.class);
			if (ejb != null) {
				field2EJB.put(f, new EJBReference(ejb.name(), ejb.beanInterface(), ejb.beanName(), ejb.mappedName()));
			}
			Resource res = f.getAnnotation(Resource.class);
			if (res != null) {
				// res.type() is Object.class when the annotation names no type, which
				// ResourceReference reads as not given; name and mappedName are copied as the
				// annotation holds them.
				field2Resource.put(f, new ResourceReference(res.name(), res.type(), res.mappedName()));
			}
		}
		// Methods follow the same rules as fields but land in the method-keyed maps.
		for (Method m : bmi.getAnnotatedMethods()) {
			EJB ejb = m.getAnnotation(EJB.class);
			if (ejb != null) {
				method2EJB.put(m, new EJBReference(ejb.name(), ejb.beanInterface(), ejb.beanName(), ejb.mappedName()));
			}
			Resource res = m.getAnnotation(Resource.class);
			if (res != null) {
				method2Resource.put(m, new ResourceReference(res.name(), res.type(), res.mappedName()));
			}
		}
	}

	public Map<Field, ResourceReference> getField2ResourceMap() {
		return field2Resource;
	}

	public Map<Field, EJBReference> getField2EJBMap() {
		return field2EJB;
	}

	/**
	 * A fresh empty map on each call, so anything a caller puts into it is not kept.
	 */
	public Map<Field, PersistenceContextReference> getField2PersistenceContextMap() {
		return new HashMap<Field, PersistenceContextReference>();
	}

	public Map<Field, PersistenceUnitReference> getField2PersistenceUnitMap() {
		return new HashMap<Field, PersistenceUnitReference>();
	}

	public Map<Method, ResourceReference> getMethod2ResourceMap() {
		return method2Resource;
	}

	public Map<Method, EJBReference> getMethod2EJBMap() {
		return method2EJB;
	}

	public Map<Method, PersistenceContextReference> getMethod2PersistenceContextMap() {
		return new HashMap<Method, PersistenceContextReference>();
	}

	public Map<Method, PersistenceUnitReference> getMethod2PersistenceUnitMap() {
		return new HashMap<Method, PersistenceUnitReference>();
	}
}
