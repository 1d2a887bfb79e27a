package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * run-as: the role the bean calls other beans in.
 */
public class RunAs extends Node {

	public RunAs(Element element) {
		super(element);
	}

	public Text getRoleName() {
		return text("role-name");
	}
}
