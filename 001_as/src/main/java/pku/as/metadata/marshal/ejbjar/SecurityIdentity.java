/*
 * Wraps security-identity; getSecurityIdentityChoice wraps this same element again, so the choice
 * reads run-as directly from it.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * security-identity: use-caller-identity or run-as.
 */
public class SecurityIdentity extends Node {

	public SecurityIdentity(Element element) {
		super(element);
	}

	public SecurityIdentityChoice getSecurityIdentityChoice() {
		return new SecurityIdentityChoice(element);
	}
}
