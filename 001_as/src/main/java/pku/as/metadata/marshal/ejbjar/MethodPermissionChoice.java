package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * The role names or the unchecked element of a method-permission.
 */
public class MethodPermissionChoice extends Node {

	public MethodPermissionChoice(Element element) {
		super(element);
	}

	public Text getUnchecked() {
		return text("unchecked");
	}

	public int getRoleNameCount() {
		return count("role-name");
	}

	public Text getRoleName(int i) {
		return text("role-name", i);
	}
}
