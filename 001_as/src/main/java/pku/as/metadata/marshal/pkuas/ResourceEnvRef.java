package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * resource-env-ref of pkuas-ejb.xml: the reference name, the JNDI name it links to and its type.
 */
public class ResourceEnvRef extends Node {

	public ResourceEnvRef(Element element) {
		super(element);
	}

	public Text getResourceEnvRefName() {
		return text("resource-env-ref-name");
	}

	public Text getJndiName() {
		return text("jndi-name");
	}

	public Text getResourceEnvRefType() {
		return text("resource-env-ref-type");
	}
}
