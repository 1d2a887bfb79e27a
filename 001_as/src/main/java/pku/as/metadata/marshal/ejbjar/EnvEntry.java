/*
 * Wraps an env-entry element and reads its env-entry-name, env-entry-type and env-entry-value
 * children as Text through the text lookup inherited from Node.
 */
package pku.as.metadata.marshal.ejbjar;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * env-entry: name, type and value of an environment entry.
 */
public class EnvEntry extends Node {

	public EnvEntry(Element element) {
		super(element);
	}

	public Text getEnvEntryName() {
		return text("env-entry-name");
	}

	public Text getEnvEntryType() {
		return text("env-entry-type");
	}

	public Text getEnvEntryValue() {
		return text("env-entry-value");
	}
}
