package pku.as.security.admin;

/**
 * Failure of a user administration operation: the user database could not be read or written, or
 * the account is missing or already there.
 */
public class SecurityAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityAdminException(String msg) {
		super(msg);
	}

	public SecurityAdminException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
