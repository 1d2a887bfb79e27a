package pku.as.metadata.ejb3;

/**
 * A @PersistenceUnit reference: its ENC name and unit name.
 */
public class PersistenceUnitReference {

	private String name;

	private String unitName;

	public PersistenceUnitReference(String name, String unitName) {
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
