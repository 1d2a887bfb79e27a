package pku.as.metadata;

/**
 * One resource environment reference: the name the component uses (refName), the JNDI name it
 * links to (name) and its type.
 */
public class ResourceEnvRefMetaData {

	private String refName;

	private String name;

	private String type;

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getResourceEnvName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
