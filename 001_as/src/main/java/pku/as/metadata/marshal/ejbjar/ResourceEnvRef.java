/*
 * Wraps an ejb-jar.xml resource-env-ref element and reads its resource-env-ref-name and
 * resource-env-ref-type children as Text through Node's text lookup.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * resource-env-ref: a reference name and its type.
 */
public class ResourceEnvRef extends Node {

	public ResourceEnvRef(Element element) {
		super(element);
	}

	public Text getResourceEnvRefName() {
		return text("resource-env-ref-name");
	}

	public Text getResourceEnvRefType() {
		return text("resource-env-ref-type");
	}
}
