/*
 * Manages user accounts kept in a SecurityStore and tracks one caller identity per instance, with
 * a console loop in main that drives it. Each instance keeps its current principal in
 * securityContext, which starts as guest; login replaces it after a successful credential check
 * and logout resets it to guest. Account changes check that principal: add and delete need the
 * admin principal, and update is allowed for the admin or for the account's own holder after the
 * old credential is checked again. Every store access first reloads the database inside a block
 * synchronized on the store, then reads or writes.
 */
package pku.as.security.admin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.security.auth.login.LoginException;

import pku.as.services.security.SimplePrincipal;
import pku.as.services.security.User;

public class SecurityAdmin implements SecurityAdminMBean {
	public static String OBJECTNAME = "Security:name=SecurityAdmin";

	
	/**
	 * Shared by all instances and incremented for each generated id, so ids made in one run differ
	 * in their first part; it starts from the hash of the current time.
	 */
	private static int seed = new Date().hashCode();

	private SecurityStore store;

	/**
	 * Current caller for this instance; isAdmin and isSelf cast it to Principal, so anything
	 * stored here must be a Principal.
	 */
	private Object securityContext = SimplePrincipal.GUEST;

	private Object m_oid=null;

	private SecurityAdmin() throws SecurityAdminException {
		m_oid=genObjectId();
		try {
			store = new SecurityStore();

			// Populate default accounts when the store is empty
			if(!store.getUsers().hasMoreElements())	{
				String passwd = "admin";
				User user = new User(SimplePrincipal.ADMIN, passwd);
				store.addUser(user);

				user = new User(SimplePrincipal.GUEST, passwd);
				store.addUser(user);
			}
		} catch (Exception ex) {
			throw new SecurityAdminException("Could not load security database", ex);
		}
	}
	
	/**
	 * Builds a new instance on each call, so each caller gets its own security context and object
	 * id, while all of them open the same database file.
	 */
	public static SecurityAdmin getInstance() throws SecurityAdminException{
		return new SecurityAdmin();
	}

	public Object getObjectId(){
		return m_oid;
	}

	/**
	 * Joins the shared seed and the current time's hash; for example, with seed 41 and a time hash
	 * of 7 the id is "41_7" and seed becomes 42.
	 */
	private Object genObjectId(){
		int date = (new Date()).hashCode();
		return String.valueOf(seed++)+"_"+String.valueOf(date);
	}

	/**
	 * Wraps logon and turns a failed check into false; the context changes only on success, so a
	 * failed login leaves the previous principal in place.
	 */
	public boolean login(String name, Object credential) throws RemoteException {
		try
		{
			logon(name, credential);
		}
		catch(LoginException e)
		{
			return false;
		}
		setSecurityContext(new SimplePrincipal(name));
		return true;
	}

	public void logon(String name, Object credential) throws RemoteException, LoginException {
		checkUserid(name);

		User userOut = null;

		// Reloading before the read picks up changes that other instances saved to the file, and
		// the lock keeps the reload and the read together.
		synchronized (store) {
			store.reload();
			userOut = store.getUser(name);
		}

		if (userOut == null) {
			throw new LoginException("Account (" + name + ") Login failure");
		}

		User userIn = new User(name, credential);

		// The match depends on User.equals comparing the record built from the supplied name and
		// credential with the stored one; an unknown name and a wrong credential give the same
		// message.
		if (!userIn.equals(userOut)) {
			throw new LoginException("Account (" + name + ") Login failure");
		}
	}
	
	public void logout() throws RemoteException{
		setSecurityContext(SimplePrincipal.GUEST);
	}

	public void addUser(String name, Object credential) throws RemoteException, SecurityAdminException {
		checkUserid(name);

		if (isAdmin()) {
			boolean result = false;

			try {
				User user = new User(name, credential);
				synchronized (store) {
					store.reload();
					result = store.addUser(user);
				}
			} catch (Exception ex) {
				throw new SecurityAdminException("Could not add user", ex);
			}

			if (!result) {
				throw new SecurityAdminException("Account (" + name + ") already exists.");
			}
		} else {
			throw new SecurityException("Only administrators can perform this operation");
		}
	}

	public void updateUser(String name, Object oldCred, Object newCred) throws RemoteException, SecurityAdminException {
		checkUserid(name);
		User user;
		// The account holder must prove the old credential, even when the admin updates its own
		// account; an admin changing someone else skips that check and oldCred is not used.
		if (isSelf(name)) {
			try{
				logon(name,oldCred);
			} catch(Exception e){
				throw new SecurityAdminException("Update user error",e);
			}
		} else if (!isAdmin()) {
			throw new SecurityException("Only administrators can perform this operation");
		}

		synchronized (store) {
			store.reload();
			user = store.getUser(name);

			try {
				// For an unknown name getUser returns null, and because that dereference sits
				// inside the try it ends up as a SecurityAdminException.
				user.setCredential(newCred);
				store.updateUser(user);
			} catch (Exception ex) {
				throw new SecurityAdminException("Could not update user", ex);
			}
		}
	}

