/*
 * Declares the lookup tables for one bean class's injection points. Each of the four reference
 * kinds has one map keyed by annotated field and one keyed by annotated setter method, so an
 * injector can handle fields and methods separately.
 */
package pku.as.aop.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import pku.as.metadata.ejb3.EJBReference;
import pku.as.metadata.ejb3.PersistenceContextReference;
import pku.as.metadata.ejb3.PersistenceUnitReference;
import pku.as.metadata.ejb3.ResourceReference;

/**
 * The injection points of one bean class: the annotated fields and setters and their
 * references.
 */
public interface BeanTypeDI {

	public Map<Field, ResourceReference> getField2ResourceMap();

	public Map<Field, EJBReference> getField2EJBMap();

	public Map<Field, PersistenceContextReference> getField2PersistenceContextMap();

	public Map<Field, PersistenceUnitReference> getField2PersistenceUnitMap();

	public Map<Method, ResourceReference> getMethod2ResourceMap();

	public Map<Method, EJBReference> getMethod2EJBMap();

	public Map<Method, PersistenceContextReference> getMethod2PersistenceContextMap();

	public Map<Method, PersistenceUnitReference> getMethod2PersistenceUnitMap();
}
