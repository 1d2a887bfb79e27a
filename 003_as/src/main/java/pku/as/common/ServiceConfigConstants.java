package pku.as.common;

/**
 * Defines constants for XML configuration elements and attributes names.
 *
 */
public class ServiceConfigConstants {

	/**
	 * XML element and attribute names are case-sensitive. Several constants share "Name" and
	 * differ only in the element they are read from.
	 */
	public static final String SERVICE_CLASS = "Class";
	public static final String SERVICE_NAME  = "Name";

	// Node and Attributes for Root Element --------------------------
	public static final String ROOT = "Config";

	// Node and Attributes for container Element --------------------------
	public static final String SERVICE_NODE_NAME = "Service";
	public static final String SERVICE_LOADDIR   = "LoaderDir";
	
	public static final String ATTRIBUTE_NODE_NAME = "Attribute";
	public static final String ATTRIBUTE_NAME      = "Name";
	public static final String ATTRIBUTE_VALUE     = "Value";	

	// Constants for properties configuration --------------------------------------
	public static final String PROPERTIES_NODE_NAME = "Properties";
	public static final String PROPERTIES_NAME      = "Name";
	
	/**
	 * Set entries carry a Name and a Value and sit inside a Properties element.
	 */
	public static final String SET_NODE_NAME = "Set";
	public static final String SET_NAME		 = "Name";
	public static final String SET_VALUE	 = "Value";
	
	public final static String DEPLOYER_NODE_NAME = "Deployer";
	
}
