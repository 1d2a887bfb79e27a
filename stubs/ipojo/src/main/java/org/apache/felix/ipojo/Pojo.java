/*
 * Stand-in for the iPOJO 0.7 component runtime, written for this project (see README.md,
 * "Stand-ins"): only the members the PKUAS components call.
 */
package org.apache.felix.ipojo;

/**
 * Implemented by the hand-manipulated component classes.
 */
public interface Pojo {

	/**
	 * Returns the instance that manages this object.
	 */
	ComponentInstance getComponentInstance();
}
