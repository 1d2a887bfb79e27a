package pku.as.security.login;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import pku.as.services.security.SecurityContext;
import pku.as.services.security.SimplePrincipal;

/**
 * <code>LoginClient</code> logs users in and out against the <code>LoginServer</code> 
 * looked up through JNDI, and keeps the principal and token of a successful login 
 * in the <code>SecurityContext</code>.
 *
 */

public class LoginClient {
  
  /**
   * The properties for JNDI naming services.
   */
  private static Hashtable<String,String> props = null;
  
  /**
   * Every lookup uses SmartCtxFactory. The provider URL comes from the system property that init
   * sets.
   */
  static 
  {
    props = new Hashtable<String,String>();
    props.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "pku.as.naming.SmartCtxFactory");
  }
  
  private LoginClient() {}
  
  /**
   * A null host leaves any earlier PROVIDER_URL untouched. Host "h" with port 900 yields the
   * suffix "h:900".
   */
  public static void init(String host, int port) {
    if (host != null) {
      System.setProperty(javax.naming.Context.PROVIDER_URL, 
         "IDL:omg.org/CORBA/SmartSPI:1.1/"+host + ":" + String.valueOf(port));
    }
  }
  
  public static Object login(String domain, String username, char[] passwd) 
                            throws LoginException, RemoteException {
    // String.valueOf copies the char array into a String, which is passed on as the credential
    // object.
    return login(domain, username, String.valueOf(passwd));
  }

  /**
   * Authenticates the user referenced by the specified username against the specified 
   * domain.
   */
  public static Object login(String domain, String username, Object passwd) 
                            throws LoginException, RemoteException { 
    
    if (username == null)
      throw new LoginException("Username null");
    return login(domain, new SimplePrincipal(username), passwd);
    
  }

  /**
   * Authenticates the user refered by the specified Principal against the specified 
   * domain.
   */
  public static Object login(String domain, Principal sp, Object passwd) 
                           throws LoginException, RemoteException { 
    
    InitialContext t_ctx = null;
    LoginServer ls = null;
    
    if (domain == null) 
      throw new LoginException("Security domain null");
    if (sp == null) 
      throw new LoginException("Principal null");
    
    Object token = null;
    
    try {
      // A fresh InitialContext is built on every call. Naming failures reach callers as
      // RemoteException.
      t_ctx = new InitialContext(props);
      ls = (LoginServer) t_ctx.lookup("java:security/cos/LoginServer");
    } catch (NamingException ne) {
      throw new RemoteException("JNDI naming", ne);
    }

    if (ls != null) {
      try {
        token = ls.login(domain, sp, passwd);
      } catch (LoginException le) {
        throw le;
      } catch (RemoteException re) {
        throw re;
      }
    } else
      throw new RemoteException("LoginServer failure");
    
    // SecurityContext is set only after the server login returns normally. A failed login leaves
    // the previous principal and credential in place.
    SecurityContext.setPrincipal(sp);
    SecurityContext.setCredential(token);
    return token;
  }
  
  /**
   * Logout users reference by specified username in specified domain. 
   */
  public static void logout(String domain, String username, Object token) 
                        throws RemoteException {
    
    // Logout reports bad arguments as RemoteException, whereas login uses LoginException.
    if (username == null)
      throw new RemoteException("Username null");
    logout(domain, new SimplePrincipal(username), token); 
  }

  /**
   * Logout user reference by specified Principal in specified domain. 
   */ 
  public static void logout(String domain, Principal sp, Object token) 
                        throws RemoteException {
    InitialContext t_ctx = null;
    LoginServer ls = null;
    
    if (domain == null) 
      throw new RemoteException("Security domain null");
    if (sp == null) 
      throw new RemoteException("Principal null");
    
    try {
      t_ctx = new InitialContext(props);
      ls = (LoginServer) t_ctx.lookup("java:security/cos/LoginServer");
    } catch (NamingException ne) {
      throw new RemoteException("JNDI naming", ne);
    }

    if (ls != null) {
      try {
        ls.logout(domain, sp, token);
      } catch (RemoteException re) {
        throw re;
      }
    } else
      throw new RemoteException("LoginServer failure");
    
  }
}
