package pku.as.invocation;

import java.util.List;

/**
 * Gives the interceptor chains of one kind of servant: lists of Interceptor class names, the first
 * one being the entry. Neither list is null.
 */
public interface ConfigFactory {

	public List getClientInterceptorChain();

	public List getServerInterceptorChain();
}
