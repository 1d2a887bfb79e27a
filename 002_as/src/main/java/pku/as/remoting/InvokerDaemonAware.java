/*
 * Callback for objects that are given an invoker daemon through a setter.
 */
package pku.as.remoting;

import pku.as.container.remoting.InvokerDaemon;

public interface InvokerDaemonAware
{
    public abstract void setInvokerDaemon(InvokerDaemon daemon);
}
