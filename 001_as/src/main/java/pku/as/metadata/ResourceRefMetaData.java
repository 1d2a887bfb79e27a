package pku.as.metadata;

/**
 * One resource reference: the name the component uses (refName), the JNDI name it links to
 * (name) and the resource type.
 */
public class ResourceRefMetaData {

	private String refName;

	private String name;

	private String type;

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
