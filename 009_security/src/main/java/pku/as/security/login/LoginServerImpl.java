package pku.as.security.login;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Hashtable;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pku.as.security.admin.SecurityAdmin;
import pku.as.security.admin.SecurityAdminException;
import pku.as.services.security.TokenGenerator;

/**
 * Checks passwords against the user database and hands out tokens. The last token issued is kept
 * per domain and principal name until logout.
 */
public class LoginServerImpl implements LoginServer, TokenLogin {

	private static Log logger = LogFactory.getLog(LoginServerImpl.class);

	private static LoginServerImpl instance = null;

	/**
	 * Issued tokens, keyed by "domain/principal name".
	 */
	private Hashtable<String, Object> tokens = new Hashtable<String, Object>();

	private SecurityAdmin admin = null;

	private LoginServerImpl() {
	}

	public synchronized static LoginServerImpl getInstance() {
		if (instance == null) {
			instance = new LoginServerImpl();
		}
		return instance;
	}

	/**
	 * The password is checked by SecurityAdmin.logon, which rereads users.db, so users added
	 * since the start can log in.
	 */
	public Object login(String domain, Principal principal, Object credential) throws LoginException, RemoteException {
		getAdmin().logon(principal.getName(), credential);
		Object token = TokenGenerator.generateToken(principal);
		tokens.put(key(domain, principal), token);
		logger.debug("Login of " + principal.getName() + " in " + domain);
		return token;
	}

	public void logout(String domain, Principal principal, Object token) throws RemoteException {
		tokens.remove(key(domain, principal));
	}

	public boolean verifyToken(String realm, Principal principal, Object token) throws LoginException {
		Object issued = tokens.get(key(realm, principal));
		if (issued == null || !issued.equals(token)) {
			throw new LoginException("Invalid token of " + principal.getName() + " in " + realm);
		}
		return true;
	}

	private String key(String domain, Principal principal) {
		return domain + "/" + principal.getName();
	}

	private synchronized SecurityAdmin getAdmin() throws LoginException {
		if (admin == null) {
			try {
				admin = SecurityAdmin.getInstance();
			} catch (SecurityAdminException e) {
				LoginException le = new LoginException("Could not load security database");
				le.initCause(e);
				throw le;
			}
		}
		return admin;
	}
}
