package pku.as.application;

import java.io.Serializable;
import java.util.List;

import javax.management.ObjectName;

/**
 * An EJB module of an application and the object names of its bean containers.
 */
public class EJBJarModule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private List<ObjectName> ejbs;

	public EJBJarModule(String name, List<ObjectName> ejbs) {
		this.name = name;
		this.ejbs = ejbs;
	}

	public String getName() {
		return name;
	}

	public List<ObjectName> getEjbs() {
		return ejbs;
	}
}
