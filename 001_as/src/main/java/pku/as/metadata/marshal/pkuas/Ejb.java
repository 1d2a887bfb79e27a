/*
 * Wraps one ejb entry of pkuas-ejb.xml. Names come back as Text. Each reference kind pairs a count
 * with an indexed getter that builds a new wrapper from the i-th same-named child on every call,
 * so callers loop from 0 up to the count. The optional client-interceptor, server-interceptor and
 * cluster children are wrapped only when present and come back as null otherwise, so callers must
 * check for null before using them.
 */
package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * ejb of pkuas-ejb.xml: ejb-name, jndi-name, local-jndi-name, the references' JNDI names, the
 * client and server interceptor lists and the cluster settings.
 */
public class Ejb extends Node {

	public Ejb(Element element) {
		super(element);
	}

	public Text getEjbName() {
		return text("ejb-name");
	}

	public Text getJndiName() {
		return text("jndi-name");
	}

	public Text getLocalJndiName() {
		return text("local-jndi-name");
	}

	public int getResourceRefCount() {
		return count("resource-ref");
	}

	/**
	 * ResourceRef and the other reference wrappers resolve to this package's pkuas classes, which
	 * also read jndi-name, not to the ejbjar ones.
	 */
	public ResourceRef getResourceRef(int i) {
		return new ResourceRef(children("resource-ref").get(i));
	}

	public int getResourceEnvRefCount() {
		return count("resource-env-ref");
	}

	public ResourceEnvRef getResourceEnvRef(int i) {
		return new ResourceEnvRef(children("resource-env-ref").get(i));
	}

	public int getEjbRefCount() {
		return count("ejb-ref");
	}

	public EjbRef getEjbRef(int i) {
		return new EjbRef(children("ejb-ref").get(i));
	}

	public int getEjbLocalRefCount() {
		return count("ejb-local-ref");
	}

	public EjbLocalRef getEjbLocalRef(int i) {
		return new EjbLocalRef(children("ejb-local-ref").get(i));
	}

	public InterceptorList getClientInterceptor() {
		Element e = child("client-interceptor");
		return e == null ? null : new InterceptorList(e);
	}

	public InterceptorList getServerInterceptor() {
		Element e = child("server-interceptor");
		return e == null ? null : new InterceptorList(e);
	}

	public Cluster getCluster() {
		Element e = child("cluster");
		return e == null ? null : new Cluster(e);
	}
}
