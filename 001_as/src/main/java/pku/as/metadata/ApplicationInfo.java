package pku.as.metadata;

/**
 * Deployment information of one application, handed to the injection deployers.
 */
public interface ApplicationInfo {
}
