/*
 * Wraps client-interceptor or server-interceptor and reads its interceptor children by position as
 * Text, so the count and an index walk the class names.
 */
package pku.as.metadata.marshal.pkuas;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * client-interceptor or server-interceptor: interceptor class names.
 */
public class InterceptorList extends Node {

	public InterceptorList(Element element) {
		super(element);
	}

	public int getInterceptorCount() {
		return count("interceptor");
	}

	public Text getInterceptor(int i) {
		return text("interceptor", i);
	}
}
