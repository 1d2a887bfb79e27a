package pku.as.metadata.marshal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * An element of a deployment descriptor. The descriptor classes extend it and give its child
 * elements by name: text elements as Text, others as descriptor classes, repeated ones as
 * getXCount()/getX(i).
 */
public class Node {

	protected Element element;

	protected Node(Element element) {
		this.element = element;
	}

	/**
	 * Reads a descriptor without fetching its DTD or schema.
	 */
	public static Element parse(InputStream in) throws Exception {
		try {
			SAXBuilder builder = new SAXBuilder(false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(in);
			return doc.getRootElement();
		} finally {
			in.close();
		}
	}

	/**
	 * The child elements of this name, whatever their namespace.
	 */
	protected List<Element> children(String name) {
		List<Element> list = new ArrayList<Element>();
		for (Object o : element.getChildren()) {
			Element e = (Element) o;
			if (e.getName().equals(name)) {
				list.add(e);
			}
		}
		return list;
	}

	protected Element child(String name) {
		List<Element> list = children(name);
		return list.isEmpty() ? null : list.get(0);
	}

	protected int count(String name) {
		return children(name).size();
	}

	protected Text text(String name) {
		Element e = child(name);
		return e == null ? null : new Text(e.getTextTrim());
	}

	protected Text text(String name, int i) {
		return new Text(children(name).get(i).getTextTrim());
	}
}
