package pku.as.security.jacc;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

import pku.as.services.security.SecurityContext;

/**
 * Holds container specific data, like an HTTP Servlet Request,
 * an enterprise bean and its EJB arguments.
 */

public class PolicyContextHandlerData
{

    /**
     * All three fields start null, and each getter returns null until its setter is called.
     */
    private HttpServletRequest httpServletRequest = null;
    private Object             enterpriseBean     = null;
    private Object[]           arguments          = null;


    /**
     * Returns a subject holding the current run-as role, or the caller
     * principal if there is none, and the caller credential.
     */

    public Subject getContainerSubject() {
	// A new Subject is built on each call, so changes to its sets do not carry over to later
	// calls.
	Subject mine = new Subject();
	
	Principal principal = SecurityContext.peekRunAsRole();
	if (principal == null)
	    principal = SecurityContext.getPrincipal();
	mine.getPrincipals().add(principal);
	// The credential is added to the public set, not the private one.
	mine.getPublicCredentials().add(SecurityContext.getCredential());
	return mine;
    }


    /**
     * Always returns null.
     */

    public SOAPMessage getSOAPMessage() {
	return null;
    }


    /**
     * Returns the HttpServletRequest set on this context handler.
     */

    public HttpServletRequest getHttpServletRequest() {
	return httpServletRequest;
    }


    /**
     * Sets an HttpServletRequest object on this context handler.
     * @param httpServletRequest the value to which it should be set.
     */
    
    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
	this.httpServletRequest = httpServletRequest;
    }

     
    /**
     * Returns the EnterpriseBean set on this context handler.
     */

    public Object getEnterpriseBean() {
	return enterpriseBean;
    }


    /**
     * Sets an EnterpriseBean object on this context handler.
     * @param enterpriseBean the value to which it should be set.
     */
    
    public void setEnterpriseBean(Object enterpriseBean) {
	this.enterpriseBean = enterpriseBean;
    }


    /**
     * Returns the arguments set on this context handler.
     */

    public Object[] getEJBArguments() {
	return arguments;
    }


    /**
     * Sets an array of arguments on this context handler.
     * @param arguments the value to which it should be set.
     */
    
    public void setEJBArguments(Object[] arguments) {
	// Stores the caller's array reference as given, so later changes by the caller show through
	// getEJBArguments.
	this.arguments = arguments;
    }

}
