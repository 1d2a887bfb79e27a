package pku.as.utility;

import java.io.Serializable;
import java.util.UUID;

/**
 * A globally unique id. Two GUIDs are equal when they hold the same id string, also after they
 * travel to another JVM.
 */
public class GUID implements Serializable {

	private static final long serialVersionUID = 3906208468411624215L;

	private final String id;

	public GUID() {
		id = UUID.randomUUID().toString();
	}

	public boolean equals(Object obj) {
		return (obj instanceof GUID) && id.equals(((GUID) obj).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id;
	}
}
