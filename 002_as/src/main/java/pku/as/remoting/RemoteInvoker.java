package pku.as.remoting;

import java.rmi.Remote;

import pku.as.container.remoting.Invoker;

/**
 * Adds the Remote marker to Invoker so implementations can be exported over RMI.
 */
public interface RemoteInvoker extends Invoker, Remote
{
}
