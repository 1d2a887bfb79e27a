package pku.as.metadata.ejb3;

/**
 * An @EJB reference: its ENC name, business interface, bean name ("ejbName" or
 * "module#ejbName") and mapped JNDI name; empty strings and Object.class mean "not given".
 */
public class EJBReference {

	private String name;

	private Class beanInterface;

	private String beanName;

	private String mappedName;

	public EJBReference(String name, Class beanInterface, String beanName, String mappedName) {
		this.name = name;
		this.beanInterface = beanInterface;
		this.beanName = beanName;
		this.mappedName = mappedName;
	}

	public String getName() {
		return name;
	}

	public Class getBeanInterface() {
		return beanInterface;
	}

	public String getBeanName() {
		return beanName;
	}

	public String getMappedName() {
		return mappedName;
	}
}
