/*
 * Holds one bean's cluster settings as set-only properties. clustered starts false and every other
 * field starts null until its setter runs. This class offers no way to read any of the values
 * back.
 */
package pku.as.metadata;

/**
 * Cluster settings of one bean (the cluster element of pkuas-ejb.xml).
 */
public class ClusterMetaInfo {

	private boolean clustered = false;

	private String homePolicy;

	private String remotePolicy;

	private String homePolicyPara;

	private String remotePolicyPara;

	private String clientRefreshFre;

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	public void setHomePolicy(String homePolicy) {
		this.homePolicy = homePolicy;
	}

	public void setRemotePolicy(String remotePolicy) {
		this.remotePolicy = remotePolicy;
	}

	public void setHomePolicyPara(String homePolicyPara) {
		this.homePolicyPara = homePolicyPara;
	}

	public void setRemotePolicyPara(String remotePolicyPara) {
		this.remotePolicyPara = remotePolicyPara;
	}

	public void setClientRefreshFre(String clientRefreshFre) {
		this.clientRefreshFre = clientRefreshFre;
	}
}
