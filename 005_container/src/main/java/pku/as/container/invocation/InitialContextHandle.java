/*
 * Serializable factory for a naming InitialContext that an invocation request carries through
 * setICHandler.
 */
package pku.as.container.invocation;

import java.io.Serializable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public interface InitialContextHandle extends Serializable{
	InitialContext createInitialContext()
	    throws NamingException;
}
