/*
 * Base for elements that hold method children: count gives how many there are, and getMethod wraps
 * the i-th one in a new Method on each call.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * An element that lists method elements.
 */
public class MethodList extends Node {

	public MethodList(Element element) {
		super(element);
	}

	public int getMethodCount() {
		return count("method");
	}

	public Method getMethod(int i) {
		return new Method(children("method").get(i));
	}
}
