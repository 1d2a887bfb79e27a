/*
 * Answers session-bean deployment queries for an EJB 3.0 bean from the BeanMetaInfo held in the
 * inherited bmi field: the bean type, the kind of transaction management, and the home, remote and
 * local interface names. Every call reads bmi afresh; nothing is cached here.
 */
package pku.as.metadata.ejb3.impl;

import pku.as.metadata.SessionAware;
import pku.as.metadata.impl.ApplicationInfoImpl;

/**
 * Deployment information of an EJB 3.0 session bean, from its BeanMetaInfo.
 */
public class SessionBeanMetaData extends BaseBeanMetaData implements SessionAware {

	public SessionBeanMetaData(ApplicationInfoImpl info, String moduleName, String ejbName) {
		super(info, moduleName, ejbName);
	}

	public byte getEjbType() {
		return bmi.getEjbType();
	}

	/**
	 * Defined as the negation of the inherited isBeanManagedTx, so exactly one of the two is true.
	 */
	public boolean isContainerManagedTx() {
		return !isBeanManagedTx();
	}

	public String getHomeName() {
		return bmi.getHomeInterface() == null ? null : bmi.getHomeInterface().getName();
	}

	public String getLocalHomeName() {
		return bmi.getLocalHomeInterface() == null ? null : bmi.getLocalHomeInterface().getName();
	}

	/**
	 * Names only the first remote interface; when there are several, getRemoteInterfaceNames gives
	 * all of them.
	 */
	public String getRemoteName() {
		return bmi.getRemoteInterfaces().isEmpty() ? null : bmi.getRemoteInterfaces().get(0).getName();
	}

	public String getLocalName() {
		return bmi.getLocalInterfaces().isEmpty() ? null : bmi.getLocalInterfaces().get(0).getName();
	}

	public String[] getRemoteInterfaceNames() {
		// Names are copied in list order. An empty interface list gives an empty array, not null.
		String[] names = new String[bmi.getRemoteInterfaces().size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = bmi.getRemoteInterfaces().get(i).getName();
		}
		return names;
	}

	public String[] getLocalInterfaceNames() {
		String[] names = new String[bmi.getLocalInterfaces().size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = bmi.getLocalInterfaces().get(i).getName();
		}
		return names;
	}
}
