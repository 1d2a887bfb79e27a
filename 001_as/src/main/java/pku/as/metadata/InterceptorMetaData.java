package pku.as.metadata;

/**
 * One interceptor of a bean's container chain: its class name and a description.
 */
public class InterceptorMetaData {

	private String classPath;

	private String description;

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
