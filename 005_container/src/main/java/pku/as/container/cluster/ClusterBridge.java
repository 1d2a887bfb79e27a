/*
 * Process-wide holder, reached through getInstance, from which container code fetches the cluster
 * manager, handler register and HA manager. All three stay null until their setters run, and no
 * synchronization guards them, so readers must expect null.
 */
package pku.as.container.cluster;

public class ClusterBridge {

    /**
     * Created eagerly when the class initializes.
     */
    private static ClusterBridge instance = new ClusterBridge();

    private IClusterManager clusterManager = null;

    private IHandlerRegister handlerRegister = null;

    private IHAManager hAManager = null;


    public IHAManager getHAManager() {
        return hAManager;
    }

    public void setHAManager(IHAManager manager) {
        hAManager = manager;
    }

    public IClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(IClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public IHandlerRegister getHandlerRegister() {

        return handlerRegister;
    }

    public void setHandlerRegister(IHandlerRegister handlerRegister) {

        this.handlerRegister = handlerRegister;
    }

    public static ClusterBridge getInstance() {
        return instance;
    }

}
