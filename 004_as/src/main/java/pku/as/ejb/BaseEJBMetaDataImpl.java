package pku.as.ejb;

import java.io.Serializable;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import pku.as.metadata.BeanDeploymentInfo;
import pku.as.metadata.EjbTypes;

/**
 * EJBMetaData of a bean as clients get it: the interfaces and kind of the bean, and the JNDI name
 * its home is found under (it holds no reference to the container).
 */
public class BaseEJBMetaDataImpl implements EJBMetaData, Serializable {

	private static final long serialVersionUID = 1L;

	private Class homeInterface;

	private Class remoteInterface;

	private boolean session;

	private boolean stateless;

	private String jndiName;

	public BaseEJBMetaDataImpl(Container container) {
		BeanDeploymentInfo bdi = container.getBDI();
		homeInterface = bdi.getHomeInterface();
		remoteInterface = bdi.getRemoteInterface();
		session = bdi.isSession();
		stateless = bdi.getEjbType() == EjbTypes.STATELESS;
		jndiName = bdi.getJndiName();
	}

	public EJBHome getEJBHome() {
		try {
			return (EJBHome) new InitialContext().lookup(jndiName);
		} catch (NamingException e) {
			throw new IllegalStateException("No home bound as " + jndiName, e);
		}
	}

	public Class getHomeInterfaceClass() {
		return homeInterface;
	}

	public Class getRemoteInterfaceClass() {
		return remoteInterface;
	}

	/**
	 * Session beans have no primary key.
	 */
	public Class getPrimaryKeyClass() {
		throw new EJBException("A session bean has no primary key");
	}

	public boolean isSession() {
		return session;
	}

	public boolean isStatelessSession() {
		return stateless;
	}
}
