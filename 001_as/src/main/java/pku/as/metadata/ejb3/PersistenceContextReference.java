package pku.as.metadata.ejb3;

/**
 * A @PersistenceContext reference: its ENC name and unit name.
 */
public class PersistenceContextReference {

	private String name;

	private String unitName;

	public PersistenceContextReference(String name, String unitName) {
		this.name = name;
		this.unitName = unitName;
	}

	public String getName() {
		return name;
	}

	public String getUnitName() {
		return unitName;
	}
}
