/*
 * Declares accessors for the remote and local home and object interfaces that an EJB container
 * hands to clients.
 */
package pku.as.container.invocation;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

public interface ContainerInvoker {

    public EJBHome getEJBHome();
    public EJBLocalHome getEJBLocalHome();
    public EJBObject getRemoteObject();
    public EJBLocalObject getLocalObject();

}