	public void deleteUser(String name) throws RemoteException, SecurityAdminException {
		checkUserid(name);

		if (isAdmin()) {
			// An admin cannot delete the account it is logged in as, so the current admin record
			// survives.
			if (isSelf(name)) {
				throw new SecurityAdminException("Can't delete this account");
			}

			boolean result = false;

			try {
				synchronized (store) {
					store.reload();
					result = store.deleteUser(name);
				}
			} catch (Exception ex) {
				throw new SecurityAdminException("Could not delete user", ex);
			}

			if (!result) {
				throw new SecurityAdminException("Account(" + name + ") not found");
			}
		} else {
			throw new SecurityException("Only administrators can perform this operation");
		}
	}

	public Collection getUsers() throws RemoteException {
		Enumeration realUsers = null;

		synchronized (store) {
			store.reload();

			realUsers = store.getUsers();
		}
		
		// Copies the principal of each stored User into a list, so callers get principals rather
		// than the stored records.
		ArrayList users = new ArrayList();
		while(realUsers.hasMoreElements())
		{
			User user = (User)realUsers.nextElement();
			users.add(user.getPrincipal());
		}
		return users;
	}

	private void setSecurityContext(Object context) {
		securityContext = context;
	}

	public boolean isAdmin() throws RemoteException {
		Principal princ = (Principal) securityContext; 
		if (!princ.equals(SimplePrincipal.ADMIN)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isSelf(String name) {
		Principal princ = (Principal) securityContext; 
		return name.equals(princ.getName());
	}

	private void checkUserid(String userid) {
		// Rejects null or empty names with an unchecked exception before the store is touched.
		if (userid == null || "".equals(userid.toString())) {
			throw new IllegalArgumentException("User name illegal or null");
		}
	}
	
	public static void main( String[] args)
	{
		SecurityAdmin sAdmin = null;
		String prompts = "Select num commands: Add[1] Del[2] Update[3] List[4] Logout[5] Exit[other]";
		try
		{
			sAdmin = getInstance();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		BufferedReader bin = new BufferedReader(new InputStreamReader(System.in));
		String adminUser = null;
		String adminPasswd= null;
		boolean exit = false;
		while(!exit)
		{
			try {
				//logon
				System.out.print("login :");
				// Prompts again until a non-empty login name is read.
				while((adminUser = bin.readLine()).length() == 0)
				{
					System.out.print("login :");
				}
				System.out.print("password :");
				adminPasswd = bin.readLine();
				// A failed login only leaves the context as it was (guest at first), so the
				// commands that follow are checked against that principal.
				sAdmin.login(adminUser,adminPasswd);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			boolean inLoop = true;
			while(!exit && inLoop)
			{
				String name = null;
				String cre1 = null;
				String cre2 = null;
				String cmdin = null;
				int num = 0;
				//commands
				try {
					System.out.println(prompts);
					cmdin = bin.readLine();
					// Unreadable or non-numeric input leaves num at 0, which the switch treats as
					// exit; for example, an empty line ends the program.
					num = Integer.valueOf(cmdin);
				} catch (Exception e) {}
				switch(num)
				{
					case 1:
						try {
							System.out.print("name :");
							name = bin.readLine();
							System.out.print("password :");
							cre1 = bin.readLine();
							sAdmin.addUser(name,cre1);
						} catch (Exception e) {
							System.err.println(e.toString());
						}
						break;
					case 2:
						try {
							System.out.print("name :");
							name = bin.readLine();
							sAdmin.deleteUser(name);
						} catch (Exception e) {
							System.err.println(e.toString());
						}
						break;
					case 3:
						try {
							System.out.print("name :");
							name = bin.readLine();
							// When logged in under the admin name, the password typed at login is
							// passed as the old credential, and updateUser checks it only when the
							// admin updates its own account.
							if(!adminUser.equals("admin")) {
								System.out.print("initial password :");
								cre1 = bin.readLine();
							}
							else{
								//admin has the privilege to update any other user's password
								cre1 = adminPasswd;
							}
							System.out.print("new password :");
							cre2 = bin.readLine();
							sAdmin.updateUser(name, cre1,cre2);
						} catch (Exception e) {
							System.err.println(e.toString());
						}
						break;
					case 4:
						try {
							Collection users = sAdmin.getUsers();
							Iterator it = users.iterator();
							while(it.hasNext())
							{
								System.out.println(it.next().toString());
							}
						} catch (Exception e) {
							System.err.println(e.toString());
						}
						break;
					case 5:
						try {
							sAdmin.logout();
							// Leaving the inner loop returns to the login prompt.
							inLoop = false;
						} catch (Exception e) {
							System.err.println(e.toString());
						}
						break;
					default:
						exit = true;
				}
			}
		}
	}
}
