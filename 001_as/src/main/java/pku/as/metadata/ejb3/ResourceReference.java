package pku.as.metadata.ejb3;

/**
 * A @Resource reference: its ENC name, type (Object.class: not given) and mapped JNDI name.
 */
public class ResourceReference {

	private String name;

	private Class type;

	private String mappedName;

	public ResourceReference(String name, Class type, String mappedName) {
		this.name = name;
		this.type = type;
		this.mappedName = mappedName;
	}

	public String getName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public String getMappedName() {
		return mappedName;
	}
}
