package pku.as.services.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal that is nothing but its name: two SimplePrincipals with the same name are equal.
 * Users and roles alike are carried as SimplePrincipals.
 */
public class SimplePrincipal implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final SimplePrincipal GUEST = new SimplePrincipal("guest");

	public static final SimplePrincipal ADMIN = new SimplePrincipal("admin");

	private String name;

	public SimplePrincipal(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object another)
	{
		if (!(another instanceof SimplePrincipal))
		{ return false; }
		String otherName = ((SimplePrincipal) another).getName();
		return name == null ? otherName == null : name.equals(otherName);
	}

	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
