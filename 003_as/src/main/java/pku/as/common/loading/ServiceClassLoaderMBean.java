/*
 * Empty JMX management interface for ServiceClassLoader, declaring no attributes or operations.
 */
package pku.as.common.loading;

public interface ServiceClassLoaderMBean {
}
