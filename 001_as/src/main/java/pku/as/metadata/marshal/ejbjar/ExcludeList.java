package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

/**
 * exclude-list: the methods no one may call.
 */
public class ExcludeList extends MethodList {

	public ExcludeList(Element element) {
		super(element);
	}
}
