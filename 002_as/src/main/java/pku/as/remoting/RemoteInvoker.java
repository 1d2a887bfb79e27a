package pku.as.remoting;

import java.rmi.Remote;

import pku.as.container.invocation.InvocationRequest;
import pku.as.container.remoting.Invoker;
import pku.as.utility.GUID;

/**
 * Adds the Remote marker to Invoker so implementations can be exported over RMI. The methods are
 * declared again here: RMI accepts only methods of a Remote interface.
 */
public interface RemoteInvoker extends Invoker, Remote
{
    public GUID getGUID() throws Exception;

    public Object invoke(InvocationRequest ir) throws Exception;
}
