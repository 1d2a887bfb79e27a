/*
 * Byte codes 0 through 4, one per bean kind, compared against getEjbType results.
 */
package pku.as.metadata;

/**
 * Bean type codes of BeanDeploymentInfo.getEjbType().
 */
public interface EjbTypes {

	public static final byte STATELESS = 0;

	public static final byte STATEFUL = 1;

	public static final byte BMP_ENTITY = 2;

	public static final byte CMP_ENTITY = 3;

	public static final byte MESSAGE_DRIVEN = 4;
}
