package pku.as.metadata;

/**
 * Transaction attribute codes of BeanDeploymentInfo.getTransactionType(Method); NONE: no
 * container-transaction entry names the method.
 */
public interface TransactionType {

	public static final byte NOT_SUPPORTED = 0;

	public static final byte REQUIRED = 1;

	public static final byte SUPPORTS = 2;

	public static final byte REQUIRES_NEW = 3;

	public static final byte MANDATORY = 4;

	public static final byte NEVER = 5;

	public static final byte NONE = 6;
}
