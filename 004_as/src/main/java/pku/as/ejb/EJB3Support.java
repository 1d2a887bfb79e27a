/*
 * Declares the EJB3 operations a container offers: calling a bean method through its context,
 * reporting the EJB version, and getting or creating business proxies.
 */
package pku.as.ejb;

import java.lang.reflect.Method;

import pku.as.common.EJBVersion;
import pku.as.container.ejb.CommonEJBContext;

public interface EJB3Support {
	public Object invokeBeanMethod(CommonEJBContext bec, Method beanMethod,
			Object[] args) throws Exception;

	public EJBVersion getVersion();

	public Object getBusinessObject(boolean isRemote, Object id);

	public Object createBusinessObject(boolean isRemote);

}
