package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * ejb-ref of pkuas-ejb.xml: the reference name and the JNDI name it links to.
 */
public class EjbRef extends Node {

	public EjbRef(Element element) {
		super(element);
	}

	public Text getEjbRefName() {
		return text("ejb-ref-name");
	}

	public Text getJndiName() {
		return text("jndi-name");
	}
}
