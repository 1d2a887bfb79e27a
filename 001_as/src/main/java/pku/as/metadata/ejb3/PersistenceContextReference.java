package pku.as.metadata.ejb3;

/**
 * A @PersistenceContext reference: its ENC name and unit name, as a PersistenceUnitReference
 * holds them.
 */
public class PersistenceContextReference extends PersistenceUnitReference {

	public PersistenceContextReference(String name, String unitName) {
		super(name, unitName);
	}
}
