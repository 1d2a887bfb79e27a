/*
 * Service bean type that adds no members beyond state and state-name reporting.
 */
package pku.as.common.mbean;

public interface ServiceMBean extends StatefulMBean {}
