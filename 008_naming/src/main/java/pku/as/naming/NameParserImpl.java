/*
 * A shared parser that turns every string into a CompositeName, splitting components on "/".
 */
package pku.as.naming;

import java.io.Serializable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses names of the naming tree as composite names ("a/b/c").
 */
public class NameParserImpl implements NameParser, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The parser keeps no state, so this single instance serves every caller, and serialVersionUID
	 * keeps its serialized form fixed.
	 */
	private static final NameParserImpl instance = new NameParserImpl();

	public static NameParserImpl getInstance() {
		return instance;
	}

	public Name parse(String name) throws NamingException {
		return new CompositeName(name);
	}
}
