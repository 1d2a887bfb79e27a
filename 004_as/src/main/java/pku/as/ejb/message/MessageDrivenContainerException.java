package pku.as.ejb.message;

/**
 * A failure to set up, start or stop a message-driven container.
 */
public class MessageDrivenContainerException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageDrivenContainerException(String message) {
		super(message);
	}

	public MessageDrivenContainerException(Throwable cause) {
		super(cause);
	}

	public MessageDrivenContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
