/*
 * Deployment hook that takes the application metadata, its registered name, an EJB class loader
 * and a component list; it may throw any Throwable.
 */
package pku.as.container.spi;

import java.util.List;

import pku.as.container.ejb.EJBClassLoader;
import pku.as.metadata.ApplicationInfo;

public interface InjectionDeployer {
  void deploy(ApplicationInfo appMeta, String registeredAppName,
                     EJBClassLoader ejbClassLoader, List comList) throws Throwable;
}
