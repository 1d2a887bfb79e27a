package pku.as.metadata;

/**
 * Deployment information of one bean, handed to its container. The bean metadata classes extend
 * it.
 */
public abstract class BeanDeploymentInfo {
}
