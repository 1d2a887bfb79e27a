package pku.as.metadata.impl;

import java.util.Set;

import pku.as.common.EJBVersion;
import pku.as.metadata.marshal.ejbjar.SecurityIdentity;

/**
 * Deployment information of an EJB 2.0 entity bean, from its ejb-jar.xml and pkuas-ejb.xml
 * entries. Its transactions are always container-managed.
 */
public class EntityMetaData extends BaseBeanMetaData {

	public EntityMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	public EJBVersion getVersion() {
		return EJBVersion.V2_0;
	}

	/**
	 * persistence-type "Container" gives a CMP entity bean, "Bean" a BMP one.
	 */
	public byte getEjbType() {
		return "Container".equalsIgnoreCase(ejb.getPersistenceType().getContent()) ? CMP_ENTITY : BMP_ENTITY;
	}

	public String getEjbClassName() {
		return ejb.getEjbClass().getContent();
	}

	public String getHomeName() {
		return ejb.getHome() == null ? null : ejb.getHome().getContent();
	}

	public String getRemoteName() {
		return ejb.getRemote() == null ? null : ejb.getRemote().getContent();
	}

	public String getLocalHomeName() {
		return ejb.getLocalHome() == null ? null : ejb.getLocalHome().getContent();
	}

	public String getLocalName() {
		return ejb.getLocal() == null ? null : ejb.getLocal().getContent();
	}

	public String[] getLocalInterfaceNames() {
		return new String[0];
	}

	public String[] getRemoteInterfaceNames() {
		return new String[0];
	}

	protected SecurityIdentity getSecurityIdentity() {
		return ejb.getSecurityIdentity();
	}

	protected Set getEjbRefs() {
		return ejb.getEjbRefs();
	}

	protected Set getEjbLocalRefs() {
		return ejb.getEjbLocalRefs();
	}

	protected Set getSecurityRoleRefs() {
		return ejb.getSecurityRoleRefs();
	}

	protected Set getEnvEntrys() {
		return ejb.getEnvEntrys();
	}

	protected Set getResourceRefs() {
		return ejb.getResourceRefs();
	}

	protected Set getResourceEnvRefs() {
		return ejb.getResourceEnvRefs();
	}
}
