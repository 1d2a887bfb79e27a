package pku.as.metadata;

/**
 * Cluster settings of one bean.
 */
public class ClusterMetaInfo {
}
