/*
 * Bean type for applications that adds nothing beyond the start, stop and naming contract.
 */
package pku.as.common.mbean;

public interface ApplicationMBean extends ManageableBean {}
