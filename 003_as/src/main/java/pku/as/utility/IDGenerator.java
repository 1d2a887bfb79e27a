package pku.as.utility;

/**
 * Makes object ids for bean instances and temporary file names.
 */
public class IDGenerator {

	/**
	 * A new unique id; its string form is 36 characters long.
	 */
	public static Object newObjectId() {
		return new GUID();
	}
}
