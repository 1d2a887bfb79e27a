/*
 * Wraps the cluster element of a pkuas-ejb.xml ejb entry and reads each setting as Text:
 * clustered, the home and remote policies with their parameters, and client-refresh-fre. No value
 * is parsed or checked here.
 */
package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * cluster: clustered and the home and remote policies.
 */
public class Cluster extends Node {

	public Cluster(Element element) {
		super(element);
	}

	public Text getClustered() {
		return text("clustered");
	}

	public Text getHomePolicy() {
		return text("home-policy");
	}

	public Text getRemotePolicy() {
		return text("remote-policy");
	}

	public Text getHomePolicyPara() {
		return text("home-policy-para");
	}

	public Text getRemotePolicyPara() {
		return text("remote-policy-para");
	}

	public Text getClientRefreshFre() {
		return text("client-refresh-fre");
	}
}
