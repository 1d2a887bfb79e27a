package pku.as.metadata.ejb3;

/**
 * An environment entry of a bean: its name and value.
 */
public class EnvEntryMetaInfo {

	private String name;

	private Object value;

	public EnvEntryMetaInfo(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
