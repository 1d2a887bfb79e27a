/*
 * Wraps an assembly-descriptor element and exposes its container-transaction and method-permission
 * children by index, plus its exclude-list. Each is returned as a new wrapper built on demand.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * assembly-descriptor: container transactions, method permissions and the exclude list.
 */
public class AssemblyDescriptor extends Node {

	public AssemblyDescriptor(Element element) {
		super(element);
	}

	public int getContainerTransactionCount() {
		return count("container-transaction");
	}

	public ContainerTransaction getContainerTransaction(int i) {
		// Rescans the children on each call; i must be below getContainerTransactionCount, or the
		// list lookup throws.
		return new ContainerTransaction(children("container-transaction").get(i));
	}

	public int getMethodPermissionCount() {
		return count("method-permission");
	}

	public MethodPermission getMethodPermission(int i) {
		return new MethodPermission(children("method-permission").get(i));
	}

	public ExcludeList getExcludeList() {
		Element e = child("exclude-list");
		// Null when no exclude-list element is present.
		return e == null ? null : new ExcludeList(e);
	}
}
