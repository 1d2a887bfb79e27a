package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * The run-as element of a security-identity, if any.
 */
public class SecurityIdentityChoice extends Node {

	public SecurityIdentityChoice(Element element) {
		super(element);
	}

	public RunAs getRunAs() {
		Element e = child("run-as");
		return e == null ? null : new RunAs(e);
	}
}
