/*
 * Enumerates the EJB specification levels, ordered from 1.0 to 3.0.
 */
package pku.as.common;

public enum EJBVersion {
	V1_0 , V2_0 , V2_1 , V3_0;
}
