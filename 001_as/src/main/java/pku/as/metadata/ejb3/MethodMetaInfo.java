/*
 * Holds, for one bean method, its transaction attribute, the roles allowed to call it and whether
 * all callers are denied. The constructor fixes these values and the getters read them back.
 */
package pku.as.metadata.ejb3;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.TransactionAttributeType;

/**
 * The transaction attribute and the security settings of one bean method.
 */
public class MethodMetaInfo {

	private TransactionAttributeType attributeType;

	private List<String> roleAllowed = new ArrayList<String>();

	private boolean denyAll;

	public MethodMetaInfo(TransactionAttributeType attributeType, String[] roles, boolean denyAll) {
		this.attributeType = attributeType;
		// A null roles array leaves the list empty instead of failing; roles are added in array
		// order, duplicates kept.
		if (roles != null) {
			for (String role : roles) {
				roleAllowed.add(role);
			}
		}
		this.denyAll = denyAll;
	}

	public TransactionAttributeType getAttributeType() {
		return attributeType;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller show in this object.
	 */
	public List<String> getRoleAllowed() {
		return roleAllowed;
	}

	public boolean isDenyAll() {
		return denyAll;
	}
}
