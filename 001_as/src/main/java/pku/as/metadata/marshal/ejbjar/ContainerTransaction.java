/*
 * Wraps a container-transaction element. MethodList supplies its methods, and this class adds the
 * trans-attribute text.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Text;

/**
 * container-transaction: methods and their trans-attribute.
 */
public class ContainerTransaction extends MethodList {

	public ContainerTransaction(Element element) {
		super(element);
	}

	/**
	 * Null when the element has no trans-attribute.
	 */
	public Text getTransAttribute() {
		return text("trans-attribute");
	}
}
