package pku.as.web.tomcat5;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides data structure for http-method. 
 *
 */
class HttpMethodInfo{
	
	/**
	 * 
	 * Http Method contents of deployment descriptor
	 */
	
	static String[] HTTPMETHODS = {
		"DELETE" , "GET" , "HEAD" , "OPTIONS" , "POST" , "PUT" , "TRACE"
	};
	
	/**
	 *  
	 * For transport-guarantee
	 */
	
	static final String NONE = "NONE", INTEGRAL = "INTEGRAL", CONFIDENTIAL = "CONFIDENTIAL";
	
	/**
	 * To store name of http-method
	 */
	
	String methodName;
	
	/**
	 * 
	 * The flag to determine if a method is unchecked
	 */
	
	boolean unchecked;
	
	/**
	 * 
	 * The flag to determine if the method is excluded 
	 */
	
	boolean excluded;
	
	/**
	 * 
	 * Role set 
	 */
	
	Set<String> roleSet;
	
	/**
	 * 
	 * For transport-guarantee
	 */
	
	boolean none, integral, confidential;
	
	/**
	 * A new method starts unchecked and not excluded, with an empty role set and a transport
	 * guarantee of NONE. Of the three guarantee flags, only none is set.
	 */
	HttpMethodInfo ( String methodName ) {
		
		this.methodName = methodName;
		this.unchecked = true;
		this.excluded = false;
		this.roleSet = new HashSet<String>();
		this.none = true;
		this.integral = false;
		this.confidential = false;
	}
}
