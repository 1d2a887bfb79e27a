/*
 * Stand-in for the iPOJO 0.7 component runtime, written for this project (see README.md,
 * "Stand-ins").
 */
package org.apache.felix.ipojo;

/**
 * One instance of a component type.
 */
public interface ComponentInstance {

	/**
	 * Returns the instance name (the configuration PID, or a generated name).
	 */
	String getInstanceName();

	/**
	 * Invalidates the instance and stops tracking its requirements.
	 */
	void dispose();
}
