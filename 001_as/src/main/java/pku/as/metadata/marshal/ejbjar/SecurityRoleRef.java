package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * security-role-ref: a role name the bean code uses and the role it links to.
 */
public class SecurityRoleRef extends Node {

	public SecurityRoleRef(Element element) {
		super(element);
	}

	public Text getRoleName() {
		return text("role-name");
	}

	public Text getRoleLink() {
		return text("role-link");
	}
}
