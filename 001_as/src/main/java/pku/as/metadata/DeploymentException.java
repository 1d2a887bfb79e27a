package pku.as.metadata;

/**
 * Thrown when the descriptors or the classes of an application cannot be deployed.
 */
public class DeploymentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeploymentException(String message) {
		super(message);
	}

	public DeploymentException(Throwable cause) {
		super(cause);
	}
}
