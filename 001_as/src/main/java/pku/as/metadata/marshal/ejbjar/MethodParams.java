/*
 * Reads the method-param children of method-params by position, so index i gives the type name of
 * the i-th parameter in the order written.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * method-params: the parameter type names in order.
 */
public class MethodParams extends Node {

	public MethodParams(Element element) {
		super(element);
	}

	public int getMethodParamCount() {
		return count("method-param");
	}

	public Text getMethodParam(int i) {
		return text("method-param", i);
	}
}
