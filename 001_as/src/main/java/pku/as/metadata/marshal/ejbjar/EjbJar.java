/*
 * Parses an ejb-jar.xml stream into a wrapper over its root element. Its enterprise-beans children
 * and its assembly-descriptor are looked up again on each call.
 */
package pku.as.metadata.marshal.ejbjar;

import java.io.InputStream;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;

/**
 * ejb-jar.xml (EJB 2.0): the enterprise beans and the assembly descriptor.
 */
public class EjbJar extends Node {

	public EjbJar(Element element) {
		super(element);
	}

	public static EjbJar unmarshal(InputStream in) throws Exception {
		return new EjbJar(parse(in));
	}

	/**
	 * The session, entity and message-driven entries of enterprise-beans.
	 */
	public int getEnterpriseBeansItemCount() {
		Element beans = child("enterprise-beans");
		// Counts every child element of enterprise-beans, whatever its name; the count is 0 when
		// that element is absent.
		return beans == null ? 0 : beans.getChildren().size();
	}

	public EnterpriseBeansItem getEnterpriseBeansItem(int i) {
		// Uses the same child list as the count, so i must be below getEnterpriseBeansItemCount.
		return new EnterpriseBeansItem((Element) child("enterprise-beans").getChildren().get(i));
	}

	public AssemblyDescriptor getAssemblyDescriptor() {
		Element e = child("assembly-descriptor");
		// Null when the descriptor has no assembly-descriptor.
		return e == null ? null : new AssemblyDescriptor(e);
	}
}
