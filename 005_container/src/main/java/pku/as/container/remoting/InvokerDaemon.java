/*
 * Startable and stoppable endpoint on a port that hands out an Invoker proxy and accepts servants.
 */
package pku.as.container.remoting;

public interface InvokerDaemon {
    public void start() throws Exception;
    public void stop() throws Exception;
    public void setPort(int port);
    public int getPort();
    public Invoker getProxy();
    public void registerServant(Servant servant);
}
