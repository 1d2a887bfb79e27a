package pku.as.metadata.impl;

/**
 * Deployment information of an EJB 2.0 entity bean, from its ejb-jar.xml and pkuas-ejb.xml
 * entries. Its transactions are always container-managed.
 */
public class EntityMetaData extends BaseBeanMetaData {

	public EntityMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	/**
	 * persistence-type "Container" gives a CMP entity bean, "Bean" a BMP one.
	 */
	public byte getEjbType() {
		return "Container".equalsIgnoreCase(ejb.getPersistenceType().getContent()) ? CMP_ENTITY : BMP_ENTITY;
	}
}
