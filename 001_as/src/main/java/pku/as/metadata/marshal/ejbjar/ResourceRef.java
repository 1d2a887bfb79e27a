package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * resource-ref: a reference name and its resource type.
 */
public class ResourceRef extends Node {

	public ResourceRef(Element element) {
		super(element);
	}

	public Text getResRefName() {
		return text("res-ref-name");
	}

	public Text getResType() {
		return text("res-type");
	}
}
