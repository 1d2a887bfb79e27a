/*
 * Executes an InvocationRequest and returns its result, and exposes a GUID that identifies the
 * invoker.
 */
package pku.as.container.remoting;

import pku.as.container.invocation.InvocationRequest;
import pku.as.utility.GUID;

public interface Invoker {

    public GUID getGUID() throws Exception;
    public Object invoke(InvocationRequest ir) throws Exception;

}
