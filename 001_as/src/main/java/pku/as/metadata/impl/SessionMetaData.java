/*
 * Reads an EJB 2.0 session bean's type and its kind of transaction management from the inherited
 * ejb entry.
 */
package pku.as.metadata.impl;

import pku.as.metadata.SessionAware;

/**
 * Deployment information of an EJB 2.0 session bean, from its ejb-jar.xml and pkuas-ejb.xml
 * entries.
 */
public class SessionMetaData extends BaseBeanMetaData implements SessionAware {

	public SessionMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	public byte getEjbType() {
		// Any session-type other than Stateful (letter case ignored), such as "Stateless", gives
		// STATELESS.
		return "Stateful".equalsIgnoreCase(ejb.getSessionType().getContent()) ? STATEFUL : STATELESS;
	}

	public boolean isBeanManagedTx() {
		// Bean-managed only when transaction-type is present and equals Bean, ignoring case; a
		// missing element means container-managed.
		return ejb.getTransactionType() != null && "Bean".equalsIgnoreCase(ejb.getTransactionType().getContent());
	}

	public boolean isContainerManagedTx() {
		return !isBeanManagedTx();
	}
}
