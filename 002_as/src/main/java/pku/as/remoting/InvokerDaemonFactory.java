/*
 * Creates an invoker daemon by reflection from a class name through its public no-arg constructor.
 * Any failure, including a class that is not an InvokerDaemon, becomes a RuntimeException that
 * names the class.
 */
package pku.as.remoting;

import pku.as.container.remoting.InvokerDaemon;

public class InvokerDaemonFactory
{
    public InvokerDaemonFactory()
    {
    }

    public static InvokerDaemon getDaemon(String clzName)
    {
        try
        {
            Class clz = Class.forName(clzName);
            return (InvokerDaemon)clz.newInstance();
        }
        catch(Exception ex)
        {
            throw new RuntimeException("Cannot init the Class: " + clzName, ex);
        }
    }
}
