/*
 * Keeps the calling thread's security identity. Principal and credential live in inheritable
 * thread locals, so a new thread starts with its parent's values, and threads with none start as
 * the guest principal and guest token. getPrincipal returns the top run-as role when one is
 * pushed, otherwise the thread principal.
 */
package pku.as.services.security;

import java.security.Principal;

import pku.as.utility.ThreadLocalStack;

public final class SecurityContext
{
	private static ThreadLocal threadPrincipal = new InheritableThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return SimplePrincipal.GUEST;
		}
	};
	private static ThreadLocal threadCredential = new InheritableThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			return TokenGenerator.getGuestToken();
		}
	};
	
	private static ThreadLocalStack<Principal> runasStacks = new ThreadLocalStack<Principal>();
	
	// used to push and pop user
	private static ThreadLocalStack<Object> contextStacks = new ThreadLocalStack<Object>();
	
	public static Principal getPrincipal()
	{
		Principal runasRole = peekRunAsRole();
		
		if (runasRole != null) return runasRole;
		
		return (Principal) threadPrincipal.get();
	}
	
	public static Object getCredential()
	{
		return threadCredential.get();
	}
	
	public static void setPrincipal(Principal principal)
	{
		threadPrincipal.set(principal);
	}
	
	public static void setCredential(Object credential)
	{
		threadCredential.set(credential);
	}
	
	public static void pushRunAsRole(Principal runAsRole)
	{
		runasStacks.push(runAsRole);
	}

	public static Principal popRunAsRole()
	{
		return runasStacks.pop();
	}
	
	public static Principal peekRunAsRole()
	{
		return runasStacks.peek();
	}
	
	public static void push()
	{
		// Principal goes on first and credential second, so pop must take them back in reverse
		// order; each push needs a matching pop on the same thread.
		contextStacks.push(threadPrincipal.get());
		contextStacks.push(threadCredential.get());
	}
	
	public static void pop()
	{
		threadCredential.set(contextStacks.pop());
		threadPrincipal.set(contextStacks.pop());
	}
	
	
}
