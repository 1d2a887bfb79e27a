/*
 * Server-side contract for one deployed bean. It exposes deployment info, EJB metadata, naming
 * environment, bean name, EJB version and security manager factory. invoke turns an
 * InvocationRequest into an InvocationResponse and may throw any exception.
 */
package pku.as.container.ejb;

import javax.ejb.EJBMetaData;
import javax.naming.Context;

import pku.as.common.EJBVersion;
import pku.as.container.im.InstanceManager;
import pku.as.container.invocation.InitialContextHandle;
import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;
import pku.as.metadata.BeanDeploymentInfo;
import pku.as.services.security.SecurityManagerFactory;

public interface CommonContainer {

    public BeanDeploymentInfo getBDI();

    public EJBMetaData getEJBMetaData();

    public InitialContextHandle getICHandle();

    public InstanceManager getInstanceManager();

    /**
     * The instance manager can be replaced after the container exists.
     */
    public void setInstanceManager(InstanceManager im);

    public Context getEnc();
    
    public String getBeanName();
    
    public InvocationResponse invoke(InvocationRequest ir)throws Exception;

    public EJBVersion getVersion();
    public SecurityManagerFactory getSecurityManagerFactory();
}
