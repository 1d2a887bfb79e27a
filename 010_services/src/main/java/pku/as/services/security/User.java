package pku.as.services.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;

/**
 * default User Credential class
 * 用户信息存储类：存储用户信息的类,包含Principal和Credential,当两个Credential分别来自
 * 两个客户端时采用比较Credential的方法
 * 
 * NOTICE: equals(a, b) must be a isAssignableFrom b. or you maybe have a problem when you 
 *         call equals(a, b).
 *		   e.g. 
 *				unsecured report Permission.equals(secured report Permission) := true
 * 				unsecured report Permission.equals(unsecured report Permission) := true
 *				secured report Permission.equals(secured report Permission) := true
 *				secured report Permission.equals(unsecured report Permission) := false
 */
public class User implements Serializable
{
	// The value the class had before it declared one, so stored users stay readable.
	private static final long serialVersionUID = 667793497164281688L;

	private Principal principal;
	private Object credential;

	public User()
	{
		super();
	}

	public User(Principal principal, Object credential)
	{
		this.principal = principal;
		this.credential = credential;
	}
	
	/**
	 * 在登录中使用：
	 * 	根据用户名和密码创建User对象
	 * 	======================================================	
	 * 	@param userId
	 * 		用户名
	 * 	@param pCredential
	 * 		密码 
	 */
	public User(String userId, Object pCredential){
		// Always wraps userId in a new SimplePrincipal, even when userId is null.
		setUserid(userId);
		setCredential(pCredential);
	}

	public Principal getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(Principal principal)
	{
		this.principal = principal;
	}

	public String getUserid()
	{
		// Null-safe, unlike equals and toString, which dereference principal directly.
		return principal == null ? null : principal.getName();
	}

	/**
	 * 在登录中使用：
	 * 	根据用户名创建用户的SimplePrincipal
	 * 	======================================================
	 * 	@param userId
	 * 		用户名
	 */
	public void setUserid(String userId)
	{
		this.principal = new SimplePrincipal(userId);
	}

	public Object getCredential()
	{
		return credential;
	}

	public void setCredential(Object credential)
	{
		this.credential = credential;
	}

	/**
	 * Compare two Credential's Principals, if they equal to each other
	 * then return true else return false. if Principal is SimplePrincipal.GUEST,
	 * always return true;
	 * 
	 * If the Credential is a interface of java.lang.Comparable, use the method compareTo to compare.
	 * Else if the Credential is an array of char[], use java.util.Array.equals(char[], char[]) to compare.
	 * Else if the Credential is an array of byte[], use java.util.Array.equals(byte[], byte[]) to compare.
	 * Else use the method equals in java.lang.Object to compare.
	 * 
	 * if successful return true otherwise false.
	 */
	public boolean equals(Object another)
	{
		if (!(another instanceof User))
		{ return false; }

		User tUser = (User) another;

		// principal must be non-null here or this throws. Once the principals match the guest
		// principal, the credentials are not compared at all.
		if (!principal.equals(tUser.getPrincipal())) { return false; }

		// if the privcipal is SimplePrincipal.GUEST then return true
		if (principal.equals(SimplePrincipal.GUEST)) return true;
		
		// Two null credentials count as equal, but a null on only one side does not.
		Object p_credential = tUser.getCredential();
		if (p_credential == null)
		{
			if (credential == null) return true;
			else return false;
		}
		if (credential == null) return false;
		// Assignability is checked one way only. When one credential class extends the other,
		// a.equals(b) and b.equals(a) can differ.
		if (!credential.getClass().isAssignableFrom(p_credential.getClass())) { return false; }

		if (credential instanceof Comparable)
		{
			Comparable c = (Comparable) credential;
			return c.compareTo(p_credential) == 0;
		}
		else if (credential instanceof char[])
		{
			// Arrays are compared by content, because array equals is identity.
			char[] a1 = (char[])credential, a2 = (char[])p_credential;
			return Arrays.equals(a1, a2);
		}
		else if (credential instanceof byte[])
		{
			byte[] a1 = (byte[])credential, a2 = (byte[])p_credential;
			return Arrays.equals(a1, a2);
		}
		else
			return credential.equals(p_credential);
	}
	
	/**
	 * Equal users have equal principals, so the principal's hash agrees with equals.
	 */
	public int hashCode()
	{
		return principal == null ? 0 : principal.hashCode();
	}

	/**
	 * getUserId()#Credential
	 */
	public String toString()
	{
		// Throws NullPointerException when principal is null. A null credential prints as null,
		// giving for example user#null.
		return principal.getName() + "#"
				+ credential;
	}
}
