package pku.as.ejb;

import java.util.List;

/**
 * The interceptor chains of a container: lists of interceptor class names, entry first.
 */
public interface InterceptorMgmt {

	public List getClientInterceptorChain();

	public List getServerInterceptorChain();
}
