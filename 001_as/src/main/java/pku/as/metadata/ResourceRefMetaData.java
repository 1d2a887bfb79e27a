package pku.as.metadata;

/**
 * One resource reference: the name the component uses (refName), the JNDI name it links to
 * (name), the resource type and the principal to connect as.
 */
public class ResourceRefMetaData {

	private String refName;

	private String name;

	private String type;

	private String principalName;

	private String principalPassword;

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getResourceName() {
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

	public void setPrincipal_name(String principalName) {
		this.principalName = principalName;
	}

	public void setPrincipal_password(String principalPassword) {
		this.principalPassword = principalPassword;
	}
}
