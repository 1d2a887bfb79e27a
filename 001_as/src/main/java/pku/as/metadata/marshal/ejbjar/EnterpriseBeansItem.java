/*
 * Wraps one bean element of enterprise-beans and reads its child elements as trimmed Text values,
 * with null where a single element is missing. The bean's kind is the element's own name, which
 * ApplicationInfoImpl uses to choose the component class. Each reference getter builds a fresh
 * insertion-ordered set of new wrappers on every call.
 */
package pku.as.metadata.marshal.ejbjar;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jdom.Element;

import pku.as.metadata.marshal.Node;
import pku.as.metadata.marshal.Text;

/**
 * One entry of enterprise-beans: a session, entity or message-driven element.
 */
public class EnterpriseBeansItem extends Node {

	public EnterpriseBeansItem(Element element) {
		super(element);
	}

	/**
	 * "session", "entity" or "message-driven".
	 */
	public String getKind() {
		// Returns the local name of the wrapped element, so any element placed under
		// enterprise-beans yields its own name here.
		return element.getName();
	}

	public Text getEjbName() {
		// Null when the entry has no ejb-name element.
		return text("ejb-name");
	}

	public Text getEjbClass() {
		return text("ejb-class");
	}

	public Text getHome() {
		return text("home");
	}

	public Text getRemote() {
		return text("remote");
	}

	public Text getLocalHome() {
		return text("local-home");
	}

	public Text getLocal() {
		return text("local");
	}

	/**
	 * "Stateless" or "Stateful".
	 */
	public Text getSessionType() {
		return text("session-type");
	}

	/**
	 * Of an entity bean: "Bean" or "Container".
	 */
	public Text getPersistenceType() {
		return text("persistence-type");
	}

	/**
	 * "Container" or "Bean".
	 */
	public Text getTransactionType() {
		return text("transaction-type");
	}

	/**
	 * message-driven-destination/destination-type of a message-driven bean: "javax.jms.Queue" or
	 * "javax.jms.Topic".
	 */
	public Text getDestinationType() {
		Element e = child("message-driven-destination");
		// The nested element is wrapped in a second EnterpriseBeansItem only to reuse Node's text
		// lookup, which is reachable because the instance is of this same class. The result is
		// null when either message-driven-destination or destination-type is missing.
		return e == null ? null : new EnterpriseBeansItem(e).text("destination-type");
	}

	public SecurityIdentity getSecurityIdentity() {
		Element e = child("security-identity");
		// Null when the entry has no security-identity.
		return e == null ? null : new SecurityIdentity(e);
	}

	public Set getEjbRefs() {
		// EjbRef defines no equals, so every ejb-ref element gets its own entry, kept in document
		// order.
		Set set = new LinkedHashSet();
		for (Element e : children("ejb-ref")) {
			set.add(new EjbRef(e));
		}
		return set;
	}

	public Set getEjbLocalRefs() {
		Set set = new LinkedHashSet();
		for (Element e : children("ejb-local-ref")) {
			set.add(new EjbLocalRef(e));
		}
		return set;
	}

	public Set getSecurityRoleRefs() {
		Set set = new LinkedHashSet();
		for (Element e : children("security-role-ref")) {
			set.add(new SecurityRoleRef(e));
		}
		return set;
	}

	public Set getEnvEntrys() {
		// Follows the same pattern as the other reference getters: one new wrapper per env-entry
		// child in document order, and an empty set when there are none.
		Set set = new LinkedHashSet();
		for (Element e : children("env-entry")) {
			set.add(new EnvEntry(e));
		}
		return set;
	}

	public Set getResourceRefs() {
		Set set = new LinkedHashSet();
		for (Element e : children("resource-ref")) {
			set.add(new ResourceRef(e));
		}
		return set;
	}

	public Set getResourceEnvRefs() {
		Set set = new LinkedHashSet();
		for (Element e : children("resource-env-ref")) {
			set.add(new ResourceEnvRef(e));
		}
		return set;
	}
}
