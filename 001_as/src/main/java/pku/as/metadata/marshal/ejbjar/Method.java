/*
 * Wraps a method element of an assembly descriptor, reading ejb-name, method-intf and method-name
 * as Text, and wrapping method-params in MethodParams only when child finds that element,
 * returning null otherwise.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * method: ejb-name, method-intf, method-name ("*": every method) and method-params.
 */
public class Method extends Node {

	public Method(Element element) {
		super(element);
	}

	public Text getEjbName() {
		return text("ejb-name");
	}

	public Text getMethodIntf() {
		return text("method-intf");
	}

	public Text getMethodName() {
		return text("method-name");
	}

	public MethodParams getMethodParams() {
		Element e = child("method-params");
		return e == null ? null : new MethodParams(e);
	}
}
