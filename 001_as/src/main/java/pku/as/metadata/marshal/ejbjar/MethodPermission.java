package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

/**
 * method-permission: methods and the roles (or unchecked) that may call them.
 */
public class MethodPermission extends MethodList {

	public MethodPermission(Element element) {
		super(element);
	}

	public MethodPermissionChoice getMethodPermissionChoice() {
		return new MethodPermissionChoice(element);
	}
}
