package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * ejb-ref: a reference name and the ejb-link ("ejbName" or "module#ejbName") it resolves to.
 */
public class EjbRef extends Node {

	public EjbRef(Element element) {
		super(element);
	}

	public Text getEjbRefName() {
		return text("ejb-ref-name");
	}

	public Text getEjbLink() {
		return text("ejb-link");
	}
}
