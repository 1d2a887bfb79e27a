/*
 * Server-side interceptor that passes the request down the chain first and then, for remote calls
 * whose result is an Enumeration, replaces that result with a Vector holding the same elements in
 * the same order. Responses that carry an exception are returned unchanged.
 */
package pku.as.invocation.server;

import java.util.Enumeration;
import java.util.Vector;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.invocation.InvocationResponse;

public class TypeCastInterceptor extends ContainerAwareInterceptor
{

    private static final long serialVersionUID = 7571914275032566141L;

    public TypeCastInterceptor()
    {

    }

    public String getName()
    {
        return "ServerSide TypeCastInterceptor";
    }

    public Object intercept(InvocationRequest invocation)
        throws Exception
    {
        InvocationResponse response = (InvocationResponse)getNext().intercept(invocation);
        if(response.getException() != null)
            return response;
        Object result = response.getResult();
        if(invocation.isRemote() && (result instanceof Enumeration))
        {
            Vector results = new Vector();
            Enumeration enumeration = (Enumeration)result;
            // The loop stops once hasMoreElements is false, so an empty enumeration yields an
            // empty Vector.
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                results.add(enumeration.nextElement());
            } while(true);
            response.setResult(results);
        }
        return response;
    }

    public void init()
    {
    }

    public void shutdown()
    {
    }
}
