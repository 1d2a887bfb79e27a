package pku.as.security.login;

import java.security.Principal;

import javax.security.auth.login.LoginException;

/**
 * Checks a token issued by a LoginServer, inside the server.
 */
public interface TokenLogin {

	public boolean verifyToken(String realm, Principal principal, Object token) throws LoginException;
}
