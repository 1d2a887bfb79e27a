package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * resource-ref of pkuas-ejb.xml: the reference name, the JNDI name it links to, its type and the
 * principal to connect as.
 */
public class ResourceRef extends Node {

	public ResourceRef(Element element) {
		super(element);
	}

	public Text getResRefName() {
		return text("res-ref-name");
	}

	public Text getJndiName() {
		return text("jndi-name");
	}

	public Text getResType() {
		return text("res-type");
	}

	public Text getPrincipalName() {
		return text("principal-name");
	}

	public Text getPrincipalPassword() {
		return text("principal-password");
	}
}
