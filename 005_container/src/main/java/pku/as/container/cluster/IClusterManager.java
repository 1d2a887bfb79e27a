/*
 * Clustering contract keyed by JNDI name: the two enable methods apply cluster metadata to a home
 * or remote client container. doAppRemoveFromLocal removes a name locally and may throw, and
 * isClusterStarted reports whether clustering is running.
 */
package pku.as.container.cluster;

import pku.as.container.ejb.ClientContainer;
import pku.as.metadata.ClusterMetaInfo;

public interface IClusterManager {

    public void enableClusteringToHomeProxy(String jndi,
                                            ClusterMetaInfo clusterMetaInfo,
                                            ClientContainer target);

    public void enableClusteringToRemoteProxy(String jndi,
                                              ClusterMetaInfo clusterMetaInfo,
                                              ClientContainer target);

    public void doAppRemoveFromLocal(String jndi) throws Exception;

    public boolean isClusterStarted();
}
